/*
 * Wraps JDBC for the entity classes. The constructor builds a SELECT, reads each row into a
 * Hashtable through zeilenLesen and keeps them in zeilen; getObjectArray then turns each row into
 * the entity of its table. Commands go through ausfuehren, which prepares the SQL with
 * vorbereiten, binds values to its "?" in order, runs it and closes the statement. Instance
 * methods take the connection from an AmbOS_Session and print SQLExceptions; the static helpers
 * take a Connection and throw.
 */
package ambos_entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the rows of one table as entities, and runs commands on a session's connection.
 * SQL errors are printed; a failed read gives no rows.
 */
public class AmbOS_DataSource {

	private AmbOS_Session session;
	private String table;
	/**
	 * Keeps its initial empty Vector when the read fails, so getObjectArray then returns no rows.
	 */
	private Vector zeilen = new Vector();

	public AmbOS_DataSource() {
	}

	/** Runs SELECT columns FROM table [WHERE where] order; "?" in where take the werte. */
	public AmbOS_DataSource(AmbOS_Session session, String table, String columns, String where,
							String order, Object... werte) {
		this.session = session;
		// Upper-cased only for the comparisons in getObjectArray; the SQL below uses the name as
		// passed, e.g. "pg_roles" is queried as given and stored as PG_ROLES.
		this.table = table.toUpperCase();
		String sql = "SELECT " + columns + " FROM " + table;
		if (where != null && where.length() > 0)
			sql += " WHERE " + where;
		try {
			// order is appended after a space and may be empty; e.g. TEST, "*", "ID=?" and "ORDER
			// BY ID" give "SELECT * FROM TEST WHERE ID=? ORDER BY ID".
			zeilen = zeilenLesen(session.getDbConnection(), sql + " " + order, werte);
		}
		catch (SQLException e) {
			System.err.println("Fehler: " + sql + ": " + e.getMessage());
		}
	}

	/** The rows as entities of their table, or as Hashtables of column name and value. */
	public Vector getObjectArray() {
		Vector v = new Vector();
		for (int i = 0; i < zeilen.size(); i++) {
			Hashtable z = (Hashtable) zeilen.elementAt(i);
			// Only these four exact upper-case names map to entity classes; any other table, or a
			// join string such as "ANSWER A, ITEM I", yields the raw Hashtable.
			if (table.equals("TEST"))
				v.add(new AmbOS_Test(z, session));
			else if (table.equals("TESTSESSION"))
				v.add(new AmbOS_Testsession(z));
			else if (table.equals("ZPT_GLOBAL_SETTINGS"))
				v.add(new AmbOS_Global_Setting(z));
			else if (table.equals("ZPT_FB_BESCHREIBUNG"))
				v.add(new AmbOS_FB_Beschreibung(z));
			else
				v.add(z);
		}
		return v;
	}

	public void executeCommand(String cmd, AmbOS_Session session) {
		ausfuehren(session, cmd);
	}

	/** Element 0 is the SQL with "?", the others are its values. */
	public void executeCommand(Vector cmd, AmbOS_Session session) {
		// subList(1, size) holds the values after the SQL, so a Vector of SQL and three values
		// binds three parameters in that order.
		ausfuehren(session, (String) cmd.elementAt(0), cmd.subList(1, cmd.size()).toArray());
	}

	void ausfuehren(AmbOS_Session session, String sql, Object... werte) {
		try {
			ausfuehren(session.getDbConnection(), sql, werte);
		}
		catch (SQLException e) {
			System.err.println("Fehler: " + sql + ": " + e.getMessage());
		}
	}

	/** The caller closes the statement of the result set. */
	public ResultSet fetchExtern(String sql, AmbOS_Session session) {
		try {
			return session.getDbConnection().createStatement().executeQuery(sql);
		}
		catch (SQLException e) {
			System.err.println("Fehler: " + sql + ": " + e.getMessage());
			return null;
		}
	}

	public Long getSequenceNextValue(String seq, AmbOS_Session session) {
		try {
			Vector v = zeilenLesen(session.getDbConnection(), "SELECT nextval(?) AS N", seq);
			// The single row holds the sequence value under the upper-cased alias N.
			return (Long) ((Hashtable) v.elementAt(0)).get("N");
		}
		catch (SQLException e) {
			System.err.println("Fehler: " + seq + ": " + e.getMessage());
			return null;
		}
	}

	/** Each row of the query as a Hashtable of upper-case column name and its non-null value. */
	public static Vector zeilenLesen(Connection conn, String sql, Object... werte) throws SQLException {
		Vector v = new Vector();
		PreparedStatement ps = vorbereiten(conn, sql, werte);
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			Hashtable z = new Hashtable();
			// A NULL column is left out of the row, so a later get on that name returns null, as
			// for a column that was not selected.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if (rs.getObject(i) != null)
					z.put(md.getColumnName(i).toUpperCase(), rs.getObject(i));
			}
			v.add(z);
		}
		ps.close();
		return v;
	}

	public static void zeileEinfuegen(Connection conn, String table, Hashtable zeile) throws SQLException {
		String spalten = "", fragen = "";
		Vector werte = new Vector();
		for (Enumeration en = zeile.keys(); en.hasMoreElements();) {
			String spalte = (String) en.nextElement();
			// werte.isEmpty() marks the first column, so {A=1, B=2} gives "(A, B) VALUES (?, ?)",
			// with values bound in the same key order as the names.
			spalten += (werte.isEmpty() ? "" : ", ") + spalte;
			fragen += (werte.isEmpty() ? "?" : ", ?");
			werte.add(zeile.get(spalte));
		}
		ausfuehren(conn, "INSERT INTO " + table + " (" + spalten + ") VALUES (" + fragen + ")", werte.toArray());
	}

	public static void ausfuehren(Connection conn, String sql, Object... werte) throws SQLException {
		PreparedStatement ps = vorbereiten(conn, sql, werte);
		ps.execute();
		ps.close();
	}

	private static PreparedStatement vorbereiten(Connection conn, String sql, Object[] werte) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < werte.length; i++) {
			// A null value is bound as a VARCHAR NULL; JDBC parameter positions are 1-based, hence
			// i + 1.
			if (werte[i] == null)
				ps.setNull(i + 1, Types.VARCHAR);
			else
				ps.setObject(i + 1, werte[i]);
		}
		return ps;
	}
}
