/*
 * Base for modules whose inserted records announce themselves in the news feed. A subclass calls
 * createTable from init to make its table, named by the provider name and extended by any
 * duplicate columns. It passes its view definition through addHooks, whose insert hook then adds a
 * news row pointing at the new record. News later calls writeAddButton and writeItem to render a
 * button that opens an add dialog and a link that opens the record read-only.
 */
package social;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.NameValuePairs;
import db.Request;
import db.Site;
import db.ViewDef;

import java.io.IOException;

import web.HTMLWriter;

public class NewsProvider extends Module {
	protected String m_provider_name, m_action_text;
	/**
	 * Columns added to the provider's table by createTable and copied into the news row on insert.
	 * They must be set before createTable runs or they are not created; the default empty array
	 * copies nothing.
	 */
	private JDBCColumn[] m_duplicate_columns = new JDBCColumn[0];

	protected NewsProvider(String name, String action_text) {
		m_provider_name = name;
		m_action_text = action_text;
	}

	public String getActionText() {
		return m_action_text;
	}

	public String getProviderName() {
		return m_provider_name;
	}

	public void setDuplicateColumns(JDBCColumn[] columns) {
		m_duplicate_columns = columns;
	}

	protected void addColumns(JDBCTable table_def) {
		for (JDBCColumn column : m_duplicate_columns)
			table_def.add(column);
	}

	protected ViewDef addHooks(ViewDef view_def) {
		return view_def.addInsertHook((name_value_pairs, id, request) -> {
			// The feed row records this provider's name, the new record's id and the current
			// user's id, so a user must be present when a record is inserted.
			NameValuePairs news = new NameValuePairs().set("provider", m_provider_name).set("item_id", id).set("people_id", request.getUser().getId());
			for (JDBCColumn column : m_duplicate_columns)
				if (name_value_pairs.containsName(column.getName()))
					news.set(column.getName(), name_value_pairs.getBoolean(column.getName()));
			request.db.insert("news", news);
		});
	}

	protected void createTable(String columns, DBConnection db) {
		db.createTable(m_provider_name, columns);
		JDBCTable table_def = new JDBCTable();
		addColumns(table_def);
		db.getTable(m_provider_name).createMissingColumns(table_def, db);
	}

	@Override
	public void init(Site site, DBConnection db) {
	}

	public void writeAddButton(Request request) throws IOException {
		writeAddButton(null, m_provider_name, request);
	}

	protected void writeAddButton(String icon, String view_name, Request request) throws IOException {
		// The button label and dialog title come from the record name of the view named view_name,
		// so that view has to be resolvable on the site.
		String record_name = request.site.getViewDef(view_name).getRecordName();
		request.writer.aButtonOnClick("add " + record_name, "new Dialog({url:context+'/Views/" + HTMLWriter.js(view_name) +
			"/component?db_mode=ADD_FORM',title:'" + HTMLWriter.js(record_name) +
			"',owner:c_(this),on_close:function(){document.location=document.location}})");
	}

	public void writeItem(int item_id, Request request) throws IOException {
		// A null title falls back to the provider name as the link text.
		String title = request.db.lookupString(m_provider_name, "title", "id=" + item_id);
		request.writer.aOnClick(title != null ? title : m_provider_name, "new Dialog({url:context+'/Views/" + HTMLWriter.js(m_provider_name) +
			"/component?db_mode=READ_ONLY_FORM&db_key_value=" + item_id + "',owner:c_(this),width:'auto'})");
	}
}
