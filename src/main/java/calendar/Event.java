/*
 * Represents one calendar entry, either loaded from an events row or built from a date and text.
 * It orders entries for the TreeSets that CalendarView and EventProvider fill. occursOn decides
 * whether a repeating entry falls on a given day, and clone lets EventProvider copy the entry onto
 * that day with its own start date.
 */
package calendar;

import db.Request;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import web.SelectOption;
import web.Util;

public class Event implements Comparable<Event>, Cloneable {
	protected EventProvider m_event_provider;
	protected int m_id, m_owner;
	protected Calendar m_start, m_end_date;
	protected String m_event_text, m_repeat, m_start_time, m_end_time, m_category;
	protected SelectOption m_location;

	public Event(EventProvider event_provider, ResultSet rs, String[] event_columns, Request request) {
		m_event_provider = event_provider;
		load(rs, event_columns, request);
	}

	/**
	 * Events built here keep id 0, so EventProvider.canEdit offers no edit link for them.
	 */
	public Event(EventProvider event_provider, Calendar date, String text) {
		m_event_provider = event_provider;
		m_start = (Calendar)date.clone();
		m_event_text = text;
	}

	private static Calendar calendar(Date date) {
		if (date == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	/**
	 * Used for optional columns: a missing column or any other SQLException reads as null instead
	 * of failing.
	 */
	private static String get(ResultSet rs, String column) {
		try {
			return rs.getString(column);
		} catch (SQLException e) {
			return null;
		}
	}

	protected void load(ResultSet rs, String[] event_columns, Request request) {
		try {
			// id, date and end_date are required columns; if any is missing, a RuntimeException is
			// thrown.
			m_id = rs.getInt("id");
			m_start = calendar(rs.getDate("date"));
			m_end_date = calendar(rs.getDate("end_date"));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		m_event_text = get(rs, "event");
		m_repeat = get(rs, "repeat");
		m_start_time = get(rs, "start_time");
		m_end_time = get(rs, "end_time");
		String owner = get(rs, "_owner_");
		// A null owner becomes 0, and a non-numeric one throws NumberFormatException.
		m_owner = owner == null ? 0 : Integer.parseInt(owner);
		m_category = get(rs, "category");
		if (get(rs, "location_text") != null)
			m_location = new SelectOption(get(rs, "location_text"), get(rs, "location"));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only m_start is copied, so a clone can take a new start day without moving the original;
		// the other object fields stay shared.
		Event event = (Event)super.clone();
		event.m_start = (Calendar)m_start.clone();
		return event;
	}

	@Override
	public int compareTo(Event event) {
		// Sorting goes by start first. Timed entries sort after untimed ones, with times compared
		// as strings, then by text, id and provider name. The last two keys keep distinct events
		// from collapsing in a TreeSet, which treats a zero result as a duplicate.
		int relation = m_start.compareTo(event.m_start);
		if (relation == 0 && m_start_time != null && event.m_start_time != null)
			relation = m_start_time.compareTo(event.m_start_time);
		else if (relation == 0 && m_start_time != null)
			relation = 1;
		else if (relation == 0 && event.m_start_time != null)
			relation = -1;
		if (relation == 0 && m_event_text != null && event.m_event_text != null)
			relation = m_event_text.compareTo(event.m_event_text);
		if (relation == 0)
			relation = Integer.compare(m_id, event.m_id);
		if (relation == 0)
			relation = m_event_provider.getName().compareTo(event.m_event_provider.getName());
		return relation;
	}

	public String getCategory() {
		return m_category;
	}

	public String getEventText() {
		return m_event_text;
	}

	public EventProvider getEventProvider() {
		return m_event_provider;
	}

	public int getID() {
		return m_id;
	}

	public SelectOption getLocation() {
		return m_location;
	}

	public int getOwner() {
		return m_owner;
	}

	public String getRepeat() {
		return m_repeat;
	}

	public Calendar getStartDate() {
		return m_start;
	}

	public String getStartTime() {
		return m_start_time;
	}

	public String getEndTime() {
		return m_end_time;
	}

	public boolean hasEndedBy(Calendar c) {
		return m_end_date != null && Util.diffDays(m_end_date, c) > 0;
	}

	public boolean occursOn(Calendar c) {
		// For "every week", 14 days after the start gives 14 % 7 == 0 and so true, while 10 days
		// gives false. Days before the start or after end_date never match, and "never" or any
		// unknown repeat matches only the start day. Monthly and yearly repeats compare day of
		// month, so a start on the 31st skips shorter months.
		int days = Util.diffDays(m_start, c);
		if (days < 0 || hasEndedBy(c))
			return false;
		if (days == 0 || m_repeat == null)
			return days == 0;
		switch (m_repeat) {
		case "every day": return true;
		case "every week": return days % 7 == 0;
		case "every other week": return days % 14 == 0;
		case "every month": return m_start.get(Calendar.DATE) == c.get(Calendar.DATE);
		case "every year": return m_start.get(Calendar.DATE) == c.get(Calendar.DATE) && m_start.get(Calendar.MONTH) == c.get(Calendar.MONTH);
		}
		return false;
	}

	public void setEventText(String event_text) {
		m_event_text = event_text;
	}

	public Event setRepeat(String repeat) {
		m_repeat = repeat;
		return this;
	}

	public void setStartDate(Calendar c) {
		m_start = (Calendar)c.clone();
	}
}
