/*
 * Holds one row's column values as strings keyed by column label and converts them when read.
 */
package db;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;

@SuppressWarnings("serial")
public class RowData extends HashMap<String,String> {
	public String getString(String column) {
		return get(column);
	}

	public int getInt(String column) {
		// Goes through getDouble and truncates, so 3.9 gives 3 and a null or empty value gives 0.
		return (int)getDouble(column);
	}

	public double getDouble(String column) {
		String value = get(column);
		return value == null || value.length() == 0 ? 0 : Double.parseDouble(value);
	}

	public boolean getBoolean(String column) {
		return NameValuePairs.isTrue(get(column));
	}

	public Date getDate(String column) {
		String value = get(column);
		// Only the first ten characters are parsed, so a timestamp value yields just its
		// yyyy-mm-dd part.
		return value == null ? null : Date.valueOf(value.substring(0, 10));
	}

	public Calendar getCalendar(String column) {
		Date date = getDate(column);
		if (date == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}
}
