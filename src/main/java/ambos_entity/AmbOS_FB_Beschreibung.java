/*
 * Holds one ZPT_FB_BESCHREIBUNG row, filled from a row Hashtable by AmbOS_DataSource or through
 * setters. It gives insert and update commands as Vectors for AmbOS_DataSource.executeCommand.
 */
package ambos_entity;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/** A row of ZPT_FB_BESCHREIBUNG: name and release (J/N) of the questionnaire FB_NR. */
public class AmbOS_FB_Beschreibung {

	private Integer fb_nr;
	private String name;
	private String freigabe;

	public AmbOS_FB_Beschreibung() {
	}

	AmbOS_FB_Beschreibung(Hashtable zeile) {
		fb_nr = (Integer) zeile.get("FB_NR");
		name = (String) zeile.get("NAME");
		freigabe = (String) zeile.get("FREIGABE");
	}

	public void setFb_nr(Integer fb_nr) {
		this.fb_nr = fb_nr;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFreigabe(String freigabe) {
		this.freigabe = freigabe;
	}

	public Vector getInsertCmd() {
		// FB_NR is last in both commands, so the same three values serve insert and update;
		// element 0 is the SQL, the rest bind to its "?" in order.
		return new Vector(Arrays.asList("INSERT INTO ZPT_FB_BESCHREIBUNG (NAME, FREIGABE, FB_NR) VALUES (?, ?, ?)",
				name, freigabe, fb_nr));
	}

	public Vector getUpdateCmd() {
		return new Vector(Arrays.asList("UPDATE ZPT_FB_BESCHREIBUNG SET NAME=?, FREIGABE=? WHERE FB_NR=?",
				name, freigabe, fb_nr));
	}
}
