/*
 * Gathers setup steps around an AmbOS_Session. It reads the ini into the Properties that the
 * session constructor takes, runs the bundled schema script and base rows, checks a licence file
 * into the session's fields, and copies a Java DB's tables into another session's database. It
 * uses AmbOS_DataSource's static helpers wherever a failure must be caught per statement or table.
 */
package ambos_entity;

import TherOS_Utils.TherOS_Crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.JOptionPane;

/** Settings, schema, base data, licence file and restore of the practice's database. */
public class AmbOS_Utils {

	/** The base rows of ABRECHNUNGSZIFFERN: ART and its EBM number. */
	private static final String[][] ABRECHNUNGSZIFFERN = {{"SPRECHSTUNDE", "35151"}, {"PROBATORIK", "35150"},
			{"AKUTBEHANDLUNG", "35152"}, {"KZT", "35421"}, {"LZT", "35425"}};

	public static AmbOS_Session createSession(String ini) {
		return new AmbOS_Session(getAmbosHashtable(ini));
	}

	/** The ini file's settings; without the file, none. */
	public static Hashtable getAmbosHashtable(String ini) {
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(ini);
			p.load(in);
			in.close();
		}
		catch (Exception e) {
			System.err.println("Fehler: " + ini + ": " + e.getMessage());
		}
		// Properties is a Hashtable, so it serves as the session's dbInfo; a missing or unreadable
		// file gives an empty one.
		return p;
	}

	/**
	 * Runs the schema script statement by statement; one that fails because its table exists is
	 * passed over. Then inserts the base data when mitDaten, and tells the result when mitMeldung.
	 */
	public static void updatedatenbank(AmbOS_Session session, boolean mitMeldung, boolean mitDaten) {
		int fehler = 0;
		// The resource is looked up next to this class; the \A delimiter makes next() return the
		// whole script as one token.
		Scanner script = new Scanner(AmbOS_Utils.class.getResourceAsStream("ambos.sql"), "UTF-8");
		// Each ";" ends a statement; empty pieces, such as the one after the last ";", are skipped
		// below.
		String[] befehle = script.useDelimiter("\\A").next().split(";");
		script.close();
		for (int i = 0; i < befehle.length; i++) {
			if (befehle[i].trim().length() == 0)
				continue;
			try {
				AmbOS_DataSource.ausfuehren(session.getDbConnection(), befehle[i].trim());
			}
			catch (SQLException e) {
				// These two SQL states are taken as an existing table and not counted; any other
				// failure is counted and printed, and the remaining statements still run.
				if (!Arrays.asList("42P07", "X0Y32").contains(e.getSQLState())) {
					fehler++;
					System.err.println("Fehler: " + befehle[i].trim() + ": " + e.getMessage());
				}
			}
		}
		if (mitDaten)
			insertDatenInDatenbank(session);
		if (mitMeldung)
			JOptionPane.showMessageDialog(null, fehler == 0 ? "Die Datenbank-Struktur wurde angepasst!"
					: fehler + " Befehle sind bei der Anpassung der Datenbank fehlgeschlagen!", "Datenbank",
					fehler == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
	}

	/** Inserts the base rows of ABRECHNUNGSZIFFERN that are missing. */
	public static void insertDatenInDatenbank(AmbOS_Session session) {
		for (int i = 0; i < ABRECHNUNGSZIFFERN.length; i++) {
			// Checks by ART, so running this again adds only missing base rows and leaves changed
			// ZIFFER values alone. The (Object[]) cast passes the String pair as the varargs array
			// itself, binding ART and ZIFFER as two parameters.
			if (new AmbOS_DataSource(session, "ABRECHNUNGSZIFFERN", "ART", "ART=?", "", ABRECHNUNGSZIFFERN[i][0])
					.getObjectArray().size() == 0)
				session.ds.ausfuehren(session, "INSERT INTO ABRECHNUNGSZIFFERN (ART, ZIFFER) VALUES (?, ?)",
						(Object[]) ABRECHNUNGSZIFFERN[i]);
		}
	}

	/**
	 * Reads a licence file, each line in TherOS_Crypt.encryptOld form: INSTITUT=, GUELTIG_BIS=dd.MM.yyyy,
	 * SITZUNGEN=n. Throws for a file that does not decrypt, lacks a value or names another institute.
	 */
	public static void lizenzDateiLesen(AmbOS_Session session, File file) throws Exception {
		Properties p = new Properties();
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			// Each non-empty line is decrypted on its own and loaded into the same Properties, so
			// keys from several lines add up and a later line overrides an earlier one with the
			// same key.
			for (String zeile; (zeile = in.readLine()) != null;) {
				if (zeile.trim().length() > 0)
					p.load(new StringReader(new TherOS_Crypt().decryptOld(zeile)));
			}
		}
		finally {
			in.close();
		}
		String bis = p.getProperty("GUELTIG_BIS");
		String sitzungen = p.getProperty("SITZUNGEN");
		// The institute must equal the ini's trimmed institut value.
		if (!session.getINSTITUT_NAME().equals(p.getProperty("INSTITUT")) || bis == null || sitzungen == null)
			throw new Exception("Lizenz-Datei passt nicht: " + file);
		// These parses only validate: a bad date or count throws here before the session fields
		// change, so a rejected file leaves the earlier licence in place.
		LocalDate.parse(bis, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		Long.parseLong(sitzungen);
		session.lizenzGueltigBis = bis;
		session.lizenzSitzungen = sitzungen;
	}

	/** The file exists and cannot be renamed to itself. */
	public static boolean istFileOpen(String name) {
		File file = new File(name);
		return file.exists() && !file.renameTo(file);
	}

	/** Every user table of the Java DB von replaces the rows of the same table in nach. */
	public static void datenbankWiederherstellen(AmbOS_Session von, AmbOS_Session nach) {
		Vector tabellen = new Vector();
		try {
			// Only objects of type TABLE are listed, so views and system tables are left out.
			ResultSet rs = von.getDbConnection().getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
			while (rs.next())
				tabellen.add(rs.getString("TABLE_NAME"));
			rs.close();
		}
		catch (SQLException e) {
			System.err.println("Fehler: " + e.getMessage());
		}
		for (int i = 0; i < tabellen.size(); i++) {
			String tabelle = (String) tabellen.elementAt(i);
			try {
				// Each table is emptied and refilled on its own; a failure is printed and the next
				// table still runs, so a failure partway through leaves that table partly filled.
				Vector zeilen = AmbOS_DataSource.zeilenLesen(von.getDbConnection(), "SELECT * FROM " + tabelle);
				AmbOS_DataSource.ausfuehren(nach.getDbConnection(), "DELETE FROM " + tabelle);
				// Columns that were NULL are absent from the row, so they are left out of the
				// INSERT and take the target column's default.
				for (int z = 0; z < zeilen.size(); z++)
					AmbOS_DataSource.zeileEinfuegen(nach.getDbConnection(), tabelle, (Hashtable) zeilen.elementAt(z));
			}
			catch (SQLException e) {
				System.err.println("Fehler: " + tabelle + ": " + e.getMessage());
			}
		}
	}
}
