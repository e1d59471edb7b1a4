/*
 * Holds a table's name and column list and brings a live table in line with a wanted definition.
 * createMissingColumns adds the columns the definition has but the table lacks, and
 * dropExtraColumns drops those the definition does not list.
 */
package db;

import java.util.ArrayList;

public class JDBCTable {
	private String m_name;
	private ArrayList<JDBCColumn> m_columns = new ArrayList<JDBCColumn>();

	public JDBCTable() {
	}

	JDBCTable(String name) {
		m_name = name;
	}

	public JDBCTable add(JDBCColumn column) {
		m_columns.add(column);
		return this;
	}

	public JDBCColumn getColumn(String name) {
		for (JDBCColumn column : m_columns)
			if (column.m_name.equals(name))
				return column;
		return null;
	}

	public JDBCTable createMissingColumns(JDBCTable table_def, DBConnection db) {
		for (JDBCColumn column : table_def.m_columns)
			if (getColumn(column.m_name) == null) {
				db.execute("ALTER TABLE " + m_name + " ADD COLUMN " + column.toSQL());
				m_columns.add(column);
			}
		return this;
	}

	public JDBCTable dropExtraColumns(JDBCTable table_def, DBConnection db) {
		// Iterates over a copy because columns are removed from m_columns inside the loop; id is
		// kept even when the definition omits it.
		for (JDBCColumn column : new ArrayList<JDBCColumn>(m_columns))
			if (!column.m_name.equals("id") && table_def.getColumn(column.m_name) == null) {
				db.execute("ALTER TABLE " + m_name + " DROP COLUMN \"" + column.m_name + "\"");
				m_columns.remove(column);
			}
		return this;
	}
}
