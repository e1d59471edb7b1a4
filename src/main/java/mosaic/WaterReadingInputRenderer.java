/*
 * Renders the meter input of the editable readings view, turning the add form into batch entry of
 * one reading per home for a single date.
 */
package mosaic;

import db.Form;
import db.Request;
import db.View;
import db.column.ColumnBase;
import db.column.ColumnInputRenderer;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.HTMLWriter;

public class WaterReadingInputRenderer implements ColumnInputRenderer {

	/**
	 * In add mode, hidden fields mark date as shared, meter as required, and homes_id and meter as
	 * per-row columns. Each home gets a row whose field names are prefixed r0, r1 and so on, and
	 * db_num_rows gives the count, so three homes yield r0 to r2 and a count of 3. Other modes
	 * write the plain meter input.
	 */
	public boolean writeInput(View view, Form form, ColumnBase<?> column, View.Mode mode, String default_value, Request request) throws IOException {
		if (mode == View.Mode.ADD_FORM) {
			HTMLWriter writer = request.writer;
			writer.hiddenInput("db_columns", "date");
			writer.hiddenInput("db_required_column", "meter");
			writer.hiddenInput("db_row_columns", "homes_id,meter");
			writer.write("<table><tr><th>Home</th><th>Reading</th></tr>");
			ResultSet rs = request.db.select("SELECT id,number FROM homes ORDER BY number");
			int num_homes = 0;
			try {
				while (rs.next()) {
					writer.write("<tr><td>");
					writer.hiddenInput("r" + num_homes + "homes_id", rs.getString(1));
					writer.write(rs.getString(2));
					writer.write("</td><td>");
					writer.textInput("r" + num_homes + "meter", null, null);
					writer.write("</td></tr>");
					num_homes++;
				}
				rs.getStatement().close();
			} catch (SQLException e) { throw new RuntimeException(e); }
			writer.hiddenInput("db_num_rows", Integer.toString(num_homes));
			writer.write("</table>");
		} else
			ColumnBase.writeInput("meter", default_value, view, request);
		return true;
	}

}
