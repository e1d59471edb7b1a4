/*
 * Defines a surveys table and its view, in which the take and show_answers columns hold web
 * addresses that render as links opening in a new window.
 */
package surveys;

import db.DBConnection;
import db.Module;
import db.Request;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;

import web.HTMLWriter;

public class Surveys extends Module {
	@Override
	public void init(Site site, DBConnection db) {
		db.createTable("surveys", "title VARCHAR,description VARCHAR,take VARCHAR,show_answers VARCHAR");
	}

	/**
	 * Builds a column that shows its stored URL as a link with fixed text. A null or empty value
	 * shows nothing, and the form label gets a "(web address)" suffix.
	 */
	private static Column link(String name, String text) {
		return new Column(name) {
			@Override
			public String getValueHTML(View view, Request request) {
				String url = view.data().getString(m_name);
				return url == null || url.length() == 0 ? "" : "<a href=\"" + HTMLWriter.encode(url) + "\" target=\"_blank\">" + text + "</a>";
			}
		}.setDisplayName(text + " (web address)");
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (!name.equals("surveys"))
			return null;
		return new ViewDef(name)
			.setRecordName("Survey")
			.setDefaultOrderBy("id DESC")
			.setColumnNamesForm(new String[] { "title", "description", "take", "show_answers" })
			.setColumn(new Column("title").setIsRequired(true))
			.setColumn(link("take", "take survey"))
			.setColumn(link("show_answers", "show answers"));
	}
}
