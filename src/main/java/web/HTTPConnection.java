/*
 * Fetches a URL's whole response body as a UTF-8 string, encoding only the spaces in the address
 * and closing the stream afterward.
 */
package web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HTTPConnection {
	private String m_url;

	public HTTPConnection(String url) {
		m_url = url;
	}

	public String getString() throws IOException {
		try (InputStream in = new URL(m_url.replace(" ", "%20")).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
