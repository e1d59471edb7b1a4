/*
 * Writes a tabs container whose panels are divs labelled by data-label. Each panel call closes the
 * previous panel, and close ends the last panel and the container. Attributes pending on the
 * writer go on the container.
 */
package web;

import java.io.IOException;

public class Tabs {
	private HTMLWriter m_writer;
	private String m_id;
	private boolean m_in_panel;

	public Tabs(String id, HTMLWriter writer) {
		m_id = id;
		m_writer = writer;
	}

	public Tabs open() throws IOException {
		m_writer.write("<div class=\"tabs\" id=\"" + HTMLWriter.encode(m_id) + "\"" + m_writer.attributes() + ">");
		return this;
	}

	public void panel(String label) throws IOException {
		if (m_in_panel)
			m_writer.write("</div>");
		m_writer.write("<div class=\"tab_panel\" data-label=\"" + HTMLWriter.encode(label) + "\">");
		m_in_panel = true;
	}

	public void close() throws IOException {
		m_writer.write(m_in_panel ? "</div></div>" : "</div>");
		m_in_panel = false;
	}
}
