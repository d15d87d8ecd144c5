/*
 * Checks the menus the frame starts with, and the Connection Test message for a working and a
 * broken database address.
 */
package zalviTor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.Test;

/** The start, and Datenbank > Connection Test. */
public class ZalviTorTest extends ZalviTorTestBasis {

	@Test
	public void startZeigtDieMenues() {
		JMenuBar bar = frame.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals(1, bar.getMenu(0).getItemCount());
		assertEquals("Datenbank", bar.getMenu(1).getText());
		assertEquals(12, bar.getMenu(1).getItemCount());
		assertEquals("Connection Test", bar.getMenu(1).getItem(0).getText());
		assertEquals("Lizenzen", bar.getMenu(2).getText());
		assertEquals(2, bar.getMenu(2).getItemCount());
	}

	@Test
	public void connectionTest() throws Exception {
		Thread t = antworten(JOptionPane.OK_OPTION);
		klick("Connection Test");
		fertig(t);
		assertEquals("Datenbankverbindung hat geklapt!", meldungen.get(0));

		File ini = new File("ambos.ini");
		byte[] alt = Files.readAllBytes(ini.toPath());
		try {
			// Points the ini at port 1 so the connection fails. ISO-8859-1 maps every byte to one
			// char and back, so the rest of the file is unchanged.
			Files.write(ini.toPath(), new String(alt, "ISO-8859-1").replace("localhost:5432", "localhost:1")
					.getBytes("ISO-8859-1"));
			t = antworten(JOptionPane.OK_OPTION);
			klick("Connection Test");
			fertig(t);
			assertEquals("Datenbankverbindung hat fehlgeslagen\n!Bitte prüfen Sie Datenbank-Server\n"
					+ "event. müssen Sie Ambos neu installieren!", meldungen.get(0));
		}
		finally {
			// Restores the original bytes even when an assertion fails, so later tests can connect
			// again.
			Files.write(ini.toPath(), alt);
		}
	}
}
