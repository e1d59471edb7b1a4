/*
 * Writes the start of a page: the doctype, the title, the stylesheet and script under the given
 * context path, and a global context variable for scripts. After construction, style may add
 * inline CSS any number of times, and close ends the head and opens the body.
 */
package web;

import java.io.IOException;

public class Head {
	private HTMLWriter m_writer;

	public Head(HTMLWriter writer, String title, String context) throws IOException {
		m_writer = writer;
		writer.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").write(HTMLWriter.encode(title))
			.write("</title><link rel=\"stylesheet\" href=\"" + context + "/mosaic.css\"><script>var context='" + context + "';</script>" +
				"<script src=\"" + context + "/mosaic.js\"></script>");
	}

	public Head style(String css) throws IOException {
		m_writer.write("<style>").write(css).write("</style>");
		return this;
	}

	public void close() throws IOException {
		m_writer.write("</head><body>");
	}
}
