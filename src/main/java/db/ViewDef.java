/*
 * Holds the configuration of one database view: where its rows come from, its filters and
 * ordering, its column definitions, the column lists for forms and tables, its display flags and
 * its hooks. Callers build it with chained setters that each return this, then call newView and
 * newForm to hand the definition to a View and a Form. Columns that were never registered through
 * setColumn are made up as plain Column objects when they are looked up. Insert hooks run in the
 * order they were added whenever afterInsert is called.
 */
package db;

import db.column.Column;
import db.column.ColumnBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewDef {
	/**
	 * Callback run after a row is inserted. It receives the submitted values and the id of the new
	 * row.
	 */
	public interface InsertHook {
		void afterInsert(NameValuePairs name_value_pairs, int id, Request request);
	}

	protected String m_name;
	String m_from, m_select_from, m_base_filter, m_default_order_by, m_record_name, m_on_success, m_null_tab_label, m_form_width;
	/**
	 * Starts as an AccessPolicy built from four true arguments until setAccessPolicy replaces it.
	 */
	AccessPolicy m_access_policy = new AccessPolicy(true, true, true, true);
	String[] m_column_names_form, m_column_names_table, m_row_template;
	/**
	 * Keyed by each column's getName, so calling setColumn again with a column of the same name
	 * replaces the earlier one.
	 */
	Map<String,ColumnBase<?>> m_columns = new HashMap<String,ColumnBase<?>>();
	/**
	 * Starts as an empty array, so isDialogMode returns false for every mode until setDialogModes
	 * is called.
	 */
	View.Mode[] m_dialog_modes = new View.Mode[0];
	SectionDef m_section_def;
	boolean m_center = true, m_show_done_link, m_show_head = true, m_show_column_heads = true, m_allow_quick_edit, m_allow_sorting = true,
		m_show_print_link;
	List<RelationshipDef> m_relationships = new ArrayList<RelationshipDef>();
	List<FormHook> m_form_hooks = new ArrayList<FormHook>();
	List<InsertHook> m_insert_hooks = new ArrayList<InsertHook>();
	YearFilter m_year_filter;

	public ViewDef(String name) {
		m_name = name;
	}

	public ViewDef(String name, String from, String base_filter) {
		m_name = name;
		m_from = from;
		m_base_filter = base_filter;
	}

	public String getName() {
		return m_name;
	}

	public String getFrom() {
		// Falls back to the view name, so a view named after its own table needs no separate from.
		return m_from != null ? m_from : m_name;
	}

	public String getRecordName() {
		return m_record_name != null ? m_record_name : m_name;
	}

	public AccessPolicy getAccessPolicy() {
		return m_access_policy;
	}

	public ColumnBase<?> getColumn(String name) {
		ColumnBase<?> column = m_columns.get(name);
		// A name that was never registered gets a new default Column on every call. Settings
		// changed on that object are not kept in m_columns.
		return column != null ? column : new Column(name);
	}

	public boolean isDialogMode(View.Mode mode) {
		// m_dialog_modes must not be null, because Arrays.asList of a null array throws.
		return Arrays.asList(m_dialog_modes).contains(mode);
	}

	/**
	 * Copies the current array into a list, appends the name and stores a new array, so repeated
	 * calls build up the form's column order. Duplicate names are not checked.
	 */
	public ViewDef addColumnNameForm(String name) {
		ArrayList<String> names = new ArrayList<String>();
		if (m_column_names_form != null)
			names.addAll(Arrays.asList(m_column_names_form));
		names.add(name);
		m_column_names_form = names.toArray(new String[names.size()]);
		return this;
	}

	/**
	 * Only one year filter is kept, so a later call replaces the earlier one.
	 */
	public ViewDef addFeature(YearFilter year_filter) {
		m_year_filter = year_filter;
		return this;
	}

	public ViewDef addFormHook(FormHook form_hook) {
		m_form_hooks.add(form_hook);
		return this;
	}

	public ViewDef addInsertHook(InsertHook insert_hook) {
		m_insert_hooks.add(insert_hook);
		return this;
	}

	public ViewDef addRelationshipDef(RelationshipDef relationship_def) {
		m_relationships.add(relationship_def);
		return this;
	}

	public ViewDef setAccessPolicy(AccessPolicy access_policy) {
		m_access_policy = access_policy;
		return this;
	}

	public ViewDef setAllowQuickEdit(boolean allow_quick_edit) {
		m_allow_quick_edit = allow_quick_edit;
		return this;
	}

	public ViewDef setAllowSorting(boolean allow_sorting) {
		m_allow_sorting = allow_sorting;
		return this;
	}

	public ViewDef setBaseFilter(String base_filter) {
		m_base_filter = base_filter;
		return this;
	}

	public ViewDef setCenter(boolean center) {
		m_center = center;
		return this;
	}

	public ViewDef setColumn(ColumnBase<?> column) {
		m_columns.put(column.getName(), column);
		return this;
	}

	public ViewDef setColumnNamesForm(String[] column_names) {
		m_column_names_form = column_names;
		return this;
	}

	public ViewDef setColumnNamesTable(String[] column_names) {
		m_column_names_table = column_names;
		return this;
	}

	public ViewDef setDefaultOrderBy(String order_by) {
		m_default_order_by = order_by;
		return this;
	}

	public ViewDef setDialogModes(View.Mode[] modes) {
		m_dialog_modes = modes;
		return this;
	}

	public ViewDef setFormWidth(String form_width) {
		m_form_width = form_width;
		return this;
	}

	public ViewDef setFrom(String from) {
		m_from = from;
		return this;
	}

	public ViewDef setName(String name) {
		// Fixes the current source before renaming. If m_from was null, getFrom returns the old
		// name and that is stored, so ViewDef("people").setName("staff") still reads from people.
		m_from = getFrom();
		m_name = name;
		return this;
	}

	public ViewDef setNullTabLabel(String label) {
		m_null_tab_label = label;
		return this;
	}

	public ViewDef setOnSuccess(String on_success) {
		m_on_success = on_success;
		return this;
	}

	public ViewDef setRecordName(String record_name) {
		m_record_name = record_name;
		return this;
	}

	public ViewDef setRichTextEditId(String id) {
		return this;
	}

	public ViewDef setRowTemplate(String[] row_template) {
		m_row_template = row_template;
		return this;
	}

	public ViewDef setSectionDef(SectionDef section_def) {
		m_section_def = section_def;
		return this;
	}

	public ViewDef setSelectFrom(String select_from) {
		m_select_from = select_from;
		return this;
	}

	public ViewDef setShowColumnHeads(boolean show) {
		m_show_column_heads = show;
		return this;
	}

	public ViewDef setShowDoneLink(boolean show) {
		m_show_done_link = show;
		return this;
	}

	public ViewDef setShowHead(boolean show) {
		m_show_head = show;
		return this;
	}

	public ViewDef setShowPrintLink(boolean show) {
		m_show_print_link = show;
		return this;
	}

	public View newView(Request request) {
		return new View(this, request);
	}

	public Form newForm(View view, Request request) {
		return new Form(view, request);
	}

	/**
	 * Hooks run in the order they were added. An exception thrown by one hook stops the hooks
	 * after it.
	 */
	public void afterInsert(NameValuePairs name_value_pairs, int id, Request request) {
		for (InsertHook hook : m_insert_hooks)
			hook.afterInsert(name_value_pairs, id, request);
	}

	/**
	 * This default lets every delete go ahead. Subclasses can override it to return false.
	 */
	public boolean beforeDelete(StringBuilder where, Request request) {
		return true;
	}

	/**
	 * This default lets every update go ahead, whatever the key or values.
	 */
	public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
		return true;
	}
}
