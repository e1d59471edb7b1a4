/*
 * Opens a tag after recording the stack depth, so close shuts it and anything opened inside it.
 */
package web;

import java.io.IOException;

public class Tag {
	private HTMLWriter m_writer;
	private int m_mark;

	public Tag(HTMLWriter writer, String tag) throws IOException {
		m_writer = writer;
		m_mark = writer.mark();
		writer.tagOpen(tag);
	}

	public void close() throws IOException {
		m_writer.tagsCloseTo(m_mark);
	}
}
