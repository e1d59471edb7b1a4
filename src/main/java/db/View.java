/*
 * Renders one view definition's data as a list or a form for a single request. readParameters
 * takes the mode, key, relationship, sort and year from request parameters and keeps sort and year
 * in per-view session state. getSQL joins filters, relationship, sorting and limit into one
 * SELECT, and select and next walk the result set into a RowData that columns render from.
 * writeComponent wraps the output in a div whose data-url lets client script reload it, and write
 * chooses writeList or writeForm by mode.
 */
package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import web.HTMLWriter;
import web.Tabs;
import web.Util;

public class View {
	public enum Mode { ADD_FORM, EDIT_FORM, READ_ONLY_FORM, LIST, READ_ONLY_LIST }

	protected ViewDef m_view_def;
	protected Request m_request;
	private Mode m_mode;
	private String m_key, m_where, m_select_columns;
	/**
	 * One view name, many view name and one-side key separated by pipes, as built by
	 * Relationship.getMany or passed in db_rel.
	 */
	String m_relationship;
	private String[] m_column_names_table;
	private int m_limit;
	/**
	 * Per-view column overrides, checked before the definition's columns.
	 */
	private Map<String,ColumnBase<?>> m_columns = new HashMap<String,ColumnBase<?>>();
	/**
	 * Column name to JDBC type, filled lazily from table metadata and replaced from the result's
	 * metadata on each select.
	 */
	private Map<String,Integer> m_types;
	private ResultSet m_rs;
	private RowData m_data = new RowData();
	/**
	 * m_has_row says whether m_data holds a current row; writeComponent sets m_component, which
	 * enables sortable column heads.
	 */
	private boolean m_has_row, m_component;

	public View(ViewDef view_def, Request request) {
		m_view_def = view_def;
		m_request = request;
		m_mode = Mode.LIST;
	}

	void readParameters() {
		String mode = m_request.getParameter("db_mode");
		// Mode.valueOf throws IllegalArgumentException for an unknown db_mode.
		if (mode != null)
			m_mode = Mode.valueOf(mode);
		// List modes ignore db_key_value, so getKey falls back to the current row's id.
		if (m_mode != Mode.LIST && m_mode != Mode.READ_ONLY_LIST)
			m_key = m_request.getParameter("db_key_value");
		m_relationship = m_request.getParameter("db_rel");
		// Non-word characters are stripped before the sort reaches ORDER BY; e.g. name desc
		// becomes namedesc.
		if (m_request.getParameter("db_sort") != null)
			state().m_sort = m_request.getParameter("db_sort").replaceAll("[^\\w]", "");
		if (m_request.getParameter("db_year") != null)
			state().m_year = m_request.getInt("db_year", 0);
	}

	private ViewState state() {
		return ViewState.get(m_view_def.getName(), m_request);
	}

	public ViewDef getViewDef() {
		return m_view_def;
	}

	public String getKey() {
		// Forms use the key from the request; lists give the current row's id, or null before a
		// row is read.
		return m_key != null ? m_key : m_data.getString("id");
	}

	public Mode getMode() {
		return m_mode;
	}

	public RowData data() {
		return m_data;
	}

	public boolean isPrinterFriendly() {
		return "true".equals(m_request.getParameter("db_print"));
	}

	public ColumnBase<?> getColumn(String name) {
		ColumnBase<?> column = m_columns.get(name);
		return column != null ? column : m_view_def.getColumn(name);
	}

	public View setColumn(ColumnBase<?> column) {
		m_columns.put(column.getName(), column);
		return this;
	}

	public View setColumnNamesTable(String[] column_names) {
		m_column_names_table = column_names;
		return this;
	}

	public View setLimit(int limit) {
		m_limit = limit;
		return this;
	}

	public View setMode(Mode mode) {
		m_mode = mode;
		return this;
	}

	public View setSelectColumns(String columns) {
		m_select_columns = columns;
		return this;
	}

	public View setWhere(String where) {
		m_where = where;
		// Dropping the result set makes writeList run a fresh select with the new filter.
		m_rs = null;
		return this;
	}

