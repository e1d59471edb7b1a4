/*
 * Writes an inline posted form whose fields sit in form-group divs. At most one group is open at a
 * time: label, formGroup, writeSubmit and close each end the open group first. close writes the
 * closing form tag only if open was called.
 */
package web;

import java.io.IOException;

public class InlineForm {
	private String m_action;
	private HTMLWriter m_writer;
	private boolean m_open, m_in_group;

	public InlineForm(String action, HTMLWriter writer) {
		m_action = action;
		m_writer = writer;
	}

	public InlineForm open() throws IOException {
		// Submission goes through the page's form_post function, and its return value decides
		// whether the browser also posts normally.
		m_writer.write("<form class=\"form-inline\" method=\"post\" action=\"" + m_action + "\" onsubmit=\"return form_post(this)\">");
		m_open = true;
		return this;
	}

	public InlineForm label(String text) throws IOException {
		closeGroup();
		m_writer.write("<label>" + HTMLWriter.encode(text) + "</label> ");
		return this;
	}

	public InlineForm formGroup() throws IOException {
		closeGroup();
		m_writer.write("<div class=\"form-group\">");
		m_in_group = true;
		return this;
	}

	private void closeGroup() throws IOException {
		if (m_in_group)
			m_writer.write("</div> ");
		m_in_group = false;
	}

	public void writeSubmit(String text) throws IOException {
		closeGroup();
		m_writer.write("<input type=\"submit\" class=\"btn btn-default\" value=\"" + HTMLWriter.encode(text) + "\" />");
	}

	public void close() throws IOException {
		closeGroup();
		if (m_open)
			m_writer.write("</form>");
	}
}
