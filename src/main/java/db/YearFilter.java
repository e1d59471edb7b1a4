/*
 * Limits a view to the rows whose date column falls in one calendar year, and writes a drop-down
 * list for choosing that year. Both methods take the year from ViewState and use the current year
 * when none is set.
 */
package db;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class YearFilter {
	private String m_table;

	public YearFilter(String table) {
		m_table = table;
	}

	String where(ViewState state) {
		// A state year of 0 becomes the current calendar year, giving EXTRACT(YEAR FROM date)=
		// followed by that year.
		return "EXTRACT(YEAR FROM date)=" + (state.m_year != 0 ? state.m_year : Calendar.getInstance().get(Calendar.YEAR));
	}

	void write(ViewState state, Request request) throws IOException {
		int year = state.m_year != 0 ? state.m_year : Calendar.getInstance().get(Calendar.YEAR);
		// The two extra UNION selects make sure the selected year and the current year are listed
		// even when no rows have them. UNION also removes repeated years, and ORDER BY 1 sorts the
		// years in ascending order.
		List<String> years = request.db.readValues("SELECT DISTINCT EXTRACT(YEAR FROM date)::int FROM " + m_table +
			" WHERE date IS NOT NULL UNION SELECT " + year + " UNION SELECT EXTRACT(YEAR FROM current_date)::int ORDER BY 1");
		// Changing the selection reloads the enclosing component from its data-url, with the
		// chosen year added as the db_year parameter.
		request.writer.write("<select onchange=\"var c=c_(this);c.replace(c.dataset.url+'&db_year='+this.value)\">");
		for (String y : years)
			request.writer.option(y, y, y.equals(Integer.toString(year)));
		request.writer.write("</select>");
	}
}
