/*
 * Holds one JDBC connection, built from ini settings for PostgreSQL or from a Java DB name, and
 * reopens it on demand in getDbConnection, which every read and command goes through. It caches
 * ZPT_GLOBAL_SETTINGS and the ABRECHNUNGSZIFFERN map, derives the remaining licence days and
 * sessions from them, and renumbers and recodes SITZUNGEN rows. loadSmallTableData must run before
 * setAbrechnungsZifferBeiSitzungen, and AmbOS_Utils.lizenzDateiLesen before updateLizenzDaten.
 */
package ambos_entity;

import TherOS_Utils.TherOS_Crypt;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A connection to the practice's database, PostgreSQL as named in ambos.ini or a Java DB, with
 * the data that the program keeps while it works on it.
 */
public class AmbOS_Session {

	/**
	 * Static, so all sessions share the working folder; it ends in the separator so names can be
	 * appended directly.
	 */
	public static String programm_home_dir = System.getProperty("user.dir") + File.separator;
	public static String LIZENZ_DIR = programm_home_dir + "Lizenz";
	/** Folder of the external programs (pg_dump), from the ini's externe_programme. */
	public static String EXTERNE_PROGRAMME_PATH = "";
	public static boolean ISDEBUG = false;

	public AmbOS_DataSource ds = new AmbOS_DataSource();
	public String DBLOCATION;
	public String DBUSERNAME;
	/** As in the ini: in TherOS_Crypt.encryptOld form. */
	public String DBPASSWORD;

	private String url;
	private Hashtable dbInfo = new Hashtable();
	private Connection dbConnection;
	private Hashtable globalSettings = new Hashtable();
	private Hashtable abrechnungsZiffern;
	String lizenzGueltigBis;
	String lizenzSitzungen;
	private long remDays;
	private long remSessions;

	/** Connects to PostgreSQL with the ini's dblocation, dbname, dbuser, dbpassword, sslverbindung. */
	public AmbOS_Session(Hashtable dbInfo) {
		this.dbInfo = dbInfo;
		DBLOCATION = wert("dblocation");
		DBUSERNAME = wert("dbuser");
		DBPASSWORD = wert("dbpassword");
		// The path is replaced only when the key exists, so a session without it keeps the static
		// path set by an earlier session.
		if (dbInfo.get("externe_programme") != null)
			EXTERNE_PROGRAMME_PATH = wert("externe_programme");
		url = "jdbc:postgresql://" + DBLOCATION + "/" + wert("dbname")
				+ ("J".equals(wert("sslverbindung")) ? "?ssl=true" : "");
		createConnection();
	}

	/** The Java DB of that name, which must exist; connected at once unless ohneVerbindung. */
	public AmbOS_Session(String javaDbName, boolean ohneVerbindung) {
		// DBUSERNAME stays null here, so createConnection connects to this URL without user and
		// password.
		url = "jdbc:derby:" + javaDbName;
		if (!ohneVerbindung)
			createConnection();
	}

	private String wert(String name) {
		// Missing keys give "" rather than null, so DBUSERNAME from the PostgreSQL constructor is
		// never null.
		return dbInfo.get(name) == null ? "" : ((String) dbInfo.get(name)).trim();
	}

	public boolean createConnection() {
		try {
			// DBPASSWORD is held in encryptOld form and decrypted for this call. Any failure,
			// decryption included, is caught below and leaves dbConnection null, so the next
			// getDbConnection tries again.
			dbConnection = DBUSERNAME == null ? DriverManager.getConnection(url)
					: DriverManager.getConnection(url, DBUSERNAME, new TherOS_Crypt().decryptOld(DBPASSWORD));
			return true;
		}
		catch (Exception e) {
			System.err.println("Fehler: " + url + ": " + e.getMessage());
			dbConnection = null;
			return false;
		}
	}

	/** The connection, opened again when it was closed; null when the database can't be reached. */
	public Connection getDbConnection() {
		try {
			if (dbConnection == null || dbConnection.isClosed())
				createConnection();
		}
		catch (Exception e) {
			// isClosed can itself throw on a broken connection; that case also reconnects.
			createConnection();
		}
		return dbConnection;
	}

