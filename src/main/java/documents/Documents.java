/*
 * Manages a documents table of uploaded files or web addresses as a news provider. init builds the
 * table from fixed and caller-added columns and also creates a documents_types lookup table.
 * newViewDef defines the form and list, where the filename column accepts either an upload or a
 * typed address. handleRequest streams a stored file as a download when given a numeric
 * db_key_value, and otherwise defers to the parent. Files live under the site base directory in
 * documents, optionally inside a per-row subdirectory named by the column set through
 * setDirColumn.
 */
package documents;

import db.DBConnection;
import db.Form;
import db.JDBCColumn;
import db.JDBCTable;
import db.Query;
import db.SelectRenderer;
import db.Request;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;
import db.column.FileColumn;
import db.column.LookupColumn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;

import social.NewsProvider;
import web.HTMLWriter;

public class Documents extends NewsProvider {
	/**
	 * These columns are added to the table definition in init, so they must be registered before
	 * init runs.
	 */
	private ArrayList<JDBCColumn> m_extra_columns = new ArrayList<JDBCColumn>();
	/**
	 * Name of a documents column whose value, when present, is a subdirectory of documents holding
	 * that row's file. Null means every file sits directly in documents.
	 */
	private String m_dir_column;

	public Documents() {
		super("documents", "posted a document");
	}

	public Documents addExtraColumn(JDBCColumn column) {
		m_extra_columns.add(column);
		return this;
	}

	public Documents setDirColumn(String dir_column) {
		m_dir_column = dir_column;
		return this;
	}

	/**
	 * Reads the filename and, if configured, the directory column for the row. Returns null when
	 * there is no row or no filename. For example, filename report.pdf with directory value board
	 * gives base/documents/board/report.pdf; the caller has already checked that id is all digits.
	 */
	private File getFile(String id, Request request) {
		String[] row = request.db.readRow("SELECT filename" + (m_dir_column != null ? "," + m_dir_column : "") + " FROM documents WHERE id=" +
			Integer.parseInt(id));
		if (row == null || row[0] == null)
			return null;
		return new File(request.site.getBaseDirectory(), "documents" + (row.length > 1 && row[1] != null ? "/" + row[1] : "") + "/" + row[0]);
	}

	@Override
	public boolean handleRequest(Request request) throws IOException {
		// Requests without a purely numeric db_key_value go to the parent handler, so only
		// download links reach the file code below.
		String id = request.getParameter("db_key_value");
		if (id == null || !id.matches("\\d+"))
			return super.handleRequest(request);
		File file = getFile(id, request);
		if (file == null || !file.exists()) {
			request.response.sendError(404);
			return true;
		}
		// The file is sent as octet-stream with an attachment disposition, so the browser
		// downloads it under its stored name.
		request.response.setContentType("application/octet-stream");
		request.response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		Files.copy(file.toPath(), request.response.getOutputStream());
		return true;
	}

	@Override
	public void init(Site site, DBConnection db) {
		// The url column is a flag marking filename as a web address rather than a stored file.
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("title", Types.VARCHAR))
			.add(new JDBCColumn("filename", Types.VARCHAR))
			.add(new JDBCColumn("url", Types.BOOLEAN))
			.add(new JDBCColumn("type", Types.VARCHAR))
			.add(new JDBCColumn("_owner_", Types.INTEGER));
		for (JDBCColumn column : m_extra_columns)
			table_def.add(column);
		// addColumns runs before the table is reconciled, so any columns it adds are also created
		// when missing.
		addColumns(table_def);
		db.getTable("documents", true).createMissingColumns(table_def, db);
		db.createTable("documents_types", "text VARCHAR");
		// The parent init runs last, after the documents tables exist.
		super.init(site, db);
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (name.equals("documents_types"))
			return new ViewDef(name).setRecordName("Type");
		if (!name.equals("documents"))
			return null;
		ViewDef view_def = new ViewDef(name)
			.setDefaultOrderBy("title")
			.setRecordName("Document")
			.setColumnNamesForm(new String[] { "title", "filename", "url", "type", "groups_id", "show_on_main_docs_page", "coho", "family", "_owner_" })
			.setColumnNamesTable(new String[] { "filename", "type" })
			.setColumn(new Column("url").setDisplayName("file is a web address"))
			.setColumn(new Column("title").setIsRequired(true))
			.setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsHidden(true))
			.setColumn(new Column("type")
				.setInputRenderer(new SelectRenderer(new Query("text", "documents_types", null, "text"), null, null).setAllowNoSelection(true)));
		// The filename cell is a link. Uploaded files link to the download handler by row id;
		// entries flagged as web addresses link straight to the address. With no filename, only
		// the title is shown.
		view_def.setColumn(new FileColumn("filename", view_def, "documents") {
			@Override
			public String getValueHTML(View view, Request request) {
				String filename = view.data().getString("filename"), title = view.data().getString("title");
				if (filename == null)
					return HTMLWriter.encode(title);
				// A value starting with http counts as a web address even when the url flag is not
				// set.
				boolean url = filename.startsWith("http") || view.data().getBoolean("url");
				return "<a href=\"" + HTMLWriter.encode(url ? filename : request.getContext() + "/Documents?db_key_value=" + view.data().getString("id")) +
					"\" target=\"_blank\">" + HTMLWriter.encode(title != null ? title : filename) + "</a>";
			}

			@Override
			public String getFormValue(Request request) throws IOException {
				// An uploaded file takes priority. The typed address in filename_url is used only
				// when no upload value came back and the address is not empty.
				String value = super.getFormValue(request);
				String url = request.getParameter("filename_url");
				if (value == null && url != null && url.length() > 0)
					return url;
				return value;
			}

			@Override
			public void writeInput(View view, Form form, View.Mode mode, String value, Request request) throws IOException {
				super.writeInput(view, form, mode, value, request);
				request.writer.write(" or web address ");
				request.writer.textInput("filename_url", null, null);
			}
		}.setDirColumn(m_dir_column).setDisplayName("file"));
		return addHooks(view_def);
	}
}
