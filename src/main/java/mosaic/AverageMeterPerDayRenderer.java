/*
 * Renders the average change per day of a meter reading between the row being rendered and the row
 * rendered before it. The previous date and reading are kept in fields across calls, so the output
 * depends on the order in which rows are rendered.
 */
package mosaic;

import db.Request;
import db.View;
import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import web.Util;

public class AverageMeterPerDayRenderer
	implements ColumnValueRenderer
{
	private Calendar				m_c1 = Calendar.getInstance();
	private Calendar				m_c2 = Calendar.getInstance();
	private NumberFormat			m_nf;
	private java.util.Date			m_prev_date;
	private int						m_prev_value;
		
	
	public AverageMeterPerDayRenderer()
	{
		m_nf = NumberFormat.getNumberInstance();
		m_nf.setMaximumFractionDigits(2);
	}
	
	
	public void writeValue(
		View			view,
		ColumnBase<?>	column,
		Request			request)
		throws IOException
	{
		java.util.Date date = view.data().getDate("date");
		int value = view.data().getInt("meter");
		// The first call has no earlier reading, so it writes nothing and only records this row.
		if (m_prev_date != null)
		{
			m_c1.setTime(m_prev_date);
			m_c2.setTime(date);
			// If the earlier reading was 100, this one is 130 and diffDays returns 3, the cell
			// shows 10.
			double days = Util.diffDays(m_c1, m_c2);
			// A zero day gap writes nothing rather than dividing by zero.
			if (days != 0)
				request.writer.write(m_nf.format((value - m_prev_value) / days));
		}
		m_prev_date = date;
		m_prev_value = value;
	}
}
