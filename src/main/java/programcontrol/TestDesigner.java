/*
 * Moves one questionnaire between the database and a file of serialized Java objects. exportTest
 * reads the TEST row and then, by that row's ID, the rows of each part table into a Hashtable
 * keyed by table name. importTest reads that Hashtable back and inserts the rows table by table in
 * TABELLEN order, so TEST comes first. deleteTest removes rows from the same tables.
 */
package programcontrol;

import ambos_entity.AmbOS_DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ProgressMonitor;

/**
 * Writes a test (questionnaire) with all its parts to one file, reads it in again and deletes it.
 * The file holds, for each table, its rows as Hashtables of column name and value.
 */
public class TestDesigner {

	/** TEST, keyed by ID, then the tables of its parts, keyed by TESTID. */
	private static final String[] TABELLEN = {"TEST", "SUBTEST", "ITEM", "TREENODE", "INSTRUCTION",
			"ANSWERSCALE", "ANSWERSCALEPOINT"};

	/** Writes the TEST row with that TEST_NR and the rows of its parts to the file. */
	public static void exportTest(Connection conn, Integer testNr, String fileName, String unbenutzt)
			throws Exception {
		Hashtable daten = new Hashtable();
		// Only the lowest-ID row for the number is kept; if there is none, subList(0, 1) throws
		// before any file is written.
		Vector test = AmbOS_DataSource.zeilenLesen(conn, "SELECT * FROM TEST WHERE TEST_NR=? ORDER BY ID", testNr);
		daten.put("TEST", new Vector(test.subList(0, 1)));
		for (int i = 1; i < TABELLEN.length; i++) {
			daten.put(TABELLEN[i], AmbOS_DataSource.zeilenLesen(conn, "SELECT * FROM " + TABELLEN[i]
					+ " WHERE TESTID=?", ((Hashtable) test.elementAt(0)).get("ID")));
		}
		File file = new File(fileName);
		// Creates the missing folders of the target path so the stream can open the file.
		file.getParentFile().mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(daten);
		out.close();
	}

	/** Inserts the rows of the file under TEST.ID and TESTID = id. */
	public static void importTest(Connection conn, Integer id, String fileName, ProgressMonitor pm,
			String unbenutzt1, String unbenutzt2) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
		Hashtable daten = (Hashtable) in.readObject();
		in.close();
		for (int i = 0; i < TABELLEN.length; i++) {
			Vector zeilen = (Vector) daten.get(TABELLEN[i]);
			for (int z = 0; z < zeilen.size(); z++) {
				Hashtable zeile = (Hashtable) zeilen.elementAt(z);
				// The stored IDs are replaced: the TEST row gets ID = id and each part row gets
				// TESTID = id. The import therefore hangs under the caller's id, whatever id it
				// was exported with.
				zeile.put(i == 0 ? "ID" : "TESTID", id);
				AmbOS_DataSource.zeileEinfuegen(conn, TABELLEN[i], zeile);
			}
			// Progress in percent after each table; with seven tables it goes 14, 28, and so on up
			// to 100.
			pm.setProgress(100 * (i + 1) / TABELLEN.length);
		}
	}

	/** Deletes the TEST row and the rows of its parts. */
	public static void deleteTest(Connection conn, Integer id) throws Exception {
		for (int i = 0; i < TABELLEN.length; i++)
			AmbOS_DataSource.ausfuehren(conn, "DELETE FROM " + TABELLEN[i] + (i == 0 ? " WHERE ID=?" : " WHERE TESTID=?"), id);
	}
}
