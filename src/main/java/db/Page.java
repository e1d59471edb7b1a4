/*
 * Named page with an optional fixed URL and an optional required role; its base write outputs
 * nothing.
 */
package db;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Page {
	protected String m_name, m_url, m_role;

	public Page(String name) {
		m_name = name;
	}

	public Page(String name, String url) {
		m_name = name;
		m_url = url;
	}

	public Page(String name, Module module, Site site) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Without a fixed URL the path is the URL-encoded name with '+' turned into %20, so 'My Page'
	 * gives /My%20Page.
	 */
	public String getURL(Request request) {
		return request.getContext() + (m_url != null ? m_url : "/" + URLEncoder.encode(m_name, StandardCharsets.UTF_8).replace("+", "%20"));
	}

	/**
	 * A null role lets every user in.
	 */
	public boolean isAllowed(Request request) {
		return m_role == null || request.userHasRole(m_role);
	}

	public Page setRole(String role) {
		m_role = role;
		return this;
	}

	public void write(Request request) throws IOException {
	}
}
