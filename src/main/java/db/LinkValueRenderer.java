/*
 * Renders a column as a link whose address and text come from columns of the current row.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;

public class LinkValueRenderer implements ColumnValueRenderer {
	private String m_href_column, m_target, m_text_column;

	public LinkValueRenderer setHrefColumn(String href_column) {
		m_href_column = href_column;
		return this;
	}

	public LinkValueRenderer setTarget(String target) {
		m_target = target;
		return this;
	}

	public LinkValueRenderer setTextColumn(String text_column) {
		m_text_column = text_column;
		return this;
	}

	@Override
	public void writeValue(View view, ColumnBase<?> column, Request request) throws IOException {
		String href = view.data().getString(m_href_column);
		if (m_target != null)
			request.writer.setAttribute("target", m_target);
		if (href == null)
			href = "";
		else if (!href.contains(":"))
			href = "http://" + href;
		// The link text comes from the text column when one is set, otherwise from the raw address
		// column value.
		request.writer.a(view.data().getString(m_text_column != null ? m_text_column : m_href_column), href);
	}
}
