/*
 * Holds a PATIENTEN row's number and names, with the session used to read the client's
 * Bewilligungen.
 */
package ambos_entity;

import java.util.Hashtable;
import java.util.Vector;

/** A row of PATIENTEN: a client of the practice. */
public class AmbOS_Patient {

	/**
	 * Package-visible so AmbOS_Session can select the client's SITZUNGEN by it.
	 */
	Long klientNr;
	private String name;
	private String vorname;
	private AmbOS_Session session;

	AmbOS_Patient(Hashtable zeile, AmbOS_Session session) {
		klientNr = (Long) zeile.get("KLIENT_NR");
		name = (String) zeile.get("NAME");
		vorname = (String) zeile.get("VORNAME");
		this.session = session;
	}

	/** The client's BEWILLIGUNGEN rows as Hashtables, in date order. */
	public Vector getPatientenBewilligungen() {
		return new AmbOS_DataSource(session, "BEWILLIGUNGEN", "*", "KLIENT_NR=?", "ORDER BY DATUM, ID", klientNr)
				.getObjectArray();
	}

	public String getPatNameVorname() {
		// A missing name part shows as "null", as the row Hashtable omits NULL columns.
		return name + ", " + vorname;
	}
}
