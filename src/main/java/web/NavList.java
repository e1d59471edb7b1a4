/*
 * Writes a stacked pill navigation list that opens lazily. m_mark is -1 while no list is open. The
 * first call to any writing method opens the ul with the collected style and records the tag-stack
 * depth. close pops back to that depth and resets, so the list can be reused.
 */
package web;

import java.io.IOException;

public class NavList {
	private HTMLWriter m_writer;
	private StringBuilder m_style = new StringBuilder();
	private String m_li_style = "";
	private int m_mark = -1;

	public NavList(HTMLWriter writer) {
		m_writer = writer;
	}

	public NavList addStyle(String property, String value) {
		m_style.append(property).append(':').append(value).append(';');
		return this;
	}

	public NavList setVerticalPadding(int padding) {
		// Applied to each li opened by liOpen; for example, 4 gives
		// padding-top:4px;padding-bottom:4px.
		m_li_style = "padding-top:" + padding + "px;padding-bottom:" + padding + "px";
		return this;
	}

	public NavList open() throws IOException {
		if (m_mark == -1) {
			m_mark = m_writer.mark();
			m_writer.setAttribute("class", "nav nav-pills nav-stacked");
			if (m_style.length() > 0)
				m_writer.setAttribute("style", m_style.toString());
			m_writer.tagOpen("ul");
		}
		return this;
	}

	public void close() throws IOException {
		// Opening first means that closing an unused list still writes an empty ul. tagsCloseTo
		// also closes any li left open by liOpen.
		open();
		m_writer.tagsCloseTo(m_mark);
		m_mark = -1;
	}

	public Tag liOpen(String title) throws IOException {
		open();
		if (m_li_style.length() > 0)
			m_writer.setAttribute("style", m_li_style);
		// The returned Tag closes this li; item, a and aOnClick ignore it and pop the li with
		// tagClose.
		return new Tag(m_writer, "li");
	}

	public void heading(String text) throws IOException {
		open();
		m_writer.setAttribute("class", "nav-header");
		m_writer.tag("li", HTMLWriter.encode(text));
	}

	public void item(String text) throws IOException {
		liOpen(text);
		m_writer.write(HTMLWriter.encode(text)).tagClose();
	}

	public void a(String text, String href) throws IOException {
		liOpen(text);
		m_writer.a(text, href).tagClose();
	}

	public void aOnClick(String text, String on_click) throws IOException {
		liOpen(text);
		m_writer.aOnClick(text, on_click).tagClose();
	}
}
