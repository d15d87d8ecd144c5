/*
 * Checks the Lizenzen menu. Three licence files must be refused without anything being stored, and
 * the state message is checked with no licence stored.
 */
package zalviTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import TherOS_Utils.TherOS_Crypt;
import TherOS_Utils.TherOS_Format;

import ambos_entity.AmbOS_Session;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Lizenzen: Lizenz-Datei einlesen (refused files), Aktuelle Zustand (no licence stored). */
public class LizenzTest extends ZalviTorTestBasis {

	@Test
	public void lizenzDateiWirdAbgelehnt() throws Exception {
		sql(session, "DELETE FROM ZPT_GLOBAL_SETTINGS");
		TherOS_Crypt crypt = new TherOS_Crypt();
		String institut = "INSTITUT=" + session.getINSTITUT_NAME();
		// Three files: plain lines, encrypted lines without SITZUNGEN, and encrypted lines naming
		// another institute.
		String[][] dateien = {
				{institut, "GUELTIG_BIS=01.01.2020", "SITZUNGEN=0"},
				{crypt.encryptOld(institut), crypt.encryptOld("GUELTIG_BIS=01.01.2020")},
				{crypt.encryptOld("INSTITUT=Andere Praxis"), crypt.encryptOld("GUELTIG_BIS=01.01.2020"),
						crypt.encryptOld("SITZUNGEN=0")}};
		new File(AmbOS_Session.LIZENZ_DIR).mkdirs();
		for (String[] zeilen : dateien) {
			File datei = new File(AmbOS_Session.LIZENZ_DIR, "lizenz.txt");
			Files.write(datei.toPath(), Arrays.asList(zeilen));
			Thread t = antworten(datei, JOptionPane.OK_OPTION);
			klick("Lizenz-Datei einlesen");
			fertig(t);
			assertEquals("Fehler beim einlesen der Lizenz-Datei\n", meldungen.get(0));
			// Removed each round so the next file is written fresh at the same path.
			assertTrue(datei.delete());
			// A refused file must leave the settings table empty.
			assertEquals(0L, wert(session, "SELECT COUNT(*) FROM ZPT_GLOBAL_SETTINGS"));
		}
	}

	@Test
	public void aktuellerZustandOhneLizenz() throws Exception {
		sql(session, "DELETE FROM ZPT_GLOBAL_SETTINGS");
		sql(session, "DELETE FROM SITZUNGEN");
		// Three session rows dated 1 to 3 January 2026.
		for (int i = 1; i <= 3; i++)
			zeile(session, "SITZUNGEN", i, 1L, Date.valueOf("2026-01-0" + i), i, "35150");
		Thread t = antworten(JOptionPane.OK_OPTION);
		klick("Aktuelle Zustand");
		fertig(t);
		// Without a stored licence, the message names today's date and -3 sessions, matching the
		// three rows just inserted.
		assertEquals("Aktueller Zustand Ihrer Lizenzen:\nAm " + TherOS_Format.dateTostringToDDMMYYYYToShow(new java.util.Date())
				+ " läuft Ihre Nutzer-Lizenz ab!\nSie können noch -3 Sitzungen absolvieren!", meldungen.get(0));
	}
}
