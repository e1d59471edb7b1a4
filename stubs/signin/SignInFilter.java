/*
 * Stand-in for the servlet container's sign-in realm: HTTP Basic credentials checked against people
 * (md5 password), roles from user_roles; no credentials pass on without a user, wrong ones get 401.
 */
package signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {
	private FilterConfig m_config;

	private String setting(String name) {
		return System.getProperty(name, m_config.getServletContext().getInitParameter(name));
	}

	@Override
	public void init(FilterConfig config) {
		m_config = config;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String authorization = ((HttpServletRequest)request).getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			chain.doFilter(request, response);
			return;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		Set<String> roles = new HashSet<String>();
		String url = "jdbc:postgresql://" + setting("db.host") + ":" + setting("db.port") + "/" + setting("db.database");
		try (Connection connection = DriverManager.getConnection(url, setting("db.user"), setting("db.password"))) {
			PreparedStatement ps = connection.prepareStatement(
				"SELECT role FROM people LEFT JOIN user_roles ON user_roles.people_id=people.id WHERE people.user_name=? AND password=md5(?)");
			ps.setString(1, credentials[0]);
			ps.setString(2, credentials.length > 1 ? credentials[1] : "");
			ResultSet rs = ps.executeQuery();
			boolean found = false;
			while (rs.next()) {
				found = true;
				roles.add(rs.getString(1));
			}
			if (!found) {
				((HttpServletResponse)response).setHeader("WWW-Authenticate", "Basic realm=\"site\"");
				((HttpServletResponse)response).sendError(401);
				return;
			}
		} catch (SQLException e) {
			throw new ServletException(e);
		}
		// The wrapper changes only getRemoteUser and isUserInRole, so getUserPrincipal and
		// getAuthType still come from the wrapped request, unlike container sign-in, where they
		// give the signed-in user's principal and BASIC.
		chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest)request) {
			public String getRemoteUser() {
				return credentials[0];
			}

			public boolean isUserInRole(String role) {
				return roles.contains(role);
			}
		}, response);
	}
}
