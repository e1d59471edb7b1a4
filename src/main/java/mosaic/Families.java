package mosaic;

import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.RoleAccessPolicy;
import db.Site;
import db.ViewDef;
import db.column.LookupColumn;

import java.sql.Types;

public class Families extends Module {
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
