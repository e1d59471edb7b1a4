/*
 * Wraps one servlet request together with the database connection, the site and an HTML writer
 * onto the response, and gives access to parameters, path segments, session attributes, the
 * logged-in user and roles. The constructor splits the path after the context into decoded
 * segments. Unless nowriter=true is passed, it also sets an HTML content type and builds the
 * writer. close appends the closing tags just once.
 */
package db;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import web.HTMLWriter;

public class Request {
	public DBConnection db;
	public Site site;
	public HTMLWriter writer;
	public HttpServletResponse response;
	private HttpServletRequest m_request;
	private String[] m_path;
	private boolean m_closed;

	public Request(HttpServletRequest request, HttpServletResponse response, Site site, DBConnection db) throws IOException {
		m_request = request;
		this.response = response;
		this.site = site;
		this.db = db;
		// Empty segments from leading, trailing or doubled slashes are dropped; e.g.
		// /app/Views/people/ with context /app gives Views and people.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		ArrayList<String> segments = new ArrayList<String>();
		// Plus signs are escaped to %2B before decoding, so they stay literal plus signs rather
		// than turning into spaces.
		for (String segment : path.split("/"))
			if (segment.length() > 0)
				segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
		m_path = segments.toArray(new String[segments.size()]);
		// With nowriter=true the writer stays null and no content type is set.
		if (!"true".equals(request.getParameter("nowriter"))) {
			response.setContentType("text/html;charset=UTF-8");
			// Each call goes through response.getWriter, and close does nothing, so this wrapper
			// never closes the response stream.
			writer = new HTMLWriter(new Writer() {
				public void write(char[] buffer, int offset, int length) throws IOException {
					response.getWriter().write(buffer, offset, length);
				}

				public void flush() throws IOException {
					response.getWriter().flush();
				}

				public void close() {
				}
			});
		}
	}

	public void abort(Throwable e) {
		throw new RuntimeException(e);
	}

	/**
	 * Only the first close appends the closing tags; a request without a writer just marks itself
	 * closed.
	 */
	public void close() throws IOException {
		if (writer != null && !m_closed)
			writer.write("</body></html>");
		m_closed = true;
	}

	public String getBaseFilePath() {
		return site.getBaseDirectory();
	}

	public String getContext() {
		return m_request.getContextPath();
	}

	public HttpServletRequest getHttpRequest() {
		return m_request;
	}

	/**
	 * A missing or non-numeric parameter gives the default, since parseInt throws
	 * NumberFormatException for null as well.
	 */
	public int getInt(String name, int default_value) {
		try {
			return Integer.parseInt(getParameter(name));
		} catch (NumberFormatException e) {
			return default_value;
		}
	}

	public String getParameter(String name) {
		return m_request.getParameter(name);
	}

	public List<String> getParameterNames() {
		return Collections.list(m_request.getParameterNames());
	}

	public String[] getParameterValues(String name) {
		return m_request.getParameterValues(name);
	}

	public Part getPart(String name) throws IOException {
		try {
			// Parts are read only for multipart requests; any other content type gives null.
			return m_request.getContentType() != null && m_request.getContentType().startsWith("multipart/") ? m_request.getPart(name) : null;
		} catch (ServletException e) {
			throw new IOException(e);
		}
	}

	public String getPathSegment(int index) {
		// An index past the last segment gives null.
		return index < m_path.length ? m_path[index] : null;
	}

	public String getRemoteUser() {
		return m_request.getRemoteUser();
	}

	/**
	 * The Person is cached in the session. It is rebuilt through site.newUser when absent or when
	 * the remote user name differs from the cached one. With no authenticated user the result is
	 * null and the session is not touched.
	 */
	public Person getUser() {
		String user_name = m_request.getRemoteUser();
		if (user_name == null)
			return null;
		Person user = (Person)getSessionAttribute("user");
		if (user == null || !user_name.equals(user.m_user_name)) {
			user = site.newUser(this);
			setSessionAttribute("user", user);
		}
		return user;
	}

	public Object getSessionAttribute(String name) {
		// getSession(false) avoids creating a session just to read from it.
		HttpSession session = m_request.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		// getSession() creates a session when none exists yet.
		m_request.getSession().setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		HttpSession session = m_request.getSession(false);
		if (session != null)
			session.removeAttribute(name);
	}

	public void removeSessionAttributes(String prefix) {
		HttpSession session = m_request.getSession(false);
		if (session != null)
			for (String name : Collections.list(session.getAttributeNames()))
				if (name.startsWith(prefix))
					session.removeAttribute(name);
	}

	public boolean userHasRole(String role) {
		// Administrators pass every role check.
		return m_request.isUserInRole(role) || m_request.isUserInRole("administrator");
	}
}
