/*
 * Drives the Datenbank menu items of the running frame against the PostgreSQL database of
 * ambos.ini, and against a Derby database for the restore. Each test checks the messages shown and
 * the rows left afterwards.
 */
package zalviTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import TherOS_Utils.TherOS_Crypt;

import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Utils;

import java.awt.Window;
import java.io.File;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.Test;

/** Datenbank: Struktur anpassen, initialisieren, sichern, wiederherstellen. */
public class DatenbankTest extends ZalviTorTestBasis {

	/**
	 * Counts the tables in PostgreSQL's public schema, to see whether the structure job created
	 * them.
	 */
	private static final String TABELLEN = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='public'";

	@Test
	public void strukturAnpassenNurMitSuperPasswort() throws Exception {
		// Opens a second session as the postgres superuser, because taking the superuser right
		// from a role needs one.
		Hashtable dbInfo = AmbOS_Utils.getAmbosHashtable("ambos.ini");
		dbInfo.put("dbuser", "postgres");
		dbInfo.put("dbpassword", new TherOS_Crypt().encryptOld("postgres"));
		AmbOS_Session postgres = new AmbOS_Session(dbInfo);
		sql(postgres, "ALTER ROLE ambos NOSUPERUSER");
		// Drops every object ambos owns, so the count starts at 0 and the job has something to
		// create.
		sql(session, "DROP OWNED BY ambos");

		// Cancelling the password prompt must leave the schema empty.
		Thread t = antworten(JOptionPane.CANCEL_OPTION);
		klick("Datenbank Struktur anpassen");
		fertig(t);
		assertEquals(0L, wert(session, TABELLEN));

		// Types the superuser password into the prompt and confirms it; the OK_OPTION that follows
		// answers the success message.
		Consumer<Window> passwort = w -> {
			finde(w, JPasswordField.class).setText("postgres");
			finde(w, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
		};
		t = antworten(passwort, JOptionPane.OK_OPTION);
		klick("Datenbank Struktur anpassen");
		fertig(t);
		assertEquals("Die Datenbank-Struktur wurde angepasst!", meldungen.get(0));
		assertEquals(17L, wert(session, TABELLEN));

		// A second run, with the tables already in place, shows only the message and leaves the
		// count at 17.
		t = antworten(JOptionPane.OK_OPTION);
		klick("Datenbank Struktur anpassen");
		fertig(t);
		assertEquals("Die Datenbank-Struktur wurde angepasst!", meldungen.get(0));
		assertEquals(17L, wert(session, TABELLEN));
	}

	@Test
	public void initialisierenFuegtDieBasisdatenEinmalEin() throws Exception {
		// Keeps only the KZT rows. Two initialisations must then give 5 rows, so missing base rows
		// are added once, not twice.
		sql(session, "DELETE FROM ABRECHNUNGSZIFFERN WHERE ART<>?", "KZT");
		klick("Datenbank initialisieren");
		klick("Datenbank initialisieren");
		assertEquals(5L, wert(session, "SELECT COUNT(*) FROM ABRECHNUNGSZIFFERN"));
		assertEquals("35150", wert(session, "SELECT ZIFFER FROM ABRECHNUNGSZIFFERN WHERE ART=?", "PROBATORIK"));
	}

	@Test
	public void sichernSchreibtEinPgDumpArchiv() throws Exception {
		File sicherung = new File("target/sich.backup").getAbsoluteFile();
		sicherung.delete();
		// The chooser is given target/sich, and the job writes target/sich.backup.
		Thread t = antworten(new File("target/sich").getAbsoluteFile(), JOptionPane.OK_OPTION);
		klick("Datenbank sichern");
		fertig(t);
		assertEquals("Datenbank wurde erfolgreich gesichert", meldungen.get(0));
		// pg_restore -l only lists the archive; exit code 0 shows that pg_restore can read it.
		assertEquals(0, new ProcessBuilder("pg_restore", "-l", sicherung.getPath()).start().waitFor());
	}

	@Test
	public void wiederherstellenErsetztDieZeilenAusDerJavaDB() throws Exception {
		// Creates the Derby database Sicherung_DB if it is missing; updatedatenbank gives it the
		// tables, and it then gets one TEST and one PATIENTEN row.
		DriverManager.getConnection("jdbc:derby:Sicherung_DB;create=true").close();
		AmbOS_Session javaDB = new AmbOS_Session("Sicherung_DB", false);
		AmbOS_Utils.updatedatenbank(javaDB, false, false);
		sql(javaDB, "DELETE FROM TEST");
		sql(javaDB, "DELETE FROM PATIENTEN");
		zeile(javaDB, "TEST", 7, 70, "Aus der Sicherung");
		zeile(javaDB, "PATIENTEN", 5L, "Muster", "Eva");
		// A PostgreSQL row that the restore must replace, leaving only the backup's TEST row.
		zeile(session, "TEST", 8, 80, "Ersetzt");

		Thread t = antworten(new File("Sicherung_DB").getAbsoluteFile());
		klick("Datenbank wiederherstellen");
		fertig(t);
		assertEquals("Aus der Sicherung", wert(session, "SELECT TESTNAME FROM TEST"));
		assertEquals(1L, wert(session, "SELECT COUNT(*) FROM TEST"));
		assertEquals("Muster, Eva", session.getPatientUeberNrDB(5L).getPatNameVorname());
	}
}
