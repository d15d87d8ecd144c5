/*
 * Holds a TEST row's ID, number and name, with the session used to read its questionnaire
 * description and subtests through AmbOS_DataSource.
 */
package ambos_entity;

import java.util.Hashtable;
import java.util.Vector;

/** A row of TEST: a questionnaire. */
public class AmbOS_Test {

	private Integer id;
	private Integer test_nr;
	private String testname;
	private AmbOS_Session session;

	AmbOS_Test(Hashtable zeile, AmbOS_Session session) {
		id = (Integer) zeile.get("ID");
		test_nr = (Integer) zeile.get("TEST_NR");
		testname = (String) zeile.get("TESTNAME");
		this.session = session;
	}

	public Integer getID() {
		return id;
	}

	public Integer getTest_nr() {
		return test_nr;
	}

	public String getTestname() {
		return testname;
	}

	/** The ZPT_FB_BESCHREIBUNG row with FB_NR = TEST_NR, or null. */
	public AmbOS_FB_Beschreibung get_beschreibung() {
		// TEST_NR is matched against FB_NR. The table name makes getObjectArray return
		// AmbOS_FB_Beschreibung objects, so the cast below holds; of several rows, the first
		// counts.
		Vector v = new AmbOS_DataSource(session, "ZPT_FB_BESCHREIBUNG", "*", "FB_NR=?", "", test_nr)
				.getObjectArray();
		return v.size() > 0 ? (AmbOS_FB_Beschreibung) v.elementAt(0) : null;
	}

	/** The SUBTEST rows of this test as Hashtables. */
	public Vector getSubtests(AmbOS_Session session) {
		// Uses the session passed in, not the one stored at construction.
		return new AmbOS_DataSource(session, "SUBTEST", "*", "TESTID=?", "ORDER BY ID", id).getObjectArray();
	}
}
