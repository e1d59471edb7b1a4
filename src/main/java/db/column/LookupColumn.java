/*
 * A foreign-key column that stores the id of a row in another table. It shows that row's display
 * columns joined by spaces, and its input is a select list of the table's rows. An optional filter
 * can hide rows, and an optional button opens a dialog for editing the other table.
 */
package db.column;

import db.Filter;
import db.Form;
import db.Request;
import db.View;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.HTMLWriter;

public class LookupColumn extends Column {
	/**
	 * m_display_columns is a comma-separated list of column names. When m_one_column is set, the
	 * id to display is read from that column instead of from this one.
	 */
	private String m_table, m_display_columns, m_where, m_order_by, m_one_column;
	private boolean m_allow_editing, m_allow_no_selection;
	private Filter m_filter;

	public LookupColumn(String column, String table, String display_columns) {
		this(column, table, display_columns, null, null);
	}

	public LookupColumn(String column, String table, String display_columns, String where, String order_by) {
		super(column);
		m_table = table;
		m_display_columns = display_columns;
		m_where = where;
		// With no order given, rows are sorted by the display columns.
		m_order_by = order_by != null ? order_by : display_columns;
	}

	public LookupColumn setAllowEditing() {
		m_allow_editing = true;
		return this;
	}

	public LookupColumn setAllowNoSelection(boolean allow_no_selection) {
		m_allow_no_selection = allow_no_selection;
		return this;
	}

	public LookupColumn setFilter(Filter filter) {
		m_filter = filter;
		return this;
	}

	public LookupColumn setOneColumn(String one_column) {
		m_one_column = one_column;
		return this;
	}

	private String key() {
		// Uses the first word of the table text, so "people p" gives "people.id".
		return m_table.split(" ")[0] + ".id";
	}

	private String display(ResultSet rs) throws SQLException {
		StringBuilder s = new StringBuilder();
		// Splits on commas without trimming, so the names must not have spaces around the commas.
		// Null values are skipped, so columns with values "A", null and "B" give "A B".
		for (String c : m_display_columns.split(",")) {
			String value = rs.getString(c);
			if (value != null)
				s.append(s.length() > 0 ? " " : "").append(value);
		}
		return s.toString();
	}

	public String lookup(String id, Request request) {
		// Only an optionally negative string of digits reaches the query. Anything else, including
		// null, gives an empty string.
		if (id == null || !id.matches("-?\\d+"))
			return "";
		ResultSet rs = request.db.select("SELECT * FROM " + m_table + " WHERE " + key() + "=" + id);
		try {
			// When no row matches the id, the result is an empty string.
			String value = rs.next() ? display(rs) : "";
			rs.getStatement().close();
			return value;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getValueHTML(View view, Request request) {
		return HTMLWriter.encode(lookup(view.data().getString(m_one_column != null ? m_one_column : m_name), request));
	}

	@Override
	public void writeInput(View view, Form form, View.Mode mode, String value, Request request) throws IOException {
		if (m_input_renderer != null && m_input_renderer.writeInput(view, form, this, mode, value, request))
			return;
		HTMLWriter writer = request.writer;
		writer.write("<select name=\"" + HTMLWriter.encode(m_name) + "\">");
		// The empty option is added when no selection is allowed or the value is null, and it is
		// selected only when the value is null.
		if (m_allow_no_selection || value == null)
			writer.option("", "", value == null);
		// The key is selected first as _id_, so getString(1) is always the row id.
		ResultSet rs = request.db.select("SELECT " + key() + " AS _id_,* FROM " + m_table + (m_where != null ? " WHERE " + m_where : "") + " ORDER BY " +
			m_order_by);
		try {
			while (rs.next())
				if (m_filter == null || m_filter.accept(rs, request) || rs.getString(1).equals(value))
					writer.option(display(rs), rs.getString(1), rs.getString(1).equals(value));
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		writer.write("</select>");
		// The button opens a dialog that loads the other table's component view, with a close
		// button.
		if (m_allow_editing)
			writer.aButtonOnClick("edit " + getDisplayName() + " list", "new Dialog({url:context+'/Views/" + m_table + "/component',title:'" +
				HTMLWriter.js(getDisplayName()) + "',owner:c_(this),ok:{text:'close',click:function(){Dialog.top().close()}}})");
	}
}
