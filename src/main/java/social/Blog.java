package social;

import db.DBConnection;
import db.RecordOwnerAccessPolicy;
import db.Site;
import db.ViewDef;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

public class Blog extends NewsProvider {
	public Blog() {
		super("blog", "posted a blog entry");
	}

	@Override
	public void init(Site site, DBConnection db) {
		createTable("title VARCHAR,text VARCHAR,_owner_ INTEGER", db);
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (!name.equals(m_provider_name))
			return null;
		return addHooks(new ViewDef(name)
			.setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, true))
			.setRecordName("Entry")
			.setDefaultOrderBy("id DESC")
			.setColumnNamesForm(new String[] { "title", "text", "_owner_" })
			.setColumnNamesTable(new String[] { "title", "_owner_" })
			.setColumn(new TextAreaColumn("text").setIsRichText(true))
			.setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsReadOnly(true).setDisplayName("posted by")));
	}
}
