/*
 * A news provider for posted pictures. init creates the pictures table, the pictures directory on
 * disk, and a tag table linked many-to-many to pictures. The view's PictureColumn shrinks each
 * upload whose larger side exceeds 1024 pixels and gives it a 150 pixel thumbnail. writeItem
 * renders a news item as that thumbnail linked to the full picture.
 */
package pictures;

import db.DBConnection;
import db.RecordOwnerAccessPolicy;
import db.Request;
import db.Site;
import db.ViewDef;
import db.column.LookupColumn;
import db.column.PictureColumn;

import java.io.File;
import java.io.IOException;

import social.NewsProvider;
import web.HTMLWriter;

public class Pictures extends NewsProvider {
	public Pictures() {
		super("pictures", "posted a picture");
	}

	@Override
	public void init(Site site, DBConnection db) {
		createTable("file VARCHAR,caption VARCHAR,_owner_ INTEGER", db);
		// mkdirs also creates missing parent directories and does nothing when the directory
		// already exists.
		new File(site.getBaseDirectory(), "pictures").mkdirs();
		db.createTable("pictures_tags", "tag VARCHAR");
		db.createManyToManyLinkTable("pictures", "pictures_tags");
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (name.equals("pictures tags"))
			return new ViewDef(name).setFrom("pictures_tags").setRecordName("Tag").setDefaultOrderBy("tag");
		if (!name.equals(m_provider_name))
			return null;
		// Pictures are listed newest first by descending id.
		ViewDef view_def = new ViewDef(name)
			.setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, true))
			.setRecordName("Picture")
			.setDefaultOrderBy("id DESC")
			.setColumnNamesForm(new String[] { "file", "caption", "_owner_" })
			.setColumnNamesTable(new String[] { "file", "caption" })
			.setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsReadOnly(true).setDisplayName("posted by"));
		// Added after construction, because PictureColumn needs the view_def it belongs to.
		view_def.setColumn(new PictureColumn("file", view_def, "pictures", 150, 1024).setIsRequired(true));
		return addHooks(view_def);
	}

	@Override
	public void writeItem(int item_id, Request request) throws IOException {
		// When the row or its file value is missing, nothing is written for the item.
		String file = request.db.lookupString("pictures", "file", "id=" + item_id);
		if (file != null)
			request.writer.write("<a href=\"" + request.getContext() + "/pictures/" + HTMLWriter.encode(file) + "\" target=\"_blank\"><img src=\"" +
				request.getContext() + "/pictures/thumbs/" + HTMLWriter.encode(file) + "\" /></a>");
	}
}
