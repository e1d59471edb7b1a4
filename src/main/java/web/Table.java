/*
 * Writes an HTML table step by step, tracking whether the table, a row and a cell are open. The
 * table tag, with its class, border and style, is written on first use. tr and cell close whatever
 * cell or row is open, and close ends the remaining cell, row and table.
 */
package web;

import java.io.IOException;

public class Table {
	private HTMLWriter m_writer;
	private StringBuilder m_attributes = new StringBuilder();
	private StringBuilder m_style = new StringBuilder();
	private boolean m_open, m_in_row, m_in_cell;

	public Table(HTMLWriter writer) {
		m_writer = writer;
	}

	public Table addClass(String class_name) {
		m_attributes.append(" class=\"").append(class_name).append('"');
		return this;
	}

	public Table addStyle(String property, String value) {
		m_style.append(property).append(':').append(value).append(';');
		return this;
	}

	public Table border(int border) {
		m_attributes.append(" border=\"").append(border).append('"');
		return this;
	}

	public Table borderSpacing(int spacing) {
		return addStyle("border-spacing", spacing + "px");
	}

	private void open() throws IOException {
		if (!m_open)
			m_writer.write("<table" + m_attributes + (m_style.length() > 0 ? " style=\"" + m_style + "\"" : "") + ">");
		m_open = true;
	}

	private void cell(String tag, String attributes) throws IOException {
		// A cell written before any tr starts a row implicitly.
		if (!m_in_row)
			tr();
		closeCell();
		m_writer.write("<" + tag + attributes + ">");
		m_in_cell = true;
	}

	private void closeCell() throws IOException {
		if (m_in_cell)
			m_writer.write("</td>");
		m_in_cell = false;
	}

	public Table tr() throws IOException {
		// The writer's pending attributes go on this row's tag.
		String attributes = m_writer.attributes();
		open();
		closeCell();
		if (m_in_row)
			m_writer.write("</tr>");
		m_writer.write("<tr" + attributes + ">");
		m_in_row = true;
		return this;
	}

	public Table th(String text) throws IOException {
		cell("th", m_writer.attributes());
		m_writer.write(HTMLWriter.encode(text)).write("</th>");
		m_in_cell = false;
		return this;
	}

	public Table td() throws IOException {
		String attributes = m_writer.attributes();
		open();
		cell("td", attributes);
		return this;
	}

	public Table td(String text) throws IOException {
		td();
		m_writer.write(HTMLWriter.encode(text));
		return this;
	}

	public Table td(Td td) throws IOException {
		open();
		cell("td", td.attributes());
		return this;
	}

	public void close() throws IOException {
		open();
		closeCell();
		// A table with no rows still writes an empty table.
		m_writer.write(m_in_row ? "</tr></table>" : "</table>");
	}
}
