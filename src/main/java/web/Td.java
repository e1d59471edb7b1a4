/*
 * Collects inline styles for a table cell; attributes always writes a style attribute, which is
 * empty if no style was added.
 */
package web;

public class Td {
	private StringBuilder m_style = new StringBuilder();

	public Td(HTMLWriter writer) {
	}

	public Td addStyle(String property, String value) {
		m_style.append(property).append(':').append(value).append(';');
		return this;
	}

	String attributes() {
		return " style=\"" + m_style + "\"";
	}
}
