/*
 * Formats a Date as text in three patterns: day-first for the screen, a stamp for file names, and
 * a quoted ISO date for SQL strings.
 */
package TherOS_Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formats for showing, for file stamps and for SQL. */
public class TherOS_Format {

	public static String dateTostringToDDMMYYYYToShow(Date datum) {
		return new SimpleDateFormat("dd.MM.yyyy").format(datum);
	}

	public static String dateToDateAndTimeStringToFileStamp(Date datum) {
		// Digits run from year down to second, so stamps sort in time order.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(datum);
	}

	/** A quoted SQL date literal, e.g. '2026-10-01'. */
	public static String dateTostringToYYYYMMDDForDB(Date datum) {
		return "'" + new SimpleDateFormat("yyyy-MM-dd").format(datum) + "'";
	}
}
