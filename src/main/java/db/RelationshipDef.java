/*
 * Names the view on the many side of a relationship and holds its display options: whether it
 * spans both form columns, whether it shows on forms, and which role may see it.
 */
package db;

public class RelationshipDef {
	protected String m_view_def_name;
	boolean m_span_form_cols = true, m_show_on_form = true;
	String m_view_role;

	protected RelationshipDef(String view_def_name) {
		m_view_def_name = view_def_name;
	}

	public String getName() {
		return m_view_def_name;
	}

	public RelationshipDef setHeadOnTop(boolean head_on_top) {
		return this;
	}

	public RelationshipDef setShowOnForm(boolean show_on_form) {
		m_show_on_form = show_on_form;
		return this;
	}

	public RelationshipDef setSpanFormCols(boolean span_form_cols) {
		m_span_form_cols = span_form_cols;
		return this;
	}

	public RelationshipDef setViewRole(String role) {
		m_view_role = role;
		return this;
	}

	boolean isVisible(Request request) {
		return m_view_role == null || request.userHasRole(m_view_role);
	}

	/**
	 * The default join takes the many table to have a column named after the one table plus _id;
	 * e.g. people with key 7 gives people_id=7.
	 */
	String where(String one_table, String many_table, String key) {
		return one_table + "_id=" + key;
	}
}
