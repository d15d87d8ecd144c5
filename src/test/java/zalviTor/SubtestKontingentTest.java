/*
 * Runs the subtest recalculation with the same data on PostgreSQL and on a Derby database. It also
 * checks how the contingent update gives the billing codes of a patient's approvals to sessions.
 */
package zalviTor;

import static org.junit.Assert.assertEquals;

import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Utils;

import java.sql.Date;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Datenbank: Subtestwerte neu berechnen (PostgreSQL and Java DB), Kontingent aktualisieren. */
public class SubtestKontingentTest extends ZalviTorTestBasis {

	@Test
	public void subtestwerteInPostgreSQL() throws Exception {
		subtestwerte("PostgreSQL", session);
	}

	@Test
	public void subtestwerteInDerJavaDB() throws Exception {
		// Creates the Derby database Ambos_Java_DB if it is missing and brings its tables up to
		// date.
		DriverManager.getConnection("jdbc:derby:Ambos_Java_DB;create=true").close();
		AmbOS_Session javaDB = new AmbOS_Session("Ambos_Java_DB", false);
		AmbOS_Utils.updatedatenbank(javaDB, false, false);
		subtestwerte("Java-DB", javaDB);
	}

	private void subtestwerte(String datenbank, AmbOS_Session s) throws Exception {
		for (String t : new String[] {"TEST", "SUBTEST", "ITEM", "TESTSESSION", "ANSWER", "SUBTESTWERT", "SITZUNGEN"})
			sql(s, "DELETE FROM " + t);
		// Subtest 1 has items a and b, answered 4 and 8 in session 1; subtest 2 has no answers.
		zeile(s, "TEST", 1, 10, "Angst");
		zeile(s, "SUBTEST", 1, 1, "Sorgen", 10.0, 5.0);
		zeile(s, "SUBTEST", 2, 1, "Ohne Antworten", 1.0, 2.0);
		zeile(s, "ITEM", 1, 1, 1, "a");
		zeile(s, "ITEM", 2, 1, 1, "b");
		zeile(s, "TESTSESSION", 1, 1, 5L, Date.valueOf("2026-01-01"));
		zeile(s, "ANSWER", 1, 1, 4);
		zeile(s, "ANSWER", 1, 2, 8);
		// An all-zero value row that the recalculation replaces, leaving one row per subtest.
		zeile(s, "SUBTESTWERT", 1, 1, 0.0, 0.0);
		// Two sessions with the same 5L, stored with the later date under the lower ID.
		zeile(s, "SITZUNGEN", 1, 5L, Date.valueOf("2026-02-01"), 0, "x");
		zeile(s, "SITZUNGEN", 2, 5L, Date.valueOf("2026-01-01"), 0, "x");

		// The answers are which database, which test, and then yes.
		Thread t = antworten(datenbank, "Angst", JOptionPane.YES_OPTION);
		klick("Subtestwerte neu berechnen");
		fertig(t);
		// Compared as a long, because the COUNT type differs between the two databases.
		assertEquals(2L, ((Number) wert(s, "SELECT COUNT(*) FROM SUBTESTWERT")).longValue());
		// The raw value is 4 + 8 = 12. Both standard values fit 50 + 10 × (raw − first value) /
		// second value: (12 − 10.0) / 5.0 gives 54, and (0 − 1.0) / 2.0 gives 45.
		assertEquals(12.0, wert(s, "SELECT ROHWERT FROM SUBTESTWERT WHERE SUBTESTID=?", 1));
		assertEquals(54.0, wert(s, "SELECT STDWERT FROM SUBTESTWERT WHERE SUBTESTID=?", 1));
		assertEquals(45.0, wert(s, "SELECT STDWERT FROM SUBTESTWERT WHERE SUBTESTID=?", 2));
		// Sessions are renumbered by date: the January session becomes 1 and the February one
		// becomes 2.
		assertEquals(1, wert(s, "SELECT SITZUNGS_NR FROM SITZUNGEN WHERE ID=?", 2));
		assertEquals(2, wert(s, "SELECT SITZUNGS_NR FROM SITZUNGEN WHERE ID=?", 1));
	}

	@Test
	public void kontingentVerteiltDieZiffernDerBewilligungenNachDatum() throws Exception {
		for (String t : new String[] {"PATIENTEN", "BEWILLIGUNGEN", "SITZUNGEN"})
			sql(session, "DELETE FROM " + t);
		klick("Datenbank initialisieren");
		zeile(session, "PATIENTEN", 1L, "Muster", "Eva");
		zeile(session, "PATIENTEN", 2L, "Ohne", "Bewilligung");
		LocalDate heute = LocalDate.now();
		// Patient 1 has a KZT approval from 20 days ago and a PROBATORIK approval from 30 days
		// ago; patient 2 has none.
		zeile(session, "BEWILLIGUNGEN", 1, 1L, Date.valueOf(heute.minusDays(20)), "KZT", 1);
		zeile(session, "BEWILLIGUNGEN", 2, 1L, Date.valueOf(heute.minusDays(30)), "PROBATORIK", 2);
		for (int i = 1; i <= 4; i++)
			zeile(session, "SITZUNGEN", i, 1L, Date.valueOf(heute.minusDays(i)), 0, "x");
		zeile(session, "SITZUNGEN", 9, 2L, Date.valueOf(heute), 0, "x");

		Thread t = antworten(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
		klick("Kontingent aktualisieren");
		fertig(t);
		assertEquals("Es muss Kontingent von 1 Patienten aktualisiert werden!", meldungen.get(0));
		assertEquals("Es wurd Kontingent von 1 Patienten aktualisiert!", meldungen.get(1));
		Vector<Object> ziffern = new Vector<Object>();
		// Read from oldest (ID 4) to newest. The two sessions of the older approval get 35150 and
		// the next gets 35421. The fourth gets none, since the approvals cover 2 + 1 sessions.
		for (int id = 4; id >= 1; id--)
			ziffern.add(wert(session, "SELECT ABRECHNUNGSZIFFER FROM SITZUNGEN WHERE ID=?", id));
		assertEquals("[35150, 35150, 35421, null]", ziffern.toString());
		// Patient 2, who has no approval, keeps its code.
		assertEquals("x", wert(session, "SELECT ABRECHNUNGSZIFFER FROM SITZUNGEN WHERE ID=?", 9));
	}
}
