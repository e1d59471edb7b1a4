/*
 * Writes a posted HTML form laid out as a two-column table of labels and fields. Call open first,
 * then a rowOpen and rowClose pair around each field's markup, then close, which adds the save
 * button and ends the table and form. The setters must run before open to take effect.
 */
package web;

import java.io.IOException;

public class Form {
	private String m_id, m_action, m_head_text;
	private HTMLWriter m_writer;
	private boolean m_center, m_show_labels = true;

	public Form(String id, String action, HTMLWriter writer) {
		m_id = id;
		m_action = action;
		m_writer = writer;
	}

	public Form setCenter(boolean center) {
		m_center = center;
		return this;
	}

	public Form setHeadText(String head_text) {
		m_head_text = head_text;
		return this;
	}

	public Form setShowLabels(boolean show_labels) {
		m_show_labels = show_labels;
		return this;
	}

	public void open() throws IOException {
		m_writer.write("<form id=\"" + m_id + "\" method=\"post\" action=\"" + m_action + "\"><table class=\"form\"" +
			(m_center ? " align=\"center\"" : "") + ">");
		if (m_head_text != null)
			m_writer.write("<tr><th colspan=\"2\">" + HTMLWriter.encode(m_head_text) + "</th></tr>");
	}

	public void rowOpen(String label) throws IOException {
		// With labels hidden, each row has only the field cell.
		m_writer.write("<tr>" + (m_show_labels ? "<td>" + HTMLWriter.encode(label) + "</td>" : "") + "<td>");
	}

	public void rowClose() throws IOException {
		m_writer.write("</td></tr>");
	}

	public void close() throws IOException {
		m_writer.write("<tr><td colspan=\"2\" align=\"right\"><input type=\"submit\" class=\"btn btn-default\" value=\"save\" /></td></tr></table></form>");
	}
}
