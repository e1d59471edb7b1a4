/*
 * A concrete column with nothing added, which fixes ColumnBase's type parameter so chained setters
 * return Column.
 */
package db.column;

public class Column extends ColumnBase<Column> {
	public Column(String name) {
		super(name);
	}
}
