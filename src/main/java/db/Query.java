/*
 * Holds the parts of a SELECT statement and joins them in toString, leaving out each clause that
 * is not set.
 */
package db;

public class Query {
	private String m_columns, m_from, m_where, m_order_by;
	private int m_limit;

	public Query(String columns, String from, String where) {
		this(columns, from, where, null);
	}

	public Query(String columns, String from, String where, String order_by) {
		m_columns = columns;
		m_from = from;
		m_where = where;
		m_order_by = order_by;
	}

	public Query setColumns(String columns) {
		m_columns = columns;
		return this;
	}

	public Query setLimit(int limit) {
		m_limit = limit;
		return this;
	}

	@Override
	public String toString() {
		// A null column list becomes *, and a limit of 0 or less adds no LIMIT clause; e.g.
		// columns id, from people and limit 5 give SELECT id FROM people LIMIT 5.
		return "SELECT " + (m_columns == null ? "*" : m_columns) + " FROM " + m_from + (m_where == null ? "" : " WHERE " + m_where) +
			(m_order_by == null ? "" : " ORDER BY " + m_order_by) + (m_limit > 0 ? " LIMIT " + m_limit : "");
	}
}
