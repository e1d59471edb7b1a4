/*
 * View definition for a minutes table, newest date first. The text is rich text and the attachment
 * is stored under a directory named after the table. The poster defaults to the current user and
 * is read-only, and the date has a short-date default and is required.
 */
package minutes;

import db.AccessPolicy;
import db.ViewDef;
import db.column.Column;
import db.column.FileColumn;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

public class MinutesViewDef extends ViewDef {
	public MinutesViewDef(String name, String table, AccessPolicy access_policy, String record_name) {
		super(name);
		setFrom(table);
		// A null policy leaves the ViewDef's own default in place.
		if (access_policy != null)
			setAccessPolicy(access_policy);
		setRecordName(record_name);
		setDefaultOrderBy("date DESC");
		setColumnNamesForm(new String[] { "date", "summary", "text", "filename", "_owner_" });
		setColumnNamesTable(new String[] { "date", "summary", "filename" });
		setColumn(new TextAreaColumn("text").setIsRichText(true));
		setColumn(new FileColumn("filename", this, table).setDisplayName("attachment"));
		setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsReadOnly(true).setDisplayName("posted by"));
		setColumn(new Column("date").setDefaultToShortDate().setIsRequired(true));
	}
}
