/*
 * Central registry for the web application: it holds modules, pages, user dropdown items, cached
 * view definitions, settings and database connection parameters. SiteServlet creates it, then
 * calls connect and init. View definitions are built on demand by asking each module in turn, with
 * an administrator-only fallback. Nightly jobs and page headers also go through here.
 */
package db;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sitemenu.SiteMenu;
import web.HTMLWriter;
import web.Head;
import web.NavBar;

public class Site {
	protected String m_base_directory;
	protected String m_default_theme;
	protected Filter m_people_filter;
	protected List<Page> m_pages = new CopyOnWriteArrayList<Page>();
	private List<Page> m_user_dropdown_items = new CopyOnWriteArrayList<Page>();
	private List<Module> m_modules = new CopyOnWriteArrayList<Module>();
	Map<String,ViewDef> m_view_defs = new ConcurrentHashMap<String,ViewDef>();
	private String m_database, m_default_role;
	private Settings m_settings;
	String m_db_url, m_db_user, m_db_password;

	public Site(String base_directory, String database, String default_role) {
		m_base_directory = base_directory;
		m_database = database;
		m_default_role = default_role;
	}

	void connect(String host, String port, String user, String password) {
		// stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so
		// the server infers their types.
		m_db_url = "jdbc:postgresql://" + host + ":" + port + "/" + m_database + "?stringtype=unspecified";
		m_db_user = user;
		m_db_password = password;
		DBConnection db = new DBConnection(this);
		// Settings are loaded here on a short-lived connection, so getSettings gives null until
		// connect has run.
		m_settings = new Settings(db);
		db.close();
	}

	public void addModule(Module module, DBConnection db) {
		// A module with the same name replaces the earlier one, and the site is set before load
		// and init so both can reach it.
		Module existing = getModule(module.getName());
		if (existing != null)
			m_modules.remove(existing);
		m_modules.add(module);
		module.m_site = this;
		module.load(db);
		module.init(this, db);
	}

	void removeModule(Module module) {
		m_modules.remove(module);
	}

	public Module getModule(String name) {
		for (Module module : m_modules)
			if (module.getName().equals(name))
				return module;
		return null;
	}

	public List<Module> getModules() {
		return m_modules;
	}

	public void addUserDropdownItem(Page page) {
		m_user_dropdown_items.add(page);
	}

	public Page getPage(String name) {
		// Main pages are searched before dropdown items, so a main page wins when names clash;
		// null when neither list has the name.
		for (List<Page> pages : Arrays.asList(m_pages, m_user_dropdown_items))
			for (Page page : pages)
				if (page.getName().equals(name))
					return page;
		return null;
	}

	public List<Page> getPages() {
		return m_pages;
	}

	public String getBaseDirectory() {
		return m_base_directory;
	}

	protected Class<?>[] getClasses() {
		return new Class<?>[0];
	}

	public String getDefaultPage() {
		return "home.jsp";
	}

	public String getDefaultRole() {
		return m_default_role;
	}

	public String getDisplayName() {
		return "Site";
	}

	public String getDomain() {
		String domain = m_settings.getString("mail list domain");
		return domain != null ? domain : "localhost";
	}

	public Filter getPeopleFilter() {
		return m_people_filter;
	}

	public Settings getSettings() {
		return m_settings;
	}

	/**
	 * Each definition is built once per name on first request and then reused; removeViewDef drops
	 * the entry so the next call builds it again.
	 */
	public ViewDef getViewDef(String name) {
		ViewDef view_def = m_view_defs.get(name);
		if (view_def == null) {
			view_def = newViewDef(name);
			m_view_defs.put(name, view_def);
		}
		return view_def;
	}

	public void removeViewDef(String name) {
		if (name != null)
			m_view_defs.remove(name);
	}

	public View newView(String name, Request request) {
		return getViewDef(name).newView(request);
	}

	public ViewDef newViewDef(String name) {
		// The first module returning a non-null definition wins, so module order decides; with no
		// match, a plain ViewDef open only to administrators is used.
		for (Module module : m_modules) {
			ViewDef view_def = module.newViewDef(name, this);
			if (view_def != null)
				return view_def;
		}
		return new ViewDef(name).setAccessPolicy(new RoleAccessPolicy("administrator", true, true, true, true));
	}

	public Object newState(Class<?> state_class, String name, Request request) throws InstantiationException, IllegalAccessException {
		try {
			// The class needs a no-argument constructor; any reflection failure is rethrown as
			// InstantiationException carrying the original message.
			return state_class.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InstantiationException(e.toString());
		}
	}

	public Person newUser(Request request) {
		return new Person(request);
	}

	public String lookupName(String people_id, DBConnection db) {
		// people_id must be numeric, or parseInt throws NumberFormatException; concat_ws skips
		// null name parts.
		return db.lookup("SELECT concat_ws(' ',first,last) FROM people WHERE id=?", Integer.parseInt(people_id));
	}

	public void init(DBConnection db) {
		// Registers the administrator role and an administrator-only Admin entry in the user
		// dropdown.
		Roles.addRole("administrator", db);
		addUserDropdownItem(new Admin().setRole("administrator"));
	}

	public void nightly() {
		DBConnection db = new DBConnection(this);
		// Modules run their nightly jobs in order on one shared connection, which is closed even
		// when a module throws; a throw skips the modules after it.
		try {
			for (Module module : m_modules)
				module.nightly(this, db);
		} finally {
			db.close();
		}
	}

	public Head newHead(Request request) throws IOException {
		return new Head(request.writer, getDisplayName(), request.getContext());
	}

	public void writePageOpen(String current_page, Request request) throws IOException {
		writePageOpen(current_page, newHead(request), request);
	}

	public void writePageOpen(String current_page, Head head, Request request) throws IOException {
		// The head is closed before the menu is written; a module named SiteMenu must be
		// registered.
		head.close();
		((SiteMenu)getModule("SiteMenu")).write(current_page, request);
	}

	public void writeUserDropdownItems(NavBar nav_bar, Request request) throws IOException {
		// A divider follows the allowed items only when at least one was written, and the account
		// link comes last.
		boolean any = false;
		for (Page page : m_user_dropdown_items)
			if (page.isAllowed(request)) {
				nav_bar.a(page.getName(), page.getURL(request));
				any = true;
			}
		if (any)
			nav_bar.divider();
		writeUserDropdownSettings(nav_bar, request);
	}

	protected void writeUserDropdownSettings(NavBar nav_bar, Request request) throws IOException {
		// The Account link opens the account view's edit form for the user's own people id in a
		// dialog.
		Person user = request.getUser();
		if (user != null)
			nav_bar.aOnClick("Account", "new Dialog({url:context+'/Views/account/component?db_mode=EDIT_FORM&db_key_value=" + user.getId() + "',title:'" +
				HTMLWriter.js("Account") + "'})");
	}
}
