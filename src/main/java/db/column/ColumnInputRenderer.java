/*
 * Lets custom code draw a column's input. Returning true tells the column that its input has been
 * written, so the default drawing is skipped.
 */
package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

public interface ColumnInputRenderer {
	boolean writeInput(View view, Form form, ColumnBase<?> column, View.Mode mode, String default_value, Request request) throws IOException;
}
