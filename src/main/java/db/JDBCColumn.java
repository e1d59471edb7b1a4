/*
 * Describes one table column, with its type, size, foreign-key target, default and uniqueness.
 * toSQL renders it as an SQL column definition for ALTER TABLE, and the setters return this for
 * chaining.
 */
package db;

import java.sql.Types;

public class JDBCColumn {
	String m_name;
	int m_type;
	int m_size;
	String m_references;
	Object m_default_value;
	boolean m_unique;
	boolean m_on_delete_set_null;

	public JDBCColumn(String name, int type) {
		m_name = name;
		m_type = type;
	}

	public JDBCColumn(String name, int type, int size) {
		this(name, type);
		m_size = size;
	}

	public JDBCColumn(String name, String referenced_table) {
		this(name, Types.INTEGER);
		m_references = referenced_table;
	}

	/**
	 * Names the foreign key after the referenced table, so 'person' gives an INTEGER column
	 * person_id referencing person.
	 */
	public JDBCColumn(String referenced_table) {
		this(referenced_table + "_id", referenced_table);
	}

	public String getName() {
		return m_name;
	}

	public JDBCColumn setDefaultValue(boolean default_value) {
		m_default_value = default_value;
		return this;
	}

	public JDBCColumn setOnDeleteSetNull(boolean on_delete_set_null) {
		m_on_delete_set_null = on_delete_set_null;
		return this;
	}

	public JDBCColumn setUnique(boolean unique) {
		m_unique = unique;
		return this;
	}

	/**
	 * Maps the java.sql.Types code to a column type, using VARCHAR for any other code, with a size
	 * only when m_size is positive. For example, INTEGER column x referencing t with
	 * delete-set-null and unique gives "x" INTEGER REFERENCES t ON DELETE SET NULL UNIQUE.
	 */
	String toSQL() {
		String sql;
		switch (m_type) {
		case Types.BOOLEAN: case Types.BIT: sql = "BOOLEAN"; break;
		case Types.DATE: sql = "DATE"; break;
		case Types.TIME: sql = "TIME"; break;
		case Types.TIMESTAMP: sql = "TIMESTAMP"; break;
		case Types.INTEGER: sql = "INTEGER"; break;
		case Types.REAL: case Types.FLOAT: sql = "REAL"; break;
		case Types.DOUBLE: sql = "DOUBLE PRECISION"; break;
		case Types.BINARY: case Types.VARBINARY: sql = "BYTEA"; break;
		default: sql = m_size > 0 ? "VARCHAR(" + m_size + ")" : "VARCHAR";
		}
		if (m_references != null)
			sql += " REFERENCES " + m_references + (m_on_delete_set_null ? " ON DELETE SET NULL" : "");
		// The default is written as its toString text, so true gives DEFAULT true.
		if (m_default_value != null)
			sql += " DEFAULT " + m_default_value;
		if (m_unique)
			sql += " UNIQUE";
		return "\"" + m_name + "\" " + sql;
	}
}
