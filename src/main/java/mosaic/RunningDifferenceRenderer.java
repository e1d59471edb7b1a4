/*
 * Writes each row's value of one integer column as the change from the previously rendered row,
 * keeping the last value in the renderer instance, so the output depends on row order.
 */
package mosaic;

import db.Request;
import db.View;
import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;

public class RunningDifferenceRenderer implements ColumnValueRenderer {
    
    // INSTANCE VARIABLES
    
    private String m_column_name;
    /**
     * This starts at 0, so the first row prints its own value.
     */
    private int m_prev_value;
    
    // CONSTRUCTOR
    
    public RunningDifferenceRenderer(String column_name) {
        m_column_name = column_name;
    }
    
    // PUBLIC METHODS
    
    @Override
    public void writeValue(View view, ColumnBase<?> column, Request request) throws IOException {
        // For values 10, 15 and 12 in successive rows, the output is 10, 5 and -3.
        int value = view.data().getInt(m_column_name);
        request.writer.write(value - m_prev_value);
        m_prev_value = value;
    }

}
