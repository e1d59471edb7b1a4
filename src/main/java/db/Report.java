/*
 * Renders a view's rows as an HTML table laid out in several side-by-side columns. write selects
 * with the stored where clause, builds one group of cells per row from the named columns, then
 * fills the grid column by column.
 */
package db;

import java.io.IOException;
import java.util.ArrayList;

public class Report {
	private View m_view;
	private Request m_request;
	private String[] m_column_names;
	private int m_num_columns = 1;
	private String m_where;

	public Report(View view, Request request) {
		m_view = view;
		m_request = request;
	}

	public Report setColumnNames(String[] column_names) {
		m_column_names = column_names;
		return this;
	}

	public Report setNumColumns(int num_columns) {
		m_num_columns = num_columns;
		return this;
	}

	public Report setSelectRelationships(boolean select_relationships) {
		return this;
	}

	public Report setWhere(String where) {
		m_where = where;
		return this;
	}

	public void write() throws IOException {
		m_view.setWhere(m_where);
		m_view.select();
		ArrayList<String> entries = new ArrayList<String>();
		while (m_view.next()) {
			StringBuilder s = new StringBuilder();
			// setColumnNames must be called before write.
			for (String name : m_column_names)
				s.append("<td>").append(m_view.getColumnHTML(name)).append("</td>");
			entries.add(s.toString());
		}
		// Rows are entries divided by columns, rounded up; e.g. 7 entries in 3 columns give 3
		// rows, entry c*rows+r fills row r of column c, and the last column holds just 1.
		int rows = (entries.size() + m_num_columns - 1) / m_num_columns;
		m_request.writer.write("<table class=\"report\">");
		for (int r = 0; r < rows; r++) {
			m_request.writer.write("<tr>");
			// A gap cell separates neighbouring columns but is not written after the last one.
			for (int c = 0; c < m_num_columns; c++)
				m_request.writer.write(c * rows + r < entries.size() ? entries.get(c * rows + r) : "")
					.write(c < m_num_columns - 1 ? "<td class=\"gap\"></td>" : "");
			m_request.writer.write("</tr>");
		}
		m_request.writer.write("</table>");
	}
}
