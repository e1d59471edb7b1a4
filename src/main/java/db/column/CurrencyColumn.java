/*
 * A column that shows numbers as US-dollar amounts and is right-aligned by default.
 */
package db.column;

import db.Request;
import db.View;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyColumn extends Column {
	public CurrencyColumn(String name) {
		super(name);
		m_align = "right";
	}

	@Override
	public String getValueHTML(View view, Request request) {
		String value = view.data().getString(m_name);
		// For example "1234.5" becomes "$1,234.50". A null value gives an empty string, and text
		// that is not a number throws.
		return value == null ? "" : NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(value));
	}
}
