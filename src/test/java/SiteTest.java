/*
 * Base class for every site test. It wipes the public schema of a PostgreSQL test database, then
 * runs the webapp from src/main/webapp in an embedded Jetty server on a free port. Its helpers run
 * SQL over direct JDBC connections and send HTTP requests as a named user with basic auth. Each
 * user name keeps its own HttpClient and cookie store, so a user's session carries between
 * requests until restart clears the clients. Every request stores its status code in s_status,
 * which the next request overwrites.
 */
import db.Site;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

public abstract class SiteTest {
	static Server s_server;
	static WebAppContext s_webapp;
	/**
	 * One client per user name, with null as the key for unauthenticated requests, which HashMap
	 * allows.
	 */
	static Map<String,HttpClient> s_clients = new HashMap<String,HttpClient>();
	static int s_status;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the webapp starts; the JDBC helpers below connect to the same database name
		// through a fixed URL.
		System.setProperty("db.database", "mosaic_test");
		// The drop and recreate leave the database with no tables, so the webapp's own start-up
		// must build the schema.
		sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		s_clients.clear();
		// Port 0 lets the server pick a free port, which send reads back from the first connector.
		s_server = new Server(0);
		// Adds annotation scanning before the jetty-web step, so servlets declared by annotations
		// are registered.
		Configuration.ClassList.setServerDefault(s_server)
			.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		s_webapp = new WebAppContext("src/main/webapp", "/");
		// With parent loader priority, the webapp loads classes from the test classpath, so the
		// cast to Site in site() works on the same class.
		s_webapp.setParentLoaderPriority(true);
		s_server.setHandler(s_webapp);
		s_server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_server.stop();
	}

	static void restart() throws Exception {
		s_webapp.stop();
		s_webapp.start();
		// Sessions end when the webapp stops, so the old clients and their cookies are dropped.
		s_clients.clear();
	}

	static Site site() {
		// Reads the Site the webapp stored under the servlet context attribute site; null if
		// start-up stored none.
		return (Site)s_webapp.getServletContext().getAttribute("site");
	}

	static Connection connection() throws Exception {
		// Each helper call opens a fresh connection in autocommit mode, so its changes are visible
		// to the webapp at once.
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/mosaic_test", "mosaic", "mosaic");
	}

	static void sql(String sql) throws Exception {
		try (Connection c = connection(); Statement s = c.createStatement()) {
			// execute accepts several statements separated by semicolons in one string, which many
			// tests rely on.
			s.execute(sql);
		}
	}

	static String lookup(String sql) throws Exception {
		try (Connection c = connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// Returns the first column of the first row as text, or null when there is no row or
			// the value is SQL NULL.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String send(String user, String password, String path, HttpRequest.BodyPublisher body, String content_type) throws Exception {
		HttpClient client = s_clients.computeIfAbsent(user, u -> HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
		HttpRequest.Builder builder = HttpRequest.newBuilder(
			URI.create("http://localhost:" + ((ServerConnector)s_server.getConnectors()[0]).getLocalPort() + path.replace(" ", "%20")));
		if (user != null)
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (body != null)
			builder.header("Content-Type", content_type).header("X-Requested-With", "XMLHttpRequest").POST(body);
		HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		s_status = response.statusCode();
		return response.body();
	}

	static String get(String user, String path) throws Exception {
		// Uses the user name as the password, matching how the test accounts are created.
		return send(user, user, path, null, null);
	}

	static String post(String user, String path, String... names_values) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments come in name, value pairs; URLEncoder turns a space into +.
		for (int i = 0; i < names_values.length; i += 2)
			body.append(i > 0 ? "&" : "")
				.append(URLEncoder.encode(names_values[i], StandardCharsets.UTF_8))
				.append('=')
				.append(URLEncoder.encode(names_values[i + 1], StandardCharsets.UTF_8));
		return send(user, user, path, HttpRequest.BodyPublishers.ofString(body.toString()), "application/x-www-form-urlencoded");
	}

	static String insert(String user, String view, String... names_values) throws Exception {
		String[] all = new String[names_values.length + 4];
		// Example: insert(user, "notes", "title", "Wifi") posts
		// db_cmd=insert&db_view_def=notes&title=Wifi to /db.
		System.arraycopy(new String[] { "db_cmd", "insert", "db_view_def", view }, 0, all, 0, 4);
		System.arraycopy(names_values, 0, all, 4, names_values.length);
		return post(user, "/db", all);
	}

	static String upload(String user, String path, String file_field, String filename, byte[] data, String... names_values) throws Exception {
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Writes each plain field as its own part, then the file part, then the closing boundary
		// marked with a trailing --.
		for (int i = 0; i < names_values.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names_values[i] + "\"\r\n\r\n" + names_values[i + 1] + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file_field + "\"; filename=\"" + filename +
			"\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(user, user, path, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()), "multipart/form-data; boundary=" + boundary);
	}

	static String addPerson(String first, String last) throws Exception {
		// Runs the admin task with the first name, last name and a lowercase email, then finds the
		// new id through the user name first+last; the result is null if no person was created.
		post("admin", "/Admin", "task", "MOSAIC.addPerson", "p0", first, "p1", last, "p2", first.toLowerCase() + "@site.example");
		return lookup("SELECT id FROM people WHERE user_name='" + first + last + "'");
	}
}