	public void closeConn(String caller) {
		try {
			if (dbConnection != null)
				dbConnection.close();
		}
		catch (Exception e) {
			System.err.println("Fehler: " + caller + ": " + e.getMessage());
		}
	}

	public boolean istSuperUser() {
		// A missing row or a NULL ROLSUPER gives false.
		Vector v = new AmbOS_DataSource(this, "pg_roles", "rolsuper", "rolname=current_user", "").getObjectArray();
		return v.size() > 0 && Boolean.TRUE.equals(((Hashtable) v.elementAt(0)).get("ROLSUPER"));
	}

	public String getINSTITUT_NAME() {
		return wert("institut");
	}

	/** Reads ZPT_GLOBAL_SETTINGS: upper-case attribute and value; of two rows, the first by ID counts. */
	public void loadData() {
		globalSettings = new Hashtable();
		Vector v = new AmbOS_DataSource(this, "ZPT_GLOBAL_SETTINGS", "*", "", "ORDER BY ID").getObjectArray();
		// Walks from the highest ID down, so for a repeated attribute the lowest ID's value is put
		// last and kept; e.g. IDs 3 and 7 both named X leave the value of 3.
		for (int i = v.size() - 1; i >= 0; i--) {
			AmbOS_Global_Setting gs = (AmbOS_Global_Setting) v.elementAt(i);
			// Rows lacking attribute or value are skipped, as a Hashtable takes no null keys or
			// values.
			if (gs.attribute != null && gs.value != null)
				globalSettings.put(gs.attribute.toUpperCase(), gs.value);
		}
	}

	/** Reads ABRECHNUNGSZIFFERN (ART and ZIFFER) once, and again when neuLaden. */
	public void loadSmallTableData(boolean neuLaden) {
		if (abrechnungsZiffern != null && !neuLaden)
			return;
		abrechnungsZiffern = new Hashtable();
		Vector v = new AmbOS_DataSource(this, "ABRECHNUNGSZIFFERN", "*", "", "").getObjectArray();
		for (int i = 0; i < v.size(); i++) {
			Hashtable z = (Hashtable) v.elementAt(i);
			if (z.get("ZIFFER") != null)
				abrechnungsZiffern.put(z.get("ART"), z.get("ZIFFER"));
		}
	}

