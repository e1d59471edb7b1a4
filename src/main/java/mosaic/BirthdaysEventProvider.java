/*
 * Supplies birthday events to the calendar, built from the people table rather than from a table
 * of its own. addAllEvents turns every stored birthday into a yearly repeating event. addEvents
 * selects only birthdays whose day of the year falls in the shown range, and handles a range that
 * wraps past the end of the year. It then moves each birthday into the displayed year. setWhere
 * adds an optional extra SQL condition to that query.
 */
package mosaic;

import calendar.CalendarState;
import calendar.Event;
import calendar.EventProvider;

import db.AccessPolicy;
import db.Request;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import web.Util;

public class BirthdaysEventProvider
	extends EventProvider
{
	private String						m_where;
	
	
	public BirthdaysEventProvider()
	{
		super("Birthdays");
		m_events_table = null;
		// All four flags are false, so no add, delete, edit or view buttons are offered for these
		// generated events.
		setAccessPolicy(new AccessPolicy(false, false, false, false));
		setColor("#FF851B");
		setShowCheckBox(false);
		setShowOnMenu(false);
	}

	
	@Override
	public void addAllEvents(
		ArrayList<Event>	events,
		Request				request)
	{
		ResultSet rs = request.db.select("SELECT first,last,birthday FROM people WHERE birthday IS NOT NULL");
		try
		{
			while (rs.next())
			{
				Calendar c = Calendar.getInstance();
				c.setTime(rs.getDate(3));
				// The stored birthday year is kept and the event repeats every year from it.
				events.add(new Event(this, c, Util.join(" ", new String[] { "Birthday:", rs.getString(1), rs.getString(2) }))
					.setRepeat("every year"));
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			request.abort(e);
		}
	}

	
	@Override
	public void addEvents(
		Set<Event>		events,
		Calendar		from,
		Calendar		to,
		CalendarState	state,
		Set<String>		categories,
		Set<String>		locations,
		Request			request)
	{
		String category = state.getCategory();
		// A specific category other than All or birthdays means these events are not wanted.
		if (category != null && !category.equals("All") && !category.equals("birthdays"))
			return;
		int to_day_of_year = to.get(Calendar.DAY_OF_YEAR);
		int from_day_of_year = from.get(Calendar.DAY_OF_YEAR);
		String sql = "SELECT first,last,birthday FROM people WHERE ";
		// A range from day 360 to day 5 wraps the year end, so it takes the OR branch and matches
		// days 360 and later or days 5 and earlier.
		if (to_day_of_year == from_day_of_year)
			sql += " EXTRACT(DOY FROM birthday)=" + to_day_of_year;
		else if (to_day_of_year > from_day_of_year)
			sql += " EXTRACT(DOY FROM birthday)>=" + from_day_of_year +
				" AND EXTRACT(DOY FROM birthday)<=" + to_day_of_year;
		else
			sql += " (EXTRACT(DOY FROM birthday)>=" + from_day_of_year +
				" OR EXTRACT(DOY FROM birthday)<=" + to_day_of_year + ")";
		// The extra condition is joined with AND, so it narrows the day-of-year match and cannot
		// widen it.
		if (m_where != null)
			sql += " AND " + m_where;
		ResultSet rs = request.db.select(sql);
		boolean added_category = false;
		try
		{
			while (rs.next())
			{
				Calendar c = Calendar.getInstance();
				c.setTime(rs.getDate(3));
				// In a wrapped range, a birthday on a day before from (for example day 3 when from
				// is 360) falls in the part after the year end, so it takes the year of to.
				if (to_day_of_year < from_day_of_year && c.get(Calendar.DAY_OF_YEAR) < from_day_of_year)
					c.set(Calendar.YEAR, to.get(Calendar.YEAR));
				else
					c.set(Calendar.YEAR, from.get(Calendar.YEAR));
				events.add(new Event(this, c, Util.join(" ", new String[] { "<span class=\"calendar_time_location\">Birthday:</span>", rs.getString(1), rs.getString(2) })));
				// The birthdays category is added at most once per call, and only when at least
				// one birthday was found.
				if (!added_category)
				{
					if (categories != null && !categories.contains("birthdays"))
						categories.add("birthdays");
					added_category = true;
				}
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	
	public BirthdaysEventProvider setWhere(
		String where)
	{
		m_where = where;
		return this;
	}
}
