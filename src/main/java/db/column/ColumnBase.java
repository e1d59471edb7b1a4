/*
 * Describes one column of a view: its display name, where its default value comes from, the roles
 * needed to view or edit it, whether it is totalled, and how its value and input are drawn.
 * Setters return self(), typed as the subclass, so subclass calls can be chained without casts.
 * writeValue uses the value renderer if one is set and otherwise getValueHTML, which formats the
 * value by its SQL type. writeInput first lets an input renderer try and otherwise draws an input
 * suited to the type. getFormValue reads back the submitted parameter of the same name.
 */
package db.column;

import db.Form;
import db.Person;
import db.Request;
import db.View;

import java.io.IOException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import web.HTMLWriter;
import web.Util;

/**
 * The recursive type parameter lets self() return the concrete subclass type.
 */
public class ColumnBase<T extends ColumnBase<T>> {
	protected String m_name;
	protected String m_display_name;
	protected String m_default_value;
	/**
	 * Holds "date", "session", "user" or null. Each setDefaultTo method overwrites it, so the last
	 * one called wins.
	 */
	protected String m_default_to;
	protected boolean m_is_hidden, m_is_read_only, m_is_required, m_is_sortable = true, m_show_on_read_only_form = true, m_show_previous_values_dropdown;
	protected String m_view_role, m_edit_role, m_align;
	protected boolean m_total, m_total_is_currency;
	protected ColumnInputRenderer m_input_renderer;
	protected ColumnValueRenderer m_value_renderer;

	public ColumnBase(String name) {
		m_name = name;
	}

	@SuppressWarnings("unchecked")
	protected T self() {
		return (T)this;
	}

	public String getName() {
		return m_name;
	}

	public String getDisplayName() {
		if (m_display_name != null)
			return m_display_name;
		// Removes a trailing _id and turns underscores into spaces: "customer_id" becomes
		// "customer" and "first_name" becomes "first name". trim then drops spaces left by leading
		// or trailing underscores.
		String name = m_name.endsWith("_id") ? m_name.substring(0, m_name.length() - 3) : m_name;
		return name.replace('_', ' ').trim();
	}

	public T setDisplayName(String display_name) {
		m_display_name = display_name;
		return self();
	}

	public T setDefaultValue(String default_value) {
		m_default_value = default_value;
		return self();
	}

	public T setDefaultToShortDate() {
		m_default_to = "date";
		return self();
	}

	public T setDefaultToSessionAttribute() {
		m_default_to = "session";
		return self();
	}

	public T setDefaultToUserId() {
		m_default_to = "user";
		return self();
	}

	/**
	 * A source set with a setDefaultTo method takes precedence over m_default_value.
	 */
	public String getDefaultValue(Request request) {
		if ("date".equals(m_default_to))
			return Util.dateString(Calendar.getInstance());
		if ("session".equals(m_default_to))
			return (String)request.getSessionAttribute(m_name);
		if ("user".equals(m_default_to)) {
			Person user = request.getUser();
			return user == null ? null : Integer.toString(user.getId());
		}
		return m_default_value;
	}

	public T setIsHidden(boolean is_hidden) {
		m_is_hidden = is_hidden;
		return self();
	}

	public boolean isHidden() {
		return m_is_hidden;
	}

	public T setIsReadOnly(boolean is_read_only) {
		m_is_read_only = is_read_only;
		return self();
	}

	public boolean isReadOnly(Request request) {
		// && binds tighter than ||, so a column is read-only when it is flagged as read-only, or
		// when an edit role is set and the user lacks that role.
		return m_is_read_only || m_edit_role != null && !request.userHasRole(m_edit_role);
	}

	public T setIsRequired(boolean is_required) {
		m_is_required = is_required;
		return self();
	}

	public boolean isRequired() {
		return m_is_required;
	}

	public T setIsSortable(boolean is_sortable) {
		m_is_sortable = is_sortable;
		return self();
	}

	public boolean isSortable() {
		return m_is_sortable;
	}

	public T setAlign(String align) {
		m_align = align;
		return self();
	}

	public String getAlign() {
		return m_align;
	}

	public T setViewRole(String role) {
		m_view_role = role;
		return self();
	}

	public T setEditRole(String role) {
		m_edit_role = role;
		return self();
	}

	public boolean isVisible(Request request) {
		// A column with no view role is visible to every user.
		return m_view_role == null || request.userHasRole(m_view_role);
	}

