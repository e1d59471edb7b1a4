/*
 * Writes the HTML add or edit form for a view, using the parameter names that Commands.handle
 * reads. write emits hidden fields for the command, view definition, key and related-record
 * column, then the table of rows from writeBody and the submit and cancel controls. writeColumnRow
 * renders one column as a label beside either an input or a read-only value. It also records
 * boolean columns so unchecked boxes can be stored as false, and optional tabs split the table
 * into panels.
 */
package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;

import web.HTMLWriter;
import web.Tabs;

public class Form {
	protected View m_view;
	protected Request m_request;
	private Tabs m_tabs;
	private String m_first_tab;
	/**
	 * Names of the boolean inputs written so far, sent as db_bools so the handler can store
	 * unchecked boxes as false.
	 */
	private ArrayList<String> m_bools = new ArrayList<String>();

	public Form(View view, Request request) {
		m_view = view;
		m_request = request;
	}

	protected boolean isReadOnly() {
		return m_view.getMode() == View.Mode.READ_ONLY_FORM;
	}

	/**
	 * Must be called before write for the table to be wrapped in tabs; the first panel gets
	 * first_tab_label.
	 */
	public void newTabs(String id, String first_tab_label) {
		m_tabs = new Tabs(id, m_request.writer);
		m_first_tab = first_tab_label;
	}

	/**
	 * Closes the current form table, starts a new tab panel and reopens the table inside it. It
	 * needs newTabs to have been called, and belongs between write's tab open and close.
	 */
	public void tabsPanel(String label) throws IOException {
		m_request.writer.write("</table>");
		m_tabs.panel(label);
		m_request.writer.write("<table class=\"form\">");
	}

	public void write() throws IOException {
		HTMLWriter writer = m_request.writer;
		ViewDef view_def = m_view.getViewDef();
		boolean add = m_view.getMode() == View.Mode.ADD_FORM;
		writer.write("<form id=\"" + HTMLWriter.encode(view_def.getRecordName()) + "\" class=\"db_form\" method=\"post\" enctype=\"multipart/form-data\" " +
			"action=\"" + m_request.getContext() + "/db\" onsubmit=\"return view_submit(this)\"" +
			(view_def.m_on_success != null ? " data-on-success=\"" + HTMLWriter.encode(view_def.m_on_success) + "\"" : "") + ">");
		writer.hiddenInput("db_cmd", add ? "insert" : "update");
		writer.hiddenInput("db_view_def", view_def.getName());
		if (!add)
			writer.hiddenInput("db_key_value", m_view.getKey());
		String one_column = m_view.oneColumn();
		if (m_view.m_relationship != null)
			writer.hiddenInput("db_rel", m_view.m_relationship);
		// The related record's key is the text after the last '|' of the relationship string, so
		// 'a|12' gives 12.
		if (one_column != null)
			writer.hiddenInput(one_column, m_view.m_relationship.replaceAll(".*\\|", ""));
		if (m_tabs != null) {
			m_tabs.open();
			m_tabs.panel(m_first_tab);
		}
		writer.write("<table class=\"form\"" + (view_def.m_form_width != null ? " style=\"width:" + view_def.m_form_width + "\"" : "") + ">");
		writeBody();
		writer.write("</table>");
		if (m_tabs != null)
			m_tabs.close();
		// Written after the body so that it lists every boolean input that writeColumnRow added.
		writer.hiddenInput("db_bools", String.join(",", m_bools));
		if (!isReadOnly())
			writer.write("<input type=\"submit\" class=\"btn btn-default\" value=\"" + (add ? "add" : "save") + "\" /> ");
		writer.write("<a class=\"btn btn-default\" href=\"#\" " +
			"onclick=\"var d=Dialog.top();if(d)d.close();else{var c=c_(this);c.replace(c.dataset.url)}return false\">" + (isReadOnly() ? "close" : "cancel") +
			"</a></form>");
	}

	protected void writeBody() throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		for (String name : m_view.getColumnNamesForm()) {
			names.add(name);
			if (m_view.getRelationship(name) != null)
				m_view.getRelationship(name).writeManyTableRow(null, 1, m_request);
			else if (!name.equals(m_view.oneColumn()))
				writeColumnRow(name, m_view.getColumn(name));
		}
		// Relationships flagged to show on the form but absent from the column list are appended
		// at the end.
		for (RelationshipDef def : m_view.getViewDef().m_relationships)
			if (def.m_show_on_form && !names.contains(def.getName()))
				m_view.getRelationship(def.getName()).writeManyTableRow(null, 1, m_request);
	}

	public void writeColumnRow(String name, ColumnBase<?> column) throws IOException {
		if (!column.isVisible(m_request))
			return;
		HTMLWriter writer = m_request.writer;
		// A stored password is never put back into the form.
		String value = name.equals("password") ? null : m_view.data().getString(name);
		// Hidden columns carry their value in a hidden input on editable forms and show nothing on
		// read-only ones.
		if (column.isHidden()) {
			if (!isReadOnly())
				writer.hiddenInput(name, value);
			return;
		}
		if (isReadOnly() && !column.showOnReadOnlyForm())
			return;
		writer.write("<tr><td class=\"label\">" + HTMLWriter.encode(column.getDisplayName()) + (column.isRequired() ? "*" : "") + "</td><td>");
		if (isReadOnly() || column.isReadOnly(m_request))
			writer.write(m_view.getColumnHTML(name));
		else {
			if (m_view.getType(name) == Types.BOOLEAN || m_view.getType(name) == Types.BIT)
				m_bools.add(name);
			column.writeInput(m_view, this, m_view.getMode(), value, m_request);
		}
		writer.write("</td></tr>");
	}
}
