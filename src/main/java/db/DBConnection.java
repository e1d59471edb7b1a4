/*
 * Wraps one JDBC connection with helpers that run SQL and return results as strings, numbers or
 * row lists. It builds parameterized INSERT and UPDATE statements from NameValuePairs and creates
 * or inspects tables in the public schema. Every SQLException is rethrown as a RuntimeException,
 * carrying the SQL text where it is at hand. The lookup and row-reading helpers close the
 * statement behind their result set, while the plain select methods leave that to the caller.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class DBConnection {
	/**
	 * Opened in the constructor from the site's URL, user and password, and held until close.
	 */
	private Connection m_connection;

	public DBConnection(Site site) {
		try {
			m_connection = DriverManager.getConnection(site.m_db_url, site.m_db_user, site.m_db_password);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		try {
			m_connection.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Doubles single quotes so text can sit inside a quoted SQL literal; null stays null.
	 */
	public static String escape(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	public static String formatDate(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * The caller must close the statement behind the returned result set.
	 */
	public ResultSet select(String sql) {
		try {
			return m_connection.createStatement().executeQuery(sql);
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	public ResultSet select(Query query) {
		return select(query.toString());
	}

	/**
	 * Binds values in order to the ? placeholders, whose indexes start at 1.
	 */
	public ResultSet select(String sql, Object... values) {
		try {
			PreparedStatement ps = m_connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeQuery();
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/**
	 * Returns the affected row count; try-with-resources closes the statement.
	 */
	public int execute(String sql, Object... values) {
		try (PreparedStatement ps = m_connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(sql, e);
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when no row comes back, then
	 * closes the statement.
	 */
	public String lookup(String sql, Object... values) {
		ResultSet rs = select(sql, values);
		try {
			String value = rs.next() ? rs.getString(1) : null;
			rs.getStatement().close();
			return value;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only 't' or 'true' count as true; any other text, or no row, gives false.
	 */
	public boolean lookupBoolean(Query query) {
		String value = lookupString(query);
		return "t".equals(value) || "true".equals(value);
	}

	/**
	 * Limits the query to one row; an empty result gives default_value.
	 */
	public double lookupDouble(Query query, double default_value) {
		ResultSet rs = select(query.setLimit(1));
		try {
			double value = rs.next() ? rs.getDouble(1) : default_value;
			rs.getStatement().close();
			return value;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public float lookupFloat(Query query, float default_value) {
		return (float)lookupDouble(query, default_value);
	}

	/**
	 * The cast truncates toward zero, so a stored 2.9 gives 2.
	 */
	public int lookupInt(Query query, int default_value) {
		return (int)lookupDouble(query, default_value);
	}

	public int lookupInt(String table, String column, String where, int default_value) {
		return lookupInt(new Query(column, table, where), default_value);
	}

	public String lookupString(Query query) {
		return lookup(query.setLimit(1).toString());
	}

	public String lookupString(String sql) {
		return lookup(sql);
	}

	public String lookupString(String table, String column, String where) {
		return lookupString(new Query(column, table, where));
	}

	/**
	 * A non-null lookup means at least one row matched the where clause.
	 */
	public boolean rowExists(String table, String where) {
		return lookup("SELECT 1 FROM " + table + " WHERE " + where + " LIMIT 1") != null;
	}

	/**
	 * RETURNING id makes the insert yield the new row's generated key, which lookup reads back as
	 * text.
	 */
	public int insert(String table, String columns, String values) {
		return Integer.parseInt(lookup("INSERT INTO " + table + "(" + columns + ") VALUES(" + values + ") RETURNING id"));
	}

	/**
	 * Column names are double-quoted, and each value becomes the placeholder from
	 * NameValuePairs.sql, which appends the bound value to parameters in the same order. For
	 * example, {name:'x', password:'p'} gives ("name","password") VALUES(?,md5(?)).
	 */
	public int insert(String table, NameValuePairs name_value_pairs) {
		StringBuilder columns = new StringBuilder(), values = new StringBuilder();
		ArrayList<Object> parameters = new ArrayList<Object>();
		for (Map.Entry<String,Object> e : name_value_pairs.entrySet()) {
			if (columns.length() > 0) {
				columns.append(',');
				values.append(',');
			}
			columns.append('"').append(e.getKey()).append('"');
			values.append(name_value_pairs.sql(e.getKey(), parameters));
		}
		return Integer.parseInt(lookup("INSERT INTO " + table + "(" + columns + ") VALUES(" + values + ") RETURNING id", parameters.toArray()));
	}

	public void update(String table, String set, String where) {
		execute("UPDATE " + table + " SET " + set + " WHERE " + where);
	}

	/**
	 * With no pairs the SET list stays empty and no statement runs.
	 */
	public void update(String table, NameValuePairs name_value_pairs, String where) {
		StringBuilder set = new StringBuilder();
		ArrayList<Object> parameters = new ArrayList<Object>();
		for (String name : name_value_pairs.keySet()) {
			if (set.length() > 0)
				set.append(',');
			set.append('"').append(name).append("\"=").append(name_value_pairs.sql(name, parameters));
		}
		if (set.length() > 0)
			execute("UPDATE " + table + " SET " + set + " WHERE " + where, parameters.toArray());
	}

	public void delete(String table, String where) {
		execute("DELETE FROM " + table + " WHERE " + where);
	}

	/**
	 * Returns the first row, or null when the query returns none.
	 */
	public String[] readRow(String sql) {
		ArrayList<String[]> rows = readRows(sql);
		return rows.size() == 0 ? null : rows.get(0);
	}

	/**
	 * Every column value is read as a string, and the statement is closed after the last row.
	 */
	public ArrayList<String[]> readRows(String sql, Object... values) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ResultSet rs = select(sql, values);
		try {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rows;
	}

	public List<String> readValues(String sql, Object... values) {
		ArrayList<String> list = new ArrayList<String>();
		for (String[] row : readRows(sql, values))
			list.add(row[0]);
		return list;
	}

	/**
	 * Every table gets a serial id primary key, followed by column_defs when it is not null.
	 */
	public void createTable(String table, String column_defs) {
		execute("CREATE TABLE IF NOT EXISTS " + table + "(id SERIAL PRIMARY KEY" + (column_defs == null ? "" : "," + column_defs) + ")");
	}

	/**
	 * Puts a <one_table>_id column, referencing one_table with cascading deletes, before the given
	 * columns.
	 */
	public void createManyTable(String one_table, String many_table, String column_defs) {
		createTable(many_table, one_table + "_id INTEGER REFERENCES " + one_table + " ON DELETE CASCADE," + column_defs);
	}

	/**
	 * The link table is named table1_table2 and has one cascading foreign key to each table.
	 */
	public void createManyToManyLinkTable(String table1, String table2) {
		createTable(table1 + "_" + table2,
			table1 + "_id INTEGER REFERENCES " + table1 + " ON DELETE CASCADE," + table2 + "_id INTEGER REFERENCES " + table2 + " ON DELETE CASCADE");
	}

	public boolean tableExists(String table) {
		return lookup("SELECT 1 FROM information_schema.tables WHERE table_schema='public' AND table_name=?", table) != null;
	}

	public JDBCTable getTable(String table, boolean create) {
		if (create)
			createTable(table, null);
		return getTable(table);
	}

	/**
	 * Returns null when the table is absent; otherwise lists each column's name with its
	 * java.sql.Types code.
	 */
	public JDBCTable getTable(String table) {
		if (!tableExists(table))
			return null;
		JDBCTable t = new JDBCTable(table);
		try {
			ResultSet rs = m_connection.getMetaData().getColumns(null, "public", table, null);
			while (rs.next())
				t.add(new JDBCColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
			rs.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return t;
	}

	/**
	 * LIMIT 0 gets the column metadata without reading any rows.
	 */
	public ResultSetMetaData getMetaData(String from) {
		try (Statement s = m_connection.createStatement()) {
			return s.executeQuery("SELECT * FROM " + from + " LIMIT 0").getMetaData();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public List<String> getTableNames(boolean include_system_tables) {
		return readValues("SELECT table_name FROM information_schema.tables WHERE table_schema='public' ORDER BY 1");
	}
}
