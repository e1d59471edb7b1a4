/*
 * Defines views for families and for their contacts and notes. getTable gives the families table's
 * column set to callers that create or extend it. newViewDef builds the families editor for the
 * people role, and a shared contact-style view for contacts and notes, where notes become note
 * records read from a subquery.
 */
package mosaic;

import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.RoleAccessPolicy;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.LookupColumn;

import java.sql.Types;

public class Families extends Module {
	/**
	 * Static, so the table's shape is available without an instance. The active column defaults to
	 * true.
	 */
	public static JDBCTable getTable() {
		return new JDBCTable()
			.add(new JDBCColumn("name", Types.VARCHAR))
			.add(new JDBCColumn("contact", Types.INTEGER))
			.add(new JDBCColumn("active", Types.BOOLEAN).setDefaultValue(true))
			.add(new JDBCColumn("homes_id", Types.INTEGER))
			.add(new JDBCColumn("cm_account_active", Types.BOOLEAN))
			.add(new JDBCColumn("meal_work_exempt", Types.BOOLEAN));
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		// contacts and notes share the dialog modes and the families_id column. notes then
		// replaces the record name, the source and the table columns.
		if (name.equals("contacts") || name.equals("notes")) {
			ViewDef view_def = new ViewDef(name)
				.setRecordName("Contact")
				.setDialogModes(new View.Mode[] { View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM })
				.setColumnNamesTable(new String[] { "first", "last", "phone", "email" })
				.setColumn(new FamiliesIdColumn());
			// The subquery uses convert_from to turn the note bytes into UTF8 text, and keeps the
			// notes alias for the outer query.
			if (name.equals("notes"))
				view_def.setRecordName("Note")
					.setSelectFrom("(SELECT id,families_id,title,convert_from(note,'UTF8') AS note,category,public FROM notes) AS notes")
					.setColumnNamesTable(new String[] { "title", "category" });
			return view_def;
		}
		if (!name.equals("families"))
			return null;
		return new ViewDef(name)
			.setAccessPolicy(new RoleAccessPolicy("people", true, true, true, false))
			.setDefaultOrderBy("name")
			.setRecordName("Family")
			.setColumnNamesForm(new String[] { "name", "homes_id", "contact", "active", "cm_account_active", "meal_work_exempt" })
			.setColumnNamesTable(new String[] { "name" })
			.setColumn(new LookupColumn("homes_id", "homes", "number").setAllowNoSelection(true).setDisplayName("home"))
			.setColumn(new LookupColumn("contact", "people", "first,last", "coho", "first,last").setAllowNoSelection(true));
	}
}
