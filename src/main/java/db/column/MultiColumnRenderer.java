/*
 * Renders several columns of the current row as one HTML value. Each named column's string is
 * HTML-encoded and joined with either a line break tag or a space, and null values can be left
 * out.
 */
package db.column;

import db.Request;
import db.View;

import java.io.IOException;

import web.HTMLWriter;

public class MultiColumnRenderer implements ColumnValueRenderer {
	private String[] m_columns;
	private boolean m_skip_nulls, m_line_breaks;

	public MultiColumnRenderer(String[] columns, boolean skip_nulls, boolean line_breaks) {
		m_columns = columns;
		m_skip_nulls = skip_nulls;
		m_line_breaks = line_breaks;
	}

	@Override
	public void writeValue(View view, ColumnBase<?> column, Request request) throws IOException {
		StringBuilder s = new StringBuilder();
		for (String c : m_columns) {
			String value = view.data().getString(c);
			if (value == null && m_skip_nulls)
				continue;
			// A separator goes only between written values, so a skipped null leaves no extra one.
			// For example, first, null, last with skip_nulls gives "first last".
			if (s.length() > 0)
				s.append(m_line_breaks ? "<br />" : " ");
			s.append(HTMLWriter.encode(value));
		}
		request.writer.write(s.toString());
	}
}
