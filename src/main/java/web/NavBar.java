/*
 * Writes a navigation bar list with link items, dividers and dropdown menus. Link items open their
 * li through the writer's tag stack, so attributes pending on the writer land on the li. Each
 * dropdownOpen must be matched by dropdownClose before close.
 */
package web;

import java.io.IOException;

public class NavBar {
	private HTMLWriter m_writer;

	public NavBar(HTMLWriter writer) {
		m_writer = writer;
	}

	public NavBar open() throws IOException {
		m_writer.write("<nav class=\"navbar\"><ul class=\"nav navbar-nav\">");
		return this;
	}

	public void close() throws IOException {
		m_writer.write("</ul></nav>");
	}

	public void a(String text, String href) throws IOException {
		m_writer.tagOpen("li");
		m_writer.a(text, href).tagClose();
	}

	public void aOnClick(String text, String on_click) throws IOException {
		m_writer.tagOpen("li");
		m_writer.aOnClick(text, on_click).tagClose();
	}

	public void divider() throws IOException {
		m_writer.write("<li class=\"divider\"></li>");
	}

	public void dropdownOpen(String text) throws IOException {
		// Clicking the toggle adds or removes the open class on its li and cancels navigation.
		m_writer.write("<li class=\"dropdown\"><a href=\"#\" onclick=\"this.parentNode.classList.toggle('open');return false;\">" +
			HTMLWriter.encode(text) + " &#9662;</a><ul class=\"dropdown-menu\">");
	}

	public void dropdownClose() throws IOException {
		m_writer.write("</ul></li>");
	}
}
