/*
 * Holds a TESTSESSION row's ID and test ID. For each subtest of that test, it computes a raw and a
 * standard value from the session's answers and writes them to SUBTESTWERT.
 */
package ambos_entity;

import java.util.Hashtable;
import java.util.Vector;

/** A row of TESTSESSION: one filling-in of a test by a client. */
public class AmbOS_Testsession {

	private Object id;
	private Object testid;

	AmbOS_Testsession(Hashtable zeile) {
		id = zeile.get("ID");
		testid = zeile.get("TESTID");
	}

	/**
	 * Replaces the SUBTESTWERT row of each subtest: Rohwert is the sum of the answers to the
	 * subtest's items, STDWERT = 50 + 10 * (Rohwert - MITTELWERT) / STREUUNG.
	 */
	public void speicherSubtestStdWerte(AmbOS_Session session) {
		Vector subtests = new AmbOS_DataSource(session, "SUBTEST", "*", "TESTID=?", "ORDER BY ID", testid)
				.getObjectArray();
		for (int i = 0; i < subtests.size(); i++) {
			Hashtable subtest = (Hashtable) subtests.elementAt(i);
			Object subtestId = subtest.get("ID");
			// The join string matches no entity in getObjectArray, so the result is a Hashtable.
			// SUM over no answers is NULL, so ROHWERT is then missing and read as 0 below.
			Vector summe = new AmbOS_DataSource(session, "ANSWER A, ITEM I", "SUM(A.WERT) AS ROHWERT",
					"A.ITEMID=I.ID AND A.TESTSESSIONID=? AND I.SUBTESTID=?", "", id, subtestId).getObjectArray();
			Number roh = (Number) ((Hashtable) summe.elementAt(0)).get("ROHWERT");
			double rohwert = roh == null ? 0 : roh.doubleValue();
			// e.g. MITTELWERT 20, STREUUNG 5 and Rohwert 30 give 50 + 10 * 10 / 5 = 70; a Rohwert
			// equal to MITTELWERT gives 50.
			double stdwert = 50 + 10 * (rohwert - ((Number) subtest.get("MITTELWERT")).doubleValue())
					/ ((Number) subtest.get("STREUUNG")).doubleValue();
			// Deleting first keeps one SUBTESTWERT row per session and subtest when this runs
			// again.
			session.ds.ausfuehren(session, "DELETE FROM SUBTESTWERT WHERE TESTSESSIONID=? AND SUBTESTID=?",
					id, subtestId);
			session.ds.ausfuehren(session, "INSERT INTO SUBTESTWERT (TESTSESSIONID, SUBTESTID, ROHWERT, STDWERT)"
					+ " VALUES (?, ?, ?, ?)", id, subtestId, rohwert, stdwert);
		}
	}
}
