/*
 * A file column for uploaded pictures. After a file is saved it is loaded as an image and shrunk
 * in place when its larger side exceeds the maximum size, then a thumbnail is written under the
 * thumbs subdirectory. The cell shows that thumbnail linked to the full file.
 */
package db.column;

import db.Request;
import db.View;
import db.ViewDef;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import web.HTMLWriter;
import web.Images;

public class PictureColumn extends FileColumn {
	private int m_thumb_size, m_max_size;

	public PictureColumn(String name, ViewDef view_def, String directory, int thumb_size, int max_size) {
		super(name, view_def, directory);
		m_thumb_size = thumb_size;
		m_max_size = max_size;
	}

	/**
	 * Overridden to return PictureColumn, so chained setters keep the subtype.
	 */
	@Override
	public PictureColumn setDirColumn(String dir_column) {
		m_dir_column = dir_column;
		return this;
	}

	@Override
	public String getValueHTML(View view, Request request) {
		String filename = view.data().getString(m_name);
		if (filename == null)
			return "";
		String url = getURL(view, request);
		// The thumbnail URL keeps the file URL up to its last slash and appends thumbs/ plus the
		// filename, e.g. .../pictures/a.jpg becomes .../pictures/thumbs/a.jpg.
		return "<a href=\"" + HTMLWriter.encode(url) + "\" target=\"_blank\"><img src=\"" +
			HTMLWriter.encode(url.substring(0, url.lastIndexOf('/')) + "/thumbs/" + filename) + "\" /></a>";
	}

	@Override
	protected void saved(File dir, String filename) throws IOException {
		BufferedImage image = Images.load(new File(dir, filename).getPath());
		if (image == null)
			throw new IOException(filename + " is not a picture");
		// The resized copy is taken from thumbs/filename and moved over the original. This has to
		// happen before the real thumbnail is made, because that thumbnail then takes the same
		// thumbs/filename path.
		if (Math.max(image.getWidth(), image.getHeight()) > m_max_size) {
			Images.makeThumb(image, dir.getPath(), filename, m_max_size, true);
			new File(dir, "thumbs/" + filename).renameTo(new File(dir, filename));
		}
		Images.makeThumb(image, dir.getPath(), filename, m_thumb_size, true);
	}
}
