/*
 * Relationship whose related rows are found through a link table that pairs <one>_id with
 * <many>_id.
 */
package db;

public class ManyToMany extends RelationshipDef {
	String m_link_table, m_many_table_columns;

	public ManyToMany(String view_def_name, String link_table, String many_table_columns) {
		super(view_def_name);
		m_link_table = link_table;
		m_many_table_columns = many_table_columns;
	}

	public ManyToMany setManyTableColumn(String columns) {
		m_many_table_columns = columns;
		return this;
	}

	/**
	 * For key 5, tables a and b and link table a_b this gives b.id IN (SELECT b_id FROM a_b WHERE
	 * a_id=5).
	 */
	@Override
	String where(String one_table, String many_table, String key) {
		return many_table + ".id IN (SELECT " + many_table + "_id FROM " + m_link_table + " WHERE " + one_table + "_id=" + key + ")";
	}
}
