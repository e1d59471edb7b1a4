/*
 * Holds ORDER BY text; column date, descending, nulls last gives 'date DESC NULLS LAST'.
 */
package db;

public class OrderBy {
	private String m_sql;

	public OrderBy(String columns) {
		m_sql = columns;
	}

	public OrderBy(String column, boolean descending, boolean nulls_first) {
		m_sql = column + (descending ? " DESC" : "") + (nulls_first ? " NULLS FIRST" : " NULLS LAST");
	}

	@Override
	public String toString() {
		return m_sql;
	}
}
