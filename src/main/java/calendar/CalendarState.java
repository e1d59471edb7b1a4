/*
 * Holds per-session calendar settings that CalendarView reads and changes through package-level
 * fields. These are the secondary providers and whether each is checked, the menu of provider
 * names, whether checkboxes appear, and the month in view, which starts at the current time.
 */
package calendar;

import db.Request;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class CalendarState {
	String m_name, m_primary, m_category;
	String[] m_menu;
	Map<String,Boolean> m_event_providers = new LinkedHashMap<String,Boolean>();
	boolean m_show_check_boxes = true;
	Calendar m_date = Calendar.getInstance();

	public CalendarState(String name, EventProvider primary, Request request) {
		m_name = name;
		m_primary = primary == null ? name : primary.getName();
	}

	public void addEventProvider(EventProvider event_provider, boolean checked) {
		// The primary provider is never stored here, so it can never be unchecked.
		if (event_provider != null && !event_provider.getName().equals(m_primary))
			m_event_providers.put(event_provider.getName(), checked);
	}

	public String getCategory() {
		return m_category;
	}

	public void setMenu(String name, String[] items) {
		m_menu = items;
	}

	public void setShowCheckBoxes(boolean show_check_boxes) {
		m_show_check_boxes = show_check_boxes;
	}
}
