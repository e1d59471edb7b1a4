/*
 * Servlet entry point that builds the Site from the class named in the site init parameter,
 * connects and initializes it, and schedules its nightly jobs. Each request is routed by its first
 * path segment. The root redirects to the default page, and unauthenticated access to secured
 * content gets a Basic challenge. Static files go to the container's default servlet. Dynamic
 * paths get a Request with their own database connection, closed when the request ends.
 */
package db;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SiteServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private Site m_site;
	private Timer m_timer = new Timer(true);

	private String setting(String name) {
		// A system property wins over a context init parameter of the same name.
		return System.getProperty(name, getServletContext().getInitParameter(name));
	}

	@Override
	public void init() throws ServletException {
		try {
			// The trailing slash of the real path is removed.
			String base_directory = getServletContext().getRealPath("/").replaceAll("/$", "");
			// The named site class must have a public constructor taking the base directory and
			// the database name.
			m_site = (Site)Class.forName(getInitParameter("site"))
				.getConstructor(String.class, String.class)
				.newInstance(base_directory, setting("db.database"));
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		m_site.connect(setting("db.host"), setting("db.port"), setting("db.user"), setting("db.password"));
		DBConnection db = new DBConnection(m_site);
		try {
			m_site.init(db);
		} finally {
			db.close();
		}
		getServletContext().setAttribute("site", m_site);
		// The first run is tomorrow at 01:00 local time, then every 24 hours (86,400,000 ms);
		// seconds are left as they are.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 1);
		next.set(Calendar.HOUR_OF_DAY, 1);
		next.set(Calendar.MINUTE, 0);
		m_timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					// Runtime exceptions are logged so a failed run does not end the timer thread.
					m_site.nightly();
				} catch (RuntimeException e) {
					log("nightly", e);
				}
			}
		}, next.getTime(), 24 * 60 * 60 * 1000L);
	}

	@Override
	public void destroy() {
		// Cancelling the daemon timer stops nightly runs after shutdown.
		m_timer.cancel();
	}

	@Override
	protected void service(HttpServletRequest http_request, HttpServletResponse response) throws ServletException, IOException {
		String path = http_request.getRequestURI().substring(http_request.getContextPath().length());
		if (path.equals("/") || path.length() == 0) {
			response.sendRedirect(http_request.getContextPath() + "/" + m_site.getDefaultPage());
			return;
		}
		String first = path.substring(1).split("/")[0];
		Module module = m_site.getModule(URLDecoder.decode(first, "UTF-8"));
		// Paths under Views or db, or naming a module or page, are handled here; anything else is
		// static unless it ends in .jsp.
		boolean dynamic = first.equals("Views") || first.equals("db") || module != null || m_site.getPage(URLDecoder.decode(first, "UTF-8")) != null;
		// Unauthenticated users get a 401 Basic challenge unless the path names an unsecured
		// module or ends in .js or .css.
		if (http_request.getRemoteUser() == null && (module == null || module.isSecured()) && !path.endsWith(".js") && !path.endsWith(".css")) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + m_site.getDisplayName() + "\"");
			response.sendError(401);
			return;
		}
		if (!dynamic && !path.endsWith(".jsp")) {
			getServletContext().getNamedDispatcher("default").forward(http_request, response);
			return;
		}
		DBConnection db = new DBConnection(m_site);
		try {
			Request request = new Request(http_request, response, m_site, db);
			if (path.endsWith(".jsp")) {
				http_request.setAttribute("request", request);
				getServletContext().getNamedDispatcher("jsp").forward(http_request, response);
			} else if (first.equals("Views")) {
				View view = m_site.newView(request.getPathSegment(1), request);
				view.readParameters();
				// Views/<name>/value returns one column of the row whose id is db_key_value, as
				// raw text.
				if ("value".equals(request.getPathSegment(2))) {
					view.selectByID(request.getInt("db_key_value", 0));
					request.writer.write(view.data().getString(request.getParameter("column")));
				} else if (view.isPrinterFriendly()) {
					m_site.newHead(request).close();
					view.write();
					request.close();
				} else
					view.writeComponent();
			} else if (first.equals("db")) {
				try {
					Commands.handle(request);
				} catch (RuntimeException | IOException e) {
					response.setStatus(400);
					if (e instanceof Commands.Refused || e instanceof IOException)
						request.writer.write(e.getMessage());
					else
						request.writer.write(e.getCause() != null ? e.getCause().getMessage() : e.toString());
					return;
				}
				// Plain form posts go back to the referring page, while requests sending
				// X-Requested-With get no redirect.
				if (http_request.getHeader("X-Requested-With") == null && http_request.getHeader("Referer") != null)
					response.sendRedirect(http_request.getHeader("Referer"));
			} else if (module == null || !module.handleRequest(request)) {
				Page page = m_site.getPage(request.getPathSegment(0));
				if (page == null)
					response.sendError(404);
				else if (!page.isAllowed(request))
					response.sendError(403);
				else
					page.write(request);
			}
		} finally {
			// The connection is closed in every case, including the early return after a command
			// error.
			db.close();
		}
	}
}
