/*
 * Holds the display text of a select option.
 */
package web;

public class SelectOption {
	private String m_text;

	public SelectOption(String text, String value) {
		m_text = text;
	}

	public String getText() {
		return m_text;
	}
}
