/*
 * Draws the site navigation bar: a home link, the site's allowed pages, and the editable
 * menu_items tabs, with the current page marked active, followed by the user's dropdown. init
 * seeds menu_items with default tabs only when the table is missing. newViewDef lets
 * administrators edit the tabs, ordered by position and then name.
 */
package sitemenu;

import db.DBConnection;
import db.Module;
import db.Page;
import db.Person;
import db.Request;
import db.RoleAccessPolicy;
import db.Site;
import db.ViewDef;

import java.io.IOException;
import java.util.List;

import web.NavBar;

public class SiteMenu extends Module {
	private String m_home_page;

	public SiteMenu setHomePage(String home_page) {
		m_home_page = home_page;
		return this;
	}

	@Override
	public void init(Site site, DBConnection db) {
		// Seeding only when the table is missing keeps administrators' edits and deletions across
		// restarts.
		if (!db.tableExists("menu_items")) {
			db.createTable("menu_items", "name VARCHAR,url VARCHAR,position INTEGER");
			db.execute("INSERT INTO menu_items(name,url,position) VALUES('Calendar','/Main%20Calendar',1),('Documents','/documents.jsp',2)," +
				"('Mail Lists','/MailLists',3),('Help','/Help',4)");
		}
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (!name.equals("menu_items"))
			return null;
		return new ViewDef(name)
			.setAccessPolicy(new RoleAccessPolicy("administrator", true, true, true, false))
			.setRecordName("Tab")
			.setDefaultOrderBy("position,name")
			.setColumnNamesForm(new String[] { "name", "url", "position" })
			.setColumnNamesTable(new String[] { "name", "url", "position" });
	}

	private void item(NavBar nav_bar, String name, String url, String current_page, Request request) throws IOException {
		// The active class is set just before nav_bar.a, so it goes on that one link.
		if (name.equals(current_page))
			request.writer.setAttribute("class", "active");
		nav_bar.a(name, url);
	}

	public void write(String current_page, Request request) throws IOException {
		// The session keeps the page name as given, before it is mapped to a tab name below.
		request.setSessionAttribute("current page", current_page);
		List<String[]> rows = request.db.readRows("SELECT name,url FROM menu_items ORDER BY position,name");
		// A current page that matches a tab's path becomes that tab's name. For example, "Main
		// Calendar" matches /Main%20Calendar and becomes Calendar; only %20 is decoded.
		for (String[] row : rows)
			if (row[1].replace("%20", " ").equals("/" + current_page))
				current_page = row[0];
		NavBar nav_bar = new NavBar(request.writer).open();
		if (m_home_page != null)
			item(nav_bar, "Home", request.getContext() + "/" + m_home_page, current_page, request);
		for (Page page : request.site.getPages())
			if (page.isAllowed(request))
				item(nav_bar, page.getName(), page.getURL(request), current_page, request);
		// URLs containing a colon, such as http addresses, are used as they are; others are
		// prefixed with the context path.
		for (String[] row : rows)
			item(nav_bar, row[0], row[1].contains(":") ? row[1] : request.getContext() + row[1], current_page, request);
		Person user = request.getUser();
		// A signed-in user on a page that is not a site page, not Home, not empty and not a tab
		// gets an extra active tab pointing at #, so the bar still shows where they are.
		if (user != null && current_page != null && request.site.getPage(current_page) == null && !current_page.equals("Home") && !current_page.isEmpty() &&
			!request.db.rowExists("menu_items", "name='" + DBConnection.escape(current_page) + "'"))
			item(nav_bar, current_page, "#", current_page, request);
		if (user != null) {
			nav_bar.dropdownOpen(request.site.lookupName(Integer.toString(user.getId()), request.db));
			request.site.writeUserDropdownItems(nav_bar, request);
			nav_bar.dropdownClose();
		}
		nav_bar.close();
	}
}