	/**
	 * Remaining days to LIZENZ-GUELTIG-BIS (0 without one), and remaining sessions:
	 * LIZENZ-SITZUNGEN (0 without one) less the rows of SITZUNGEN.
	 */
	public void checkLicences() {
		loadData();
		String bis = (String) globalSettings.get("LIZENZ-GUELTIG-BIS");
		// Negative once the date has passed; e.g. a limit ten days ahead gives 10, one ten days
		// back gives -10. A value not in dd.MM.yyyy throws out of this method.
		remDays = bis == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(),
				LocalDate.parse(bis, DateTimeFormatter.ofPattern("dd.MM.yyyy")));
		String sitzungen = (String) globalSettings.get("LIZENZ-SITZUNGEN");
		// COUNT(*) always returns one row, so element 0 exists; the count is read as Number
		// because its Java type depends on the driver.
		Vector v = new AmbOS_DataSource(this, "SITZUNGEN", "COUNT(*) AS ANZAHL", "", "").getObjectArray();
		// e.g. LIZENZ-SITZUNGEN "100" with 30 SITZUNGEN rows leaves 70.
		remSessions = (sitzungen == null ? 0 : Long.parseLong(sitzungen))
				- ((Number) ((Hashtable) v.elementAt(0)).get("ANZAHL")).longValue();
	}

	/** Stores the licence read by AmbOS_Utils.lizenzDateiLesen, then checks it. */
	public void updateLizenzDaten() {
		// Before a licence file has been read, both values are null and are stored as NULL, which
		// loadData then skips.
		setzeGlobalSetting("LIZENZ-GUELTIG-BIS", lizenzGueltigBis);
		setzeGlobalSetting("LIZENZ-SITZUNGEN", lizenzSitzungen);
		checkLicences();
	}

	private void setzeGlobalSetting(String attribute, String value) {
		// Matches the attribute in any case, so an existing lower-case row is updated rather than
		// a second one added; of several rows, the lowest ID is used.
		Vector v = new AmbOS_DataSource(this, "ZPT_GLOBAL_SETTINGS", "*", "UPPER(ATTRIBUTE)=?", "ORDER BY ID",
				attribute).getObjectArray();
		AmbOS_Global_Setting gs;
		if (v.size() == 0) {
			gs = new AmbOS_Global_Setting();
			gs.setId(ds.getSequenceNextValue("ZPT_GLOBAL_SETT_SEQ", this).intValue());
			gs.setAttribute(attribute);
		}
		else
			gs = (AmbOS_Global_Setting) v.elementAt(0);
		gs.setValue(value);
		// An existing row keeps its stored attribute spelling, since the update writes back the
		// attribute read from it.
		ds.executeCommand(v.size() == 0 ? gs.getInsertCmd() : gs.getUpdateCmd(), this);
	}

	public long getRemDays() {
		return remDays;
	}

	public long getRemSessions() {
		return remSessions;
	}

	/** The PATIENTEN row of that client, or null. */
	public AmbOS_Patient getPatientUeberNrDB(Long klientNr) {
		Vector v = new AmbOS_DataSource(this, "PATIENTEN", "*", "KLIENT_NR=?", "", klientNr).getObjectArray();
		return v.size() > 0 ? new AmbOS_Patient((Hashtable) v.elementAt(0), this) : null;
	}

	/**
	 * The client's sessions in date order take the ZIFFER of the ART of his Bewilligungen in date
	 * order, ANZAHL sessions each; sessions past all of them get none. All sessions are set anew.
	 */
	public void setAbrechnungsZifferBeiSitzungen(AmbOS_Patient patient, boolean alleNeu) {
		Vector ziffern = new Vector();
		Vector bewilligungen = patient.getPatientenBewilligungen();
		for (int i = 0; i < bewilligungen.size(); i++) {
			Hashtable b = (Hashtable) bewilligungen.elementAt(i);
			// Each Bewilligung adds its ZIFFER ANZAHL times, in date order. E.g. PROBATORIK with
			// ANZAHL 2, then KZT with ANZAHL 3, give two PROBATORIK numbers and then three KZT
			// numbers. abrechnungsZiffern must be loaded first, as it is null until
			// loadSmallTableData runs.
			for (int n = 0; n < ((Number) b.get("ANZAHL")).intValue(); n++)
				ziffern.add(abrechnungsZiffern.get(b.get("ART")));
		}
		Vector sitzungen = new AmbOS_DataSource(this, "SITZUNGEN", "ID", "KLIENT_NR=?",
				"ORDER BY SITZUNGS_DATUM, ID", patient.klientNr).getObjectArray();
		for (int i = 0; i < sitzungen.size(); i++) {
			// Sessions past the end of ziffern get NULL, which clears any number they had.
			ds.ausfuehren(this, "UPDATE SITZUNGEN SET ABRECHNUNGSZIFFER=? WHERE ID=?",
					i < ziffern.size() ? ziffern.elementAt(i) : null, ((Hashtable) sitzungen.elementAt(i)).get("ID"));
		}
	}

	/** Numbers each client's SITZUNGEN 1..n by date (SITZUNGS_NR). */
	public void updateSitzungen_zaehlen() {
		Vector v = new AmbOS_DataSource(this, "SITZUNGEN", "ID, KLIENT_NR", "",
				"ORDER BY KLIENT_NR, SITZUNGS_DATUM, ID").getObjectArray();
		Object klient = null;
		int nr = 0;
		for (int i = 0; i < v.size(); i++) {
			Hashtable z = (Hashtable) v.elementAt(i);
			// The first row compares with null and starts at 1; e.g. KLIENT_NR 5, 5, 8 in that
			// order get 1, 2, 1.
			nr = z.get("KLIENT_NR").equals(klient) ? nr + 1 : 1;
			klient = z.get("KLIENT_NR");
			ds.ausfuehren(this, "UPDATE SITZUNGEN SET SITZUNGS_NR=? WHERE ID=?", nr, z.get("ID"));
		}
	}
}
