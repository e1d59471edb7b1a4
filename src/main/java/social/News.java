/*
 * Gathers news providers by name and renders a combined feed of recent items. Providers register
 * through addProvider. init creates the news table that provider insert hooks write into. write
 * renders each provider's add button, then the newest feed rows, and hands the display of each
 * item back to the provider that created its row.
 */
package social;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.Request;
import db.Site;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import web.HTMLWriter;

public class News extends Module {
	private Map<String,NewsProvider> m_providers = new HashMap<String,NewsProvider>();

	public void addProvider(NewsProvider provider, Site site, DBConnection db) {
		// A second provider with the same name replaces the first.
		m_providers.put(provider.getProviderName(), provider);
	}

	@Override
	public void init(Site site, DBConnection db) {
		db.createTable("news", "provider VARCHAR,item_id INTEGER,people_id INTEGER REFERENCES people ON DELETE CASCADE," +
			"_timestamp_ TIMESTAMP DEFAULT now()");
		JDBCTable table_def = new JDBCTable();
		for (JDBCColumn column : m_columns)
			table_def.add(column);
		db.getTable("news").createMissingColumns(table_def, db);
	}

	public void write(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"news\">");
		// Buttons follow HashMap iteration order, so their order is not fixed.
		for (NewsProvider provider : m_providers.values())
			provider.writeAddButton(request);
		// Only the 20 newest rows are read; rows whose coho value is false are left out, while
		// null and true pass.
		for (String[] row : request.db.readRows(
			"SELECT provider,item_id,people_id,_timestamp_ FROM news WHERE coho IS NOT FALSE ORDER BY _timestamp_ DESC LIMIT 20")) {
			NewsProvider provider = m_providers.get(row[0]);
			// Rows from providers not registered here are skipped, and so are rows whose item was
			// deleted. The item is looked up in the table named after the provider, which is the
			// table NewsProvider.createTable makes.
			if (provider == null || !request.db.rowExists(row[0], "id=" + row[1]))
				continue;
			writer.write("<div class=\"news_item\">" + HTMLWriter.encode(request.site.lookupName(row[2], request.db)) + " " +
				HTMLWriter.encode(provider.getActionText()) + " ");
			provider.writeItem(Integer.parseInt(row[1]), request);
			writer.write(" <span class=\"news_date\">");
			// Timestamp.valueOf expects the yyyy-mm-dd hh:mm:ss[.f...] form and throws
			// IllegalArgumentException otherwise.
			writer.writeDate(Timestamp.valueOf(row[3]));
			writer.write("</span></div>");
		}
		writer.write("</div>");
	}
}