	void setRelationship(String relationship) {
		m_relationship = relationship;
	}

	private String[] relationshipParts() {
		return m_relationship == null ? null : m_relationship.split("\\|");
	}

	String relationshipWhere() {
		// m_relationship must be set. Only the digits of the key are kept, and an unknown
		// relationship name gives false, which matches no rows.
		String[] r = relationshipParts();
		ViewDef one = m_request.site.getViewDef(r[0]);
		for (RelationshipDef def : one.m_relationships)
			if (def.getName().equals(r[1]))
				return def.where(one.getFrom(), m_view_def.getFrom(), r[2].replaceAll("[^\\d]", ""));
		return "false";
	}

	String oneColumn() {
		String[] r = relationshipParts();
		// Gives the one side's key column, such as people_id, only when the relationship uses the
		// default _id join; otherwise null, which hides the add button in writeList.
		return r == null || !relationshipWhere().endsWith("_id=" + r[2]) ? null : m_request.site.getViewDef(r[0]).getFrom() + "_id";
	}

	public Relationship getRelationship(String name) {
		for (RelationshipDef def : m_view_def.m_relationships)
			if (def.getName().equals(name))
				return new Relationship(def, this);
		return null;
	}

	private Relationship columnRelationship(String name) {
		// A column counts as many-to-many when its name equals the table of a ManyToMany
		// relationship's view.
		for (RelationshipDef def : m_view_def.m_relationships)
			if (def instanceof ManyToMany && m_request.site.getViewDef(def.getName()).getFrom().equals(name))
				return new Relationship(def, this);
		return null;
	}

	public int getType(String column) {
		// Before any select, types come from the table's metadata on first use; unknown columns
		// count as VARCHAR.
		if (m_types == null) {
			m_types = new HashMap<String,Integer>();
			addTypes(m_request.db.getMetaData(m_view_def.getFrom()));
		}
		Integer type = m_types.get(column);
		return type == null ? Types.VARCHAR : type;
	}

