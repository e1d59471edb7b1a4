/*
 * A module holding dated minutes in one configurable table. init creates the table with date,
 * summary, text, filename and owner columns, then adds any further columns the module defines.
 * newViewDef answers only for that table name, with a MinutesViewDef.
 */
package minutes;

import db.AccessPolicy;
import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.Site;
import db.ViewDef;

public class Minutes extends Module {
	private String m_table;
	private AccessPolicy m_policy;

	/**
	 * The name also serves as the record name in the view.
	 */
	public Minutes(String name, String table, AccessPolicy access_policy) {
		m_name = name;
		m_table = table;
		m_policy = access_policy;
	}

	@Override
	public void init(Site site, DBConnection db) {
		db.createTable(m_table, "date DATE,summary VARCHAR,text VARCHAR,filename VARCHAR,_owner_ INTEGER");
		JDBCTable table_def = new JDBCTable();
		for (JDBCColumn column : m_columns)
			table_def.add(column);
		db.getTable(m_table).createMissingColumns(table_def, db);
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		return name.equals(m_table) ? new MinutesViewDef(name, m_table, m_policy, m_name) : null;
	}
}
