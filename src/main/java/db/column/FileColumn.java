/*
 * A column that stores the name of an uploaded file. The file is saved under a fixed directory,
 * optionally inside a subdirectory named by another column's value, and the column is shown as a
 * link to the file. getFormValue saves the uploaded part to disk, calls the saved hook, and
 * returns the cleaned filename to be stored in the row.
 */
package db.column;

import db.Form;
import db.Request;
import db.View;
import db.ViewDef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.Part;

import web.HTMLWriter;

public class FileColumn extends Column {
	/**
	 * m_dir_column names the column whose value picks the subdirectory. m_title_column names the
	 * column used as the link text.
	 */
	protected String m_directory, m_dir_column, m_title_column;

	/**
	 * view_def is not stored.
	 */
	public FileColumn(String name, ViewDef view_def, String directory) {
		super(name);
		m_directory = directory;
	}

	public FileColumn setDirColumn(String dir_column) {
		m_dir_column = dir_column;
		return this;
	}

	public FileColumn setTitleColumn(String title_column) {
		m_title_column = title_column;
		return this;
	}

	protected String getPath(String dir_value, Request request) {
		// The subdirectory is added only when a directory column is set and its value is not null.
		// Directory "files" with value "7" gives "files/7".
		return m_directory + (m_dir_column != null && dir_value != null ? "/" + dir_value : "");
	}

	protected String getURL(View view, Request request) {
		return request.getContext() + "/" + getPath(view.data().getString(m_dir_column), request) + "/" + view.data().getString(m_name);
	}

	@Override
	public String getValueHTML(View view, Request request) {
		String filename = view.data().getString(m_name);
		if (filename == null)
			return "";
		String title = m_title_column != null ? view.data().getString(m_title_column) : null;
		return "<a href=\"" + HTMLWriter.encode(getURL(view, request)) + "\" target=\"_blank\">" + HTMLWriter.encode(title != null ? title : filename) +
			"</a>";
	}

	@Override
	public void writeInput(View view, Form form, View.Mode mode, String value, Request request) throws IOException {
		if (value != null)
			request.writer.write(HTMLWriter.encode(value) + "<br />");
		request.writer.input("file", m_name, null);
	}

	@Override
	public String getFormValue(Request request) throws IOException {
		Part part = request.getPart(m_name);
		// Returns null when there is no part, an empty upload or no submitted filename, meaning no
		// new file was sent.
		if (part == null || part.getSize() == 0 || part.getSubmittedFileName() == null)
			return null;
		// Backslashes become slashes so getName drops any client path, and every character other
		// than word characters, dots, spaces and hyphens becomes an underscore. "C:\docs\a#b.pdf"
		// becomes "a_b.pdf".
		String filename = new File(part.getSubmittedFileName().replace('\\', '/')).getName().replaceAll("[^\\w. -]", "_");
		// The subdirectory comes from the submitted value of the directory column, not from the
		// stored row.
		File dir = new File(request.site.getBaseDirectory(), getPath(request.getParameter(m_dir_column), request));
		dir.mkdirs();
		try (InputStream in = part.getInputStream()) {
			// An existing file with the same name is overwritten.
			Files.copy(in, new File(dir, filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Runs after the file has been written, so subclasses can work on the saved file. It does
		// nothing here.
		saved(dir, filename);
		return filename;
	}

	protected void saved(File dir, String filename) throws IOException {
	}

	/**
	 * The link URL is the context, then url_prefix, then key_value. The filename is used as the
	 * link text when title is null.
	 */
	public static void writeLink(String title, String filename, String url_prefix, String key_value, Request request) throws IOException {
		request.writer.setAttribute("target", "_blank");
		request.writer.a(title != null ? title : filename, request.getContext() + url_prefix + key_value);
	}
}