	public T setShowOnReadOnlyForm(boolean show) {
		m_show_on_read_only_form = show;
		return self();
	}

	public boolean showOnReadOnlyForm() {
		return m_show_on_read_only_form;
	}

	public T setShowPreviousValuesDropdown(boolean show) {
		m_show_previous_values_dropdown = show;
		return self();
	}

	public T setTotal(boolean total, boolean is_currency) {
		m_total = total;
		m_total_is_currency = is_currency;
		return self();
	}

	public boolean isTotal() {
		return m_total;
	}

	public boolean isTotalCurrency() {
		return m_total_is_currency;
	}

	public T setInputRenderer(ColumnInputRenderer input_renderer) {
		m_input_renderer = input_renderer;
		return self();
	}

	/**
	 * use_on_forms is not stored, and the renderer is set the same way either way.
	 */
	public T setValueRenderer(ColumnValueRenderer value_renderer, boolean use_on_forms) {
		m_value_renderer = value_renderer;
		return self();
	}

	public double getDouble(View view, Request request) {
		String value = view.data().getString(m_name);
		// A null value counts as 0. Text that is not a number throws NumberFormatException.
		return value == null ? 0 : Double.parseDouble(value);
	}

	public String getValueHTML(View view, Request request) {
		String value = view.data().getString(m_name);
		if (value == null)
			return "";
		switch (view.getType(m_name)) {
		case Types.BOOLEAN: case Types.BIT:
			// Only "t" or "true" shows a check mark. Every other value shows nothing.
			return "t".equals(value) || "true".equals(value) ? "&#10003;" : "";
		case Types.DATE:
			// Values shorter than 10 characters are returned as they are, unencoded.
			if (value.length() < 10)
				return value;
			// Assumes yyyy-mm-dd. parseInt drops leading zeros and the year is moved to the end,
			// so month 03 and day 07 become 3/7/ followed by the year.
			return Integer.parseInt(value.substring(5, 7)) + "/" + Integer.parseInt(value.substring(8, 10)) + "/" + value.substring(0, 4);
		}
		// All other types are HTML-encoded as text.
		return HTMLWriter.encode(value);
	}

	public boolean writeValue(View view, Map<String,Object> data, Request request) throws IOException {
		if (m_value_renderer != null)
			m_value_renderer.writeValue(view, this, request);
		else
			request.writer.write(getValueHTML(view, request));
		// Always returns true.
		return true;
	}

	public void writeInput(View view, Form form, View.Mode mode, String value, Request request) throws IOException {
		// A renderer that returns true has written the input itself. One that returns false falls
		// through to the default drawing.
		if (m_input_renderer != null && m_input_renderer.writeInput(view, form, this, mode, value, request))
			return;
		if (m_show_previous_values_dropdown) {
			// Set before the input is written so the input carries list="dl_" plus the column
			// name, which matches the id of the datalist written below.
			request.writer.setAttribute("list", "dl_" + m_name);
			writeInput(m_name, value, view, request);
			request.writer.write("<datalist id=\"dl_" + m_name + "\">");
			// The suggestions are the distinct non-null values already stored in this column of
			// the view's source, sorted.
			for (String v : request.db.readValues("SELECT DISTINCT \"" + m_name + "\" FROM " + view.getViewDef().getFrom() + " WHERE \"" + m_name +
				"\" IS NOT NULL ORDER BY 1"))
				request.writer.write("<option value=\"" + HTMLWriter.encode(v) + "\">");
			request.writer.write("</datalist>");
		} else
			writeInput(m_name, value, view, request);
	}

	public static void writeInput(String name, String value, View view, Request request) throws IOException {
		HTMLWriter writer = request.writer;
		switch (view.getType(name)) {
		case Types.BOOLEAN: case Types.BIT:
			if ("t".equals(value) || "true".equals(value))
				writer.setAttribute("checked", "checked");
			writer.input("checkbox", name, "true");
			break;
		case Types.DATE:
			writer.dateInput(name, value);
			break;
		default:
			// A column named "password" gets a password input whose value is never filled in.
			if (name.equals("password"))
				writer.input("password", name, null);
			else
				writer.textInput(name, null, value);
		}
	}

	public String getFormValue(Request request) throws IOException {
		return request.getParameter(m_name);
	}
}
