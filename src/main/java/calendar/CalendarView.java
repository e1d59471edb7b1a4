/*
 * Renders a calendar component for a primary event provider in one of three views: today's events,
 * the next week's events grouped by day, or a month grid. getInstance pairs the provider with a
 * CalendarState kept in the session, so the checked providers and the shown month survive between
 * requests. Events from the primary provider and each included secondary provider are gathered
 * into a TreeSet ordered by Event.compareTo. They are then written with each provider's
 * formatting, color and optional edit dialog. Before drawing, the month view reads "date" and
 * "check" parameters to move the month or toggle a provider.
 */
package calendar;

import db.Request;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import web.HTMLWriter;
import web.Util;

public class CalendarView {
	public enum View { MONTH, DAY, UPCOMING }

	private EventProvider m_primary;
	private CalendarState m_state;
	private View m_view;

	public static CalendarView getInstance(String event_provider_name, String state_name, View view, Request request) {
		CalendarView calendar_view = new CalendarView();
		calendar_view.m_primary = EventProvider.getInstance(event_provider_name, request.site);
		// The session key is prefixed with "CalendarState:", so each state name gets its own
		// object. On first use site.newState creates it, any reflective failure becomes a
		// RuntimeException, and the new state is stored in the session.
		calendar_view.m_state = (CalendarState)request.getSessionAttribute("CalendarState:" + state_name);
		if (calendar_view.m_state == null) {
			try {
				calendar_view.m_state = (CalendarState)request.site.newState(CalendarState.class, state_name, request);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			request.setSessionAttribute("CalendarState:" + state_name, calendar_view.m_state);
		}
		calendar_view.m_view = view;
		return calendar_view;
	}

	/**
	 * The primary provider always comes first. A secondary provider is included when checked, or
	 * always when it shows no checkbox, and names that no longer resolve to a module are skipped.
	 */
	private List<EventProvider> providers(Request request) {
		ArrayList<EventProvider> providers = new ArrayList<EventProvider>();
		providers.add(m_primary);
		for (Map.Entry<String,Boolean> e : m_state.m_event_providers.entrySet()) {
			EventProvider event_provider = EventProvider.getInstance(e.getKey(), request.site);
			if (event_provider != null && (e.getValue() || !event_provider.showCheckBox()))
				providers.add(event_provider);
		}
		return providers;
	}

	private TreeSet<Event> events(Calendar from, Calendar to, Request request) {
		TreeSet<Event> events = new TreeSet<Event>();
		for (EventProvider event_provider : providers(request))
			event_provider.addEvents(events, from, to, m_state, null, null, request);
		return events;
	}

	private void writeEvent(Event event, boolean show_time, Request request) throws IOException {
		EventProvider event_provider = event.getEventProvider();
		StringBuilder s = new StringBuilder();
		event_provider.appendEvent(event, s, show_time, request);
		String js = event_provider.getEventEditJS(event, request);
		// The provider's color, when set, becomes the event box background. When there is edit JS,
		// the text is wrapped in a link that runs it and cancels navigation.
		request.writer.write("<div class=\"event\"" +
			(event_provider.getColor() != null ? " style=\"background-color:" + event_provider.getColor() + "\"" : "") + ">");
		if (js != null)
			request.writer.write("<a href=\"#\" onclick=\"" + HTMLWriter.encode(js) + ";return false\">").write(s.toString()).write("</a>");
		else
			request.writer.write(s.toString());
		request.writer.write("</div>");
	}

	private void writeList(Calendar from, Calendar to, Request request) throws IOException {
		String date = null;
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d");
		request.writer.write("<div class=\"event_list\">");
		for (Event event : events(from, to, request)) {
			String d = format.format(event.getStartDate().getTime());
			// Date headers are written only in the UPCOMING view, once per run of events with the
			// same formatted start day; the DAY view lists events with no headers.
			if (m_view == View.UPCOMING && !d.equals(date))
				request.writer.write("<div class=\"event_date\">" + d + "</div>");
			date = d;
			writeEvent(event, true, request);
		}
		request.writer.write("</div>");
	}

	public void writeComponent(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		Calendar today = Calendar.getInstance();
		if (m_view == View.DAY) {
			// The DAY view passes today as both bounds, so providers return only events on the
			// current day.
			writeList(today, today, request);
			return;
		}
		if (m_view == View.UPCOMING) {
			Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
			from.add(Calendar.DATE, 1);
			to.add(Calendar.DATE, 7);
			writeList(from, to, request);
			return;
		}
		String date = request.getParameter("date");
		// Only four digits, a dash and one or two month digits move the shown month. The month is
		// made zero-based and the day set to 1, so a month part of 3 becomes Calendar index 2.
		if (date != null && date.matches("\\d{4}-\\d{1,2}"))
			m_state.m_date.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5)) - 1, 1);
		String check = request.getParameter("check");
		// A toggle applies only to providers already in the state, so unknown names in "check" are
		// ignored; any value but "checked=true" unchecks.
		if (check != null && m_state.m_event_providers.containsKey(check))
			m_state.m_event_providers.put(check, "true".equals(request.getParameter("checked")));
		// URLEncoder turns spaces into '+', which is replaced by %20 because the name goes into a
		// path segment; the state name stays a query parameter.
		String url = request.getContext() + "/" + URLEncoder.encode(m_primary.getName(), StandardCharsets.UTF_8).replace("+", "%20") + "/calendar?state=" +
			URLEncoder.encode(m_state.m_name, StandardCharsets.UTF_8);
		writer.write("<div class=\"component calendar\" data-url=\"" + HTMLWriter.encode(url) + "\"><table><tr><td valign=\"top\">");
		if (m_state.m_menu != null) {
			writer.write("<ul class=\"nav nav-pills nav-stacked calendars\">");
			for (String name : m_state.m_menu) {
				EventProvider event_provider = EventProvider.getInstance(name, request.site);
				if (event_provider == null)
					continue;
				writer.write("<li>");
				// A checkbox appears only when the state allows it, the provider wants one and the
				// provider is a secondary one held in the state. Clicking it reloads the component
				// with the check and checked parameters.
				if (m_state.m_show_check_boxes && event_provider.showCheckBox() && m_state.m_event_providers.containsKey(name))
					writer.write("<input type=\"checkbox\"" + (m_state.m_event_providers.get(name) ? " checked" : "") +
						" onclick=\"var c=c_(this);c.replace(c.dataset.url+'&check=" + HTMLWriter.encode(HTMLWriter.js(name)) + "&checked='+this.checked)\" /> ");
				writer.write("<a href=\"" + request.getContext() + "/" + HTMLWriter.encode(name) + "\"" +
					(event_provider.getColor() != null ? " style=\"border-left:8px solid " + event_provider.getColor() + "\"" : "") + ">" +
					HTMLWriter.encode(name) + "</a></li>");
			}
			writer.write("</ul>");
		}
		writer.write("</td><td valign=\"top\">");
		Calendar month = (Calendar)m_state.m_date.clone();
		month.set(Calendar.DATE, 1);
		Calendar prev = (Calendar)month.clone(), next = (Calendar)month.clone();
		prev.add(Calendar.MONTH, -1);
		next.add(Calendar.MONTH, 1);
		String nav = "var c=c_(this);c.replace(c.dataset.url+'&date=";
		writer.write("<div class=\"calendar_head\">");
		writer.aButtonOnClick("<", nav + prev.get(Calendar.YEAR) + "-" + (prev.get(Calendar.MONTH) + 1) + "')");
		writer.write(" <span class=\"month\">" + new SimpleDateFormat("MMMM yyyy").format(month.getTime()) + "</span> ");
		writer.aButtonOnClick(">", nav + next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1) + "')");
		writer.write("</div>");
		m_primary.writeControls(false, request);
		Calendar from = (Calendar)month.clone();
		// The grid starts on the Sunday on or before the 1st. Calendar.SUNDAY is 1, so a 1st
		// falling on Wednesday (4) moves back 3 days.
		from.add(Calendar.DATE, 1 - from.get(Calendar.DAY_OF_WEEK));
		Calendar to = (Calendar)next.clone();
		to.add(Calendar.DATE, -1);
		// The end is the month's last day pushed forward to Saturday: a last day on Thursday (5)
		// gains 2 days.
		to.add(Calendar.DATE, 7 - to.get(Calendar.DAY_OF_WEEK));
		TreeSet<Event> events = events(from, to, request);
		boolean can_add = m_primary.canAdd(request);
		writer.write("<table class=\"month\"><tr><th>Sun</th><th>Mon</th><th>Tue</th><th>Wed</th><th>Thu</th><th>Fri</th><th>Sat</th></tr>");
		for (Calendar c = (Calendar)from.clone(); Util.diffDays(c, to) >= 0; c.add(Calendar.DATE, 1)) {
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				writer.write("<tr>");
			ArrayList<Event> days_events = new ArrayList<Event>();
			// Every event is scanned for every grid day, matching on start day only.
			for (Event event : events)
				if (Util.diffDays(event.getStartDate(), c) == 0)
					days_events.add(event);
			boolean has_own = false;
			for (Event event : days_events)
				has_own |= event.getEventProvider() == m_primary;
			writer.write("<td class=\"" + m_primary.getDayCSSClass(c, today) + (c.get(Calendar.MONTH) != month.get(Calendar.MONTH) ? " other_month" : "") +
				"\"><div class=\"day_number\">" + c.get(Calendar.DATE));
			// With one event per day set, the add link is hidden on days that already hold an
			// event from the primary provider.
			if (can_add && !(m_primary.m_one_event_per_day && has_own))
				writer.write(" <a class=\"add_event\" href=\"#\" onclick=\"new Dialog({url:context+'/Views/" +
					HTMLWriter.encode(HTMLWriter.js(m_primary.getName())) + "/component?db_mode=ADD_FORM&date=" + Util.dateString(c) +
					"',title:'Event',owner:c_(this)});return false\">+</a>");
			writer.write("</div>");
			for (Event event : days_events)
				writeEvent(event, true, request);
			writer.write("</td>");
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				writer.write("</tr>");
		}
		writer.write("</table></td></tr></table></div>");
	}
}
