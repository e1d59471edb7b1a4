/*
 * Lets custom code write a column's value in place of getValueHTML when writeValue is called.
 */
package db.column;

import db.Request;
import db.View;

import java.io.IOException;

public interface ColumnValueRenderer {
	void writeValue(View view, ColumnBase<?> column, Request request) throws IOException;
}
