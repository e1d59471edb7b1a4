/*
 * Stores blog-style entries in a table named after the provider and shows them through a view of
 * the same name. init creates that table, and newViewDef builds the view and passes it through
 * addHooks, so each new entry also adds a row to the news feed.
 */
package social;

import db.DBConnection;
import db.RecordOwnerAccessPolicy;
import db.Site;
import db.ViewDef;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

public class Blog extends NewsProvider {
	private String m_record_name;

	public Blog() {
		this("blog", "posted a blog entry", "Entry");
	}

	protected Blog(String name, String action_text, String record_name) {
		super(name, action_text);
		m_record_name = record_name;
	}

	@Override
	public void init(Site site, DBConnection db) {
		createTable("title VARCHAR,text VARCHAR,_owner_ INTEGER", db);
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		// Only the view named after this provider is built here; any other name gets null.
		if (!name.equals(m_provider_name))
			return null;
		return addHooks(new ViewDef(name)
			.setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, true))
			.setRecordName(m_record_name)
			.setDefaultOrderBy("id DESC")
			.setColumnNamesForm(new String[] { "title", "text", "_owner_" })
			.setColumnNamesTable(new String[] { "title", "_owner_" })
			.setColumn(new TextAreaColumn("text").setIsRichText(true))
			.setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsReadOnly(true).setDisplayName("posted by")));
	}
}
