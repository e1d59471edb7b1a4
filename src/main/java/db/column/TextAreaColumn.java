/*
 * A text column edited in a textarea. Plain text is HTML-encoded and its newlines become line
 * breaks for display, while rich text is shown as stored. The input can carry a rich_text class
 * and id, or an oninput handler that grows the box to fit its content.
 */
package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

import web.HTMLWriter;

public class TextAreaColumn extends Column {
	private boolean m_is_rich_text, m_is_expanding;

	public TextAreaColumn(String name) {
		super(name);
	}

	public TextAreaColumn setIsRichText(boolean is_rich_text) {
		m_is_rich_text = is_rich_text;
		return this;
	}

	public TextAreaColumn setIsExpanding(boolean is_expanding) {
		m_is_expanding = is_expanding;
		return this;
	}

	@Override
	public String getValueHTML(View view, Request request) {
		String value = view.data().getString(m_name);
		// Rich text and null values pass through unchanged. Encoding runs before the newline
		// replacement, so the inserted <br /> tags are not themselves escaped.
		return m_is_rich_text || value == null ? value : HTMLWriter.encode(value).replace("\n", "<br />");
	}

	@Override
	public void writeInput(View view, Form form, View.Mode mode, String value, Request request) throws IOException {
		// Attributes are set before textAreaOpen so that they go on the textarea tag. An expanding
		// box starts at 3 rows instead of 8.
		if (m_is_expanding)
			request.writer.setAttribute("oninput", "this.style.height='auto';this.style.height=this.scrollHeight+'px'");
		if (m_is_rich_text)
			request.writer.setAttribute("class", "rich_text").setAttribute("id", m_name);
		request.writer.textAreaOpen(m_name, m_is_expanding ? "3" : "8", "60");
		request.writer.write(HTMLWriter.encode(value)).tagClose();
	}
}
