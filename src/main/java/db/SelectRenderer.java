/*
 * Writes a select input for a column, taking options from a fixed array or from the first column
 * of a query's results, and selects the option equal to the default value.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnInputRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SelectRenderer implements ColumnInputRenderer {
	private String[] m_options;
	private Query m_query;
	private boolean m_allow_no_selection;

	public SelectRenderer(String[] options) {
		m_options = options;
	}

	public SelectRenderer(Query query, String text_column, String value_column) {
		m_query = query;
	}

	public SelectRenderer setAllowNoSelection(boolean allow_no_selection) {
		m_allow_no_selection = allow_no_selection;
		return this;
	}

	@Override
	public boolean writeInput(View view, Form form, ColumnBase<?> column, View.Mode mode, String default_value, Request request) throws IOException {
		// The query runs again each time the input is written.
		List<String> options = m_query != null ? request.db.readValues(m_query.toString()) : Arrays.asList(m_options);
		request.writer.write("<select name=\"" + column.getName() + "\">");
		// The empty option is selected only when there is no default value.
		if (m_allow_no_selection)
			request.writer.option("", "", default_value == null);
		// Null options, such as nulls in query results, are skipped.
		for (String option : options)
			if (option != null)
				request.writer.option(option, option, option.equals(default_value));
		request.writer.write("</select>");
		return true;
	}
}
