/*
 * Holds one ZPT_GLOBAL_SETTINGS row, filled from a row Hashtable or through setters. It gives
 * insert and update commands as Vectors of SQL and values.
 */
package ambos_entity;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/** A row of ZPT_GLOBAL_SETTINGS: one setting of the practice. */
public class AmbOS_Global_Setting {

	private Integer id;
	/**
	 * Package-visible so AmbOS_Session.loadData can read attribute and value directly.
	 */
	String attribute;
	String value;

	public AmbOS_Global_Setting() {
	}

	AmbOS_Global_Setting(Hashtable zeile) {
		id = (Integer) zeile.get("ID");
		attribute = (String) zeile.get("ATTRIBUTE");
		value = (String) zeile.get("VALUE");
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Vector getInsertCmd() {
		return new Vector(Arrays.asList("INSERT INTO ZPT_GLOBAL_SETTINGS (ATTRIBUTE, VALUE, ID) VALUES (?, ?, ?)",
				attribute, value, id));
	}

	public Vector getUpdateCmd() {
		// ID stays last in both commands, so one value order serves both.
		return new Vector(Arrays.asList("UPDATE ZPT_GLOBAL_SETTINGS SET ATTRIBUTE=?, VALUE=? WHERE ID=?",
				attribute, value, id));
	}
}