	private void addTypes(ResultSetMetaData md) {
		try {
			// putIfAbsent keeps the first column with a given label, just as next does for row
			// data.
			for (int i = 1; i <= md.getColumnCount(); i++)
				m_types.putIfAbsent(md.getColumnLabel(i), md.getColumnType(i));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	String getSQL() {
		ViewState state = state();
		ArrayList<String> where = new ArrayList<String>();
		// Filters from the definition, session state, setWhere, the relationship and the year
		// filter are each put in parentheses and joined with AND, skipping nulls; e.g. active and
		// id>5 give WHERE (active) AND (id>5).
		for (String w : new String[] { m_view_def.m_base_filter, state.m_base_filter, state.m_filter, m_where,
			m_relationship != null ? relationshipWhere() : null, m_view_def.m_year_filter != null ? m_view_def.m_year_filter.where(state) : null })
			if (w != null)
				where.add("(" + w + ")");
		ArrayList<String> order = new ArrayList<String>();
		// Section ordering comes first so each section's rows stay together, then the user's sort
		// if sorting is allowed, then the default order.
		if (m_view_def.m_section_def != null)
			order.add(m_view_def.m_section_def.m_order_by.toString());
		if (state.m_sort != null && m_view_def.m_allow_sorting)
			order.add(state.m_sort);
		if (m_view_def.m_default_order_by != null)
			order.add(m_view_def.m_default_order_by);
		// A separate select source, when defined, replaces the table name only in the FROM clause.
		return "SELECT " + (m_select_columns != null ? m_select_columns : "*") + " FROM " +
			(m_view_def.m_select_from != null ? m_view_def.m_select_from : m_view_def.getFrom()) +
			(where.size() > 0 ? " WHERE " + String.join(" AND ", where) : "") +
			(order.size() > 0 ? " ORDER BY " + String.join(",", order) : "") +
			(m_limit > 0 ? " LIMIT " + m_limit : "");
	}

	public void select() {
		// The previous statement is closed first, and column types are reset from the new result.
		close();
		m_rs = m_request.db.select(getSQL());
		m_types = new HashMap<String,Integer>();
		try {
			addTypes(m_rs.getMetaData());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		m_has_row = false;
	}

	public void selectByID(int id) {
		// The id is qualified by the first word of the from clause; e.g. people with id 7 gives
		// people.id=7, and a missing row leaves m_has_row false.
		setWhere(m_view_def.getFrom().split(" ")[0] + ".id=" + id);
		select();
		next();
	}

	public boolean next() {
		// Each call starts a new RowData, so callers must read data() again after next; past the
		// last row the statement is closed.
		m_data = new RowData();
		try {
			m_has_row = m_rs.next();
			if (m_has_row) {
				ResultSetMetaData md = m_rs.getMetaData();
				// When a label repeats, as in a join, the first column's value is kept.
				for (int i = 1; i <= md.getColumnCount(); i++)
					if (!m_data.containsKey(md.getColumnLabel(i)))
						m_data.put(md.getColumnLabel(i), m_rs.getString(i));
			} else
				close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return m_has_row;
	}

	private void close() {
		try {
			// Closing the statement also closes its result set.
			if (m_rs != null && !m_rs.isClosed())
				m_rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public String getColumnHTML(String column) {
		return getColumn(column).getValueHTML(this, m_request);
	}

	private String[] defaultColumnNames() {
		// getType fills m_types if needed; the names are every column except id and those starting
		// with an underscore, in no fixed order.
		getType("id");
		ArrayList<String> names = new ArrayList<String>();
		for (String name : m_types.keySet())
			if (!name.equals("id") && !name.startsWith("_"))
				names.add(name);
		return names.toArray(new String[names.size()]);
	}

	String[] getColumnNamesForm() {
		return m_view_def.m_column_names_form != null ? m_view_def.m_column_names_form : defaultColumnNames();
	}

	String[] getColumnNamesTable() {
		// A table column list set on this view wins over the definition's list, which wins over
		// the defaults.
		String[] names = m_column_names_table != null ? m_column_names_table : m_view_def.m_column_names_table;
		return names != null ? names : defaultColumnNames();
	}

	public String getURL(Mode mode, String key) {
		// Spaces in the view name become %20; e.g. view edit people, mode EDIT_FORM and key 4 give
		// /Views/edit%20people/component?db_mode=EDIT_FORM&db_key_value=4 after the context.
		return m_request.getContext() + "/Views/" + URLEncoder.encode(m_view_def.getName(), StandardCharsets.UTF_8).replace("+", "%20") +
			"/component?db_mode=" + mode + (key != null ? "&db_key_value=" + key : "") +
			(m_relationship != null ? "&db_rel=" + URLEncoder.encode(m_relationship, StandardCharsets.UTF_8) : "");
	}

	private String open(Mode mode, String key) {
		// Views inside a relationship always open forms in a dialog; others replace the enclosing
		// component unless the definition asks for a dialog in that mode.
		boolean dialog = m_view_def.isDialogMode(mode) || m_relationship != null;
		if (dialog)
			return "new Dialog({url:'" + getURL(mode, key) + "',title:'" + HTMLWriter.js(m_view_def.getRecordName()) + "',owner:c_(this)})";
		return "c_(this).replace('" + getURL(mode, key) + "')";
	}

	public void writeComponent() throws IOException {
		m_component = true;
		// The reload URL keeps READ_ONLY_LIST and turns any other mode back into LIST, so
		// reloading after a form shows the list.
		String url = getURL(Mode.LIST, null).replace("db_mode=LIST", "db_mode=" + (m_mode == Mode.READ_ONLY_LIST ? m_mode : Mode.LIST));
		m_request.writer.write("<div class=\"component\" data-url=\"" + HTMLWriter.encode(url) + "\">");
		write();
		m_request.writer.write("</div>");
	}

	public void write() throws IOException {
		if (m_mode == Mode.LIST || m_mode == Mode.READ_ONLY_LIST)
			writeList();
		else
			writeForm();
	}

	private void writeForm() throws IOException {
		HTMLWriter writer = m_request.writer;
		if (m_mode == Mode.ADD_FORM) {
			// An add form is prefilled from request parameters, then from the column's default,
			// then for boolean columns from the database column default in information_schema.
			for (String name : getColumnNamesForm()) {
				String value = m_request.getParameter(name);
				if (value == null)
					value = getColumn(name).getDefaultValue(m_request);
				if (value == null && (getType(name) == Types.BOOLEAN || getType(name) == Types.BIT))
					value = m_request.db.lookup("SELECT column_default FROM information_schema.columns " +
						"WHERE table_schema='public' AND table_name=? AND column_name=?", m_view_def.getFrom().split(" ")[0], name);
				m_data.put(name, value);
			}
		} else {
			// A missing or non-numeric key writes nothing.
			if (m_key == null || !m_key.matches("\\d+"))
				return;
			selectByID(Integer.parseInt(m_key));
			if (!m_has_row) {
				writer.write("not found");
				return;
			}
			// Users who may not update the row get a read-only form instead of an edit form.
			if (m_mode == Mode.EDIT_FORM && !m_view_def.m_access_policy.canUpdateRow(m_view_def.getFrom(), m_key, m_request))
				m_mode = Mode.READ_ONLY_FORM;
		}
		// The return link appears only for in-place forms outside dialogs and relationships, and
		// only when session state allows it.
		if (!m_view_def.isDialogMode(m_mode) && m_relationship == null && state().m_show_return_link)
			writer.aButtonOnClick("return", "var c=c_(this);c.replace(c.dataset.url)");
		m_view_def.newForm(this, m_request).write();
		// Form hooks run in order after the form is written.
		for (FormHook hook : m_view_def.m_form_hooks)
			hook.after(this, m_mode, isPrinterFriendly(), m_request);
	}

	private String sectionLabel(String value) {
		// A null section value shows the definition's null tab label, or an empty string.
		if (value == null)
			return m_view_def.m_null_tab_label != null ? m_view_def.m_null_tab_label : "";
		String column = m_view_def.m_section_def.m_column;
		// Date sections can show just the year, the value's first four characters.
		if (m_view_def.m_section_def.m_only_years_for_dates && getType(column) == Types.DATE)
			return value.substring(0, 4);
		String html = getColumnHTML(column);
		// The raw value is used when the column renders empty HTML.
		return html.length() > 0 ? html : value;
	}

	private void writeList() throws IOException {
		HTMLWriter writer = m_request.writer;
		AccessPolicy policy = m_view_def.m_access_policy;
		boolean read_only = m_mode == Mode.READ_ONLY_LIST || isPrinterFriendly();
		// A result selected by the caller is kept; otherwise the list selects and reads its first
		// row itself.
		if (m_rs == null) {
			select();
			next();
		}
		List<String> columns = new ArrayList<String>();
		String one_column = oneColumn();
		// Columns must be visible to the user and not hidden; the one-side key column is left out
		// in a relationship, since every row shares it.
		for (String name : getColumnNamesTable())
			if (getColumn(name).isVisible(m_request) && !getColumn(name).isHidden() && !name.equals(one_column))
				columns.add(name);
		writer.write("<div class=\"view\"" + (m_view_def.m_center ? " style=\"margin:0 auto;display:table\"" : "") + ">");
		if (m_view_def.m_show_head && !isPrinterFriendly())
			writer.write("<h3>" + HTMLWriter.encode(Util.pluralize(m_view_def.getRecordName())) + "</h3>");
		if (!read_only && m_view_def.m_show_print_link)
			writer.a("print", m_request.getContext() + "/Views/" + m_view_def.getName() + "?db_print=true");
		if (m_view_def.m_year_filter != null && !read_only)
			m_view_def.m_year_filter.write(state(), m_request);
		// Add shows only when the policy allows it, not in print, and inside a relationship only
		// when oneColumn found a default join.
		if (policy.showAddButton(this, m_request) && !isPrinterFriendly() && (m_relationship == null || one_column != null)) {
			writer.aButtonOnClick("add " + m_view_def.getRecordName(), open(Mode.ADD_FORM, null));
			writer.write(" ");
		}
		// Per-row buttons are off for read-only lists and print.
		boolean edit = !read_only && policy.showEditButtons(m_request), delete = !read_only && policy.showDeleteButtons(m_request),
			view = !read_only && policy.showViewButtons(m_request);
		SectionDef section_def = m_view_def.m_section_def;
		Tabs tabs = null;
		String section = null;
		boolean first = true, table_open = false;
		// Running totals, indexed like columns.
		double[] totals = new double[columns.size()];
		// One scratch map is shared by every column's writeValue call for this list.
		Map<String,Object> scratch = new HashMap<String,Object>();
		// Starts from the row already read; next closes the statement after the last row.
		for (; m_has_row; next()) {
			if (section_def != null) {
				String value = sectionLabel(m_data.getString(section_def.m_column));
				// A section starts at the first row and whenever the label changes, so grouping
				// relies on the section ordering in getSQL.
				if (first || !value.equals(section)) {
					if (section_def.m_type == SectionDef.Type.TABS) {
						// For tabs, the previous panel's table is closed and a new panel opened;
						// the Tabs container is opened once, starting on the last tab when asked.
						if (table_open)
							writer.write("</table>");
						table_open = false;
						if (tabs == null) {
							if (section_def.m_start_with_last)
								writer.setAttribute("data-start", "last");
							tabs = new Tabs("tabs_" + m_view_def.getName(), writer).open();
						}
						tabs.panel(value);
					} else {
						// Separator rows stay in one table, as full-width rows spanning the data
						// columns and the button column.
						writeTableOpen(columns, table_open);
						table_open = true;
						writer.write("<tr class=\"section\"><td colspan=\"" + (columns.size() + 1) + "\">" + value + "</td></tr>");
					}
					section = value;
				}
			}
			first = false;
			// A row template replaces the table row for each record.
			if (m_view_def.m_row_template != null) {
				writeRowTemplate(edit, delete, view);
				continue;
			}
			writeTableOpen(columns, table_open);
			table_open = true;
			String key = m_data.getString("id");
			// Quick edit makes a click anywhere on the row open the edit form.
			if (m_view_def.m_allow_quick_edit && edit)
				writer.setAttribute("onclick", open(Mode.EDIT_FORM, key)).setAttribute("style", "cursor:pointer");
			writer.tagOpen("tr");
			for (int i = 0; i < columns.size(); i++) {
				ColumnBase<?> column = getColumn(columns.get(i));
				if (column.getAlign() != null)
					writer.setAttribute("align", column.getAlign());
				writer.tagOpen("td");
				// Many-to-many columns show the linked rows' values instead of the column's own
				// value.
				Relationship relationship = columnRelationship(columns.get(i));
				if (relationship != null)
					writer.write(relationship.values(m_request));
				else
					column.writeValue(this, scratch, m_request);
				// Only rows rendered here add to the totals.
				if (column.isTotal())
					totals[i] += column.getDouble(this, m_request);
				writer.tagClose();
			}
			writer.write("<td class=\"buttons\">");
			writeButtons(key, edit, delete, view);
			writer.write("</td>");
			writer.tagClose();
		}
		// The tab container is closed after the last row, along with the last panel's table.
		if (tabs != null) {
			if (table_open)
				writer.write("</table>");
			table_open = false;
			tabs.close();
		}
		boolean any_total = false;
		for (String name : columns)
			any_total |= getColumn(name).isTotal();
		// The total row goes into the open table, or into a new one when tabs closed it or there
		// were no rows.
		if (any_total) {
			writeTableOpen(columns, table_open);
			table_open = true;
			writer.write("<tr class=\"total\">");
			for (int i = 0; i < columns.size(); i++) {
				ColumnBase<?> column = getColumn(columns.get(i));
				writer.write("<td align=\"right\">");
				if (column.isTotal()) {
					// Whole totals print with no decimal part; e.g. 12.0 gives 12 while 12.5 stays
					// 12.5.
					if (column.isTotalCurrency())
						writer.writeCurrency(totals[i]);
					else
						writer.write(totals[i] == Math.rint(totals[i]) ? Integer.toString((int)totals[i]) : Double.toString(totals[i]));
				}
				writer.write("</td>");
			}
			writer.write("<td></td></tr>");
		}
		if (table_open)
			writer.write("</table>");
		if (m_view_def.m_show_done_link && !isPrinterFriendly())
			writer.aButtonOnClick("done", "if(Dialog.top())Dialog.top().close();else history.back()");
		writer.write("</div>");
	}

	private void writeTableOpen(List<String> columns, boolean table_open) throws IOException {
		// Does nothing when a table is already open, so callers can call it before every row.
		if (table_open)
			return;
		HTMLWriter writer = m_request.writer;
		writer.write("<table class=\"table table-condensed view_table\">");
		if (m_view_def.m_show_column_heads) {
			writer.write("<tr>");
			for (String name : columns) {
				ColumnBase<?> column = getColumn(name);
				// Sort links need sorting allowed, a sortable column present in the selected
				// columns, no print mode, and a component whose data-url can be reloaded with
				// db_sort.
				if (m_view_def.m_allow_sorting && column.isSortable() && !isPrinterFriendly() && m_types.containsKey(name) && m_component)
					writer.write("<th><a href=\"#\" onclick=\"var c=c_(this);c.replace(c.dataset.url+'&db_sort=" + HTMLWriter.encode(name) + "');return false\">" +
						HTMLWriter.encode(column.getDisplayName()) + "</a></th>");
				else
					writer.write("<th>" + HTMLWriter.encode(column.getDisplayName()) + "</th>");
			}
			// An empty head cell sits above the button column.
			writer.write("<th></th></tr>");
		}
	}

	private void writeButtons(String key, boolean edit, boolean delete, boolean view) throws IOException {
		HTMLWriter writer = m_request.writer;
		AccessPolicy policy = m_view_def.m_access_policy;
		if (view)
			writer.aButtonOnClick("view", open(Mode.READ_ONLY_FORM, key));
		// Edit and delete also ask the policy about the current row, such as its owner; the delete
		// handler gets the view name and the row key.
		if (edit && policy.showEditButtonForRow(this, m_request))
			writer.aButtonOnClick("edit", open(Mode.EDIT_FORM, key));
		if (delete && policy.showDeleteButtonForRow(this, m_request))
			writer.aButtonOnClick("delete", "view_delete(this,'" + HTMLWriter.js(m_view_def.getName()) + "','" + key + "')");
	}

	private void writeRowTemplate(boolean edit, boolean delete, boolean view) throws IOException {
		// A part is written only when none of its $(name) placeholders render empty; e.g. Phone:
		// $(phone) disappears for a row with no phone. $(@buttons) writes the text so far and the
		// row's buttons at once, so they appear even when a later placeholder is empty.
		for (String part : m_view_def.m_row_template) {
			StringBuilder s = new StringBuilder();
			boolean empty = false;
			int i = 0;
			// Each pass copies the literal text before $(, reads the name up to the next ) and
			// resumes after it, so every placeholder must be closed by ).
			for (int j; (j = part.indexOf("$(", i)) != -1; i = part.indexOf(')', j) + 1) {
				s.append(part, i, j);
				String name = part.substring(j + 2, part.indexOf(')', j));
				if (name.equals("@buttons")) {
					m_request.writer.write(s.toString());
					s.setLength(0);
					writeButtons(m_data.getString("id"), edit, delete, view);
					continue;
				}
				String html = getColumnHTML(name);
				empty |= html == null || html.length() == 0;
				s.append(html);
			}
			// Appends the text after the last placeholder.
			s.append(part.substring(i));
			if (!empty)
				m_request.writer.write(s.toString());
		}
	}
}
