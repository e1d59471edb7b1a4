/*
 * Creates or extends the people table, the user_roles table and an additional_emails many table,
 * then seeds an administrator account on first start.
 */
package db;

import java.sql.Types;

public class People extends Module {
	@Override
	public void init(Site site, DBConnection db) {
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("first", Types.VARCHAR))
			.add(new JDBCColumn("last", Types.VARCHAR))
			.add(new JDBCColumn("email", Types.VARCHAR))
			.add(new JDBCColumn("user_name", Types.VARCHAR).setUnique(true))
			.add(new JDBCColumn("password", Types.VARCHAR));
		// Columns held in m_columns are appended after the fixed ones, so createMissingColumns
		// adds them too.
		for (JDBCColumn column : m_columns)
			table_def.add(column);
		db.getTable("people", true).createMissingColumns(table_def, db);
		db.createTable("user_roles", "people_id INTEGER REFERENCES people ON DELETE CASCADE,user_name VARCHAR,role VARCHAR");
		db.createManyTable("people", "additional_emails", "email VARCHAR");
		// The seed runs only while no row has user_name admin, so a restart inserts no duplicate;
		// the new row's id links it to its administrator role.
		if (!db.rowExists("people", "user_name='admin'")) {
			int id = db.insert("people", new NameValuePairs().set("first", "admin").set("user_name", "admin").set("password", "admin"));
			db.execute("INSERT INTO user_roles(people_id,user_name,role) VALUES(?,'admin','administrator')", id);
		}
	}
}
