/*
 * Binds a relationship definition to one record of a view and renders the many side. getMany
 * builds a view of the related records, filtered by a relationship string of the form one
 * view|many view|key. values joins a many-to-many's related rows into text, and writeManyTableRow
 * writes a form row holding either checkboxes or the nested view.
 */
package db;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import web.HTMLWriter;

public class Relationship {
	private RelationshipDef m_def;
	private View m_one;

	Relationship(RelationshipDef def, View one) {
		m_def = def;
		m_one = one;
	}

	public View getMany(Request request) {
		View many = request.site.getViewDef(m_def.m_view_def_name).newView(request);
		// View.relationshipWhere splits this string again to build the WHERE clause; e.g. view
		// people, relationship phones and key 12 give people|phones|12.
		many.setRelationship(m_one.getViewDef().getName() + "|" + m_def.m_view_def_name + "|" + m_one.getKey());
		return many;
	}

	String values(Request request) {
		ManyToMany m2m = (ManyToMany)m_def;
		View many = getMany(request);
		String[] columns = m2m.m_many_table_columns.split(",");
		StringBuilder s = new StringBuilder();
		for (String[] row : request.db.readRows("SELECT " + m2m.m_many_table_columns + " FROM " + many.getViewDef().getFrom() + " WHERE " +
			many.relationshipWhere() + " ORDER BY " + m2m.m_many_table_columns)) {
			// Several display columns are joined with commas, a single one with line breaks.
			if (s.length() > 0)
				s.append(columns.length > 1 ? ", " : "<br />");
			s.append(HTMLWriter.encode(String.join(" ", row)));
		}
		return s.toString();
	}

	public void writeManyTableRow(String label, int num_columns, Request request) throws IOException {
		// Nothing is written for users lacking the view role, or for a record with no key yet,
		// such as an add form.
		if (!m_def.isVisible(request) || m_one.getKey() == null)
			return;
		HTMLWriter writer = request.writer;
		View many = getMany(request);
		// With no label, the title is the view name minus edit and people prefixes, with
		// underscores as spaces; e.g. people home_phone becomes home phone.
		String title = label != null ? label : many.getViewDef().getName().replace("edit ", "").replace("people ", "").replace('_', ' ');
		writer.write("<tr><td" + (m_def.m_span_form_cols ? " colspan=\"2\"" : "") + " class=\"label\">" + HTMLWriter.encode(title) +
			(m_def.m_span_form_cols ? "<br />" : "</td><td>"));
		if (m_def instanceof ManyToMany) {
			ManyToMany m2m = (ManyToMany)m_def;
			String many_table = many.getViewDef().getFrom();
			// The ids of rows already linked to this record decide which checkboxes start checked.
			List<String> linked = request.db.readValues("SELECT id FROM " + many_table + " WHERE " + many.relationshipWhere());
			// The hidden db_m2m field carries the link table and many table names next to the
			// checkboxes named m2m: plus the link table.
			writer.hiddenInput("db_m2m", m2m.m_link_table + "|" + many_table);
			for (String[] row : request.db.readRows("SELECT id," + m2m.m_many_table_columns + " FROM " + many_table + " ORDER BY " +
				m2m.m_many_table_columns)) {
				writer.write("<label class=\"m2m\">");
				if (linked.contains(row[0]))
					writer.setAttribute("checked", "checked");
				writer.input("checkbox", "m2m:" + m2m.m_link_table, row[0]);
				// The first column is the checkbox value and the rest form its label.
				writer.write(" " + HTMLWriter.encode(String.join(" ", Arrays.copyOfRange(row, 1, row.length))) + "</label> ");
			}
		} else
			many.writeComponent();
		writer.write("</td></tr>");
	}
}
