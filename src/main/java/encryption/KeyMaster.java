/*
 * Keeps one shared, lazily created keyring whose keys stay in the order addKey received them;
 * saveToFile writes them out in that order, one export() line each.
 */
package encryption;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/** The keyring of the program: the keys added while it runs. */
public class KeyMaster {

	private static KeyMaster singletonInstance;
	private Vector keys = new Vector();

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized KeyMaster getSingletonInstance() {
		if (singletonInstance == null)
			singletonInstance = new KeyMaster();
		return singletonInstance;
	}

	public void addKey(CipherKey key) {
		keys.add(key);
	}

	/** Overwrites the file with one export() line per key held. */
	public void saveToFile(String name) throws IOException {
		FileWriter fw = new FileWriter(name);
		for (int i = 0; i < keys.size(); i++)
			fw.write(((CipherKey) keys.elementAt(i)).export() + "\n");
		fw.close();
	}
}
