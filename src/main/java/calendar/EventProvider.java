/*
 * A module that stores one kind of calendar event in its own table and feeds those events to
 * CalendarView. Chained setters choose the optional fields, locations table, filter columns,
 * reminders and registrations. init then creates or extends the tables to match, and newViewDef
 * builds the matching add and edit form. addEvents queries rows in a date range, limited by the
 * filter columns, and expands repeating rows into one cloned Event per matching day. handleRequest
 * serves the full calendar page at the module root and the reloadable component under "calendar".
 */
package calendar;

import db.AccessPolicy;
import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.OneToMany;
import db.Person;
import db.RecordOwnerAccessPolicy;
import db.Request;
import db.SelectRenderer;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;
import db.column.LookupColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import web.HTMLWriter;
import web.Table;
import web.Util;

public class EventProvider extends Module {
	/**
	 * Builds the location picker column over the locations table's text field, allowing no
	 * selection and allowing entries to be edited.
	 */
	public class Locations {
		public LookupColumn newColumn(String column) {
			return new LookupColumn(column, m_locations_table, "text").setAllowNoSelection(true).setAllowEditing();
		}
	}

	protected String m_events_table;
	protected String m_locations_table;
	protected Locations m_locations;
	/**
	 * Names of the extra columns added through addColumn; the array stays empty until init fills
	 * it.
	 */
	protected String[] m_event_columns = new String[0];
	protected boolean m_support_registrations;
	private String m_color;
	private boolean m_events_are_owned, m_events_can_repeat, m_events_have_category, m_events_have_color, m_events_have_end_time,
		m_events_have_start_time, m_show_check_box = true, m_show_on_menu = true, m_support_reminders;
	/**
	 * Package-level so that CalendarView can hide the add link on days where the primary provider
	 * already has an event.
	 */
	boolean m_one_event_per_day;
	/**
	 * Pairs of column and fixed value, kept in insertion order. They restrict every query and are
	 * preset as hidden fields in the form.
	 */
	private Map<String,String> m_filter_columns = new LinkedHashMap<String,String>();

	public EventProvider(String name) {
		m_name = name.replace("/", "");
		// Slashes are removed so the name can serve as a path segment. The default table name is
		// derived from it, e.g. "Staff Meetings" becomes "staff_meetings_events".
		m_events_table = m_name.toLowerCase().replace(' ', '_') + "_events";
	}

	public static EventProvider getInstance(String name, Site site) {
		// Strips slashes like the constructor does so lookups match; the cast throws if the module
		// by that name is not an EventProvider.
		return (EventProvider)site.getModule(name.replace("/", ""));
	}

	@Override
	public EventProvider addColumn(JDBCColumn column) {
		super.addColumn(column);
		return this;
	}

	public EventProvider addFilterColumn(String column, String value) {
		m_filter_columns.put(column, value);
		return this;
	}

	@Override
	public EventProvider setAccessPolicy(AccessPolicy access_policy) {
		super.setAccessPolicy(access_policy);
		return this;
	}

	@Override
	public EventProvider setOneTable(String one_table) {
		super.setOneTable(one_table);
		return this;
	}

	public EventProvider setAllowViewSwitching(boolean allow) {
		return this;
	}

	public EventProvider setColor(String color) {
		m_color = color;
		return this;
	}

	public String getColor() {
		return m_color;
	}

	public EventProvider setEventsAreOwned(boolean owned) {
		m_events_are_owned = owned;
		return this;
	}

	public EventProvider setEventsCanRepeat(boolean can_repeat) {
		m_events_can_repeat = can_repeat;
		return this;
	}

	public EventProvider setEventsHaveCategory(boolean have_category) {
		m_events_have_category = have_category;
		return this;
	}

	public EventProvider setEventsHaveColor(boolean have_color) {
		m_events_have_color = have_color;
		return this;
	}

	public EventProvider setEventsHaveEndTime(boolean have_end_time) {
		m_events_have_end_time = have_end_time;
		return this;
	}

	public EventProvider setEventsHaveStartTime(boolean have_start_time) {
		m_events_have_start_time = have_start_time;
		return this;
	}

	public EventProvider setEventsTable(String events_table) {
		m_events_table = events_table;
		return this;
	}

	public EventProvider setLocationsTable(String locations_table) {
		m_locations_table = locations_table;
		// Setting a locations table also creates the Locations helper, which newViewDef checks
		// for.
		m_locations = new Locations();
		return this;
	}

	public EventProvider setOneEventPerDay(boolean one_event_per_day) {
		m_one_event_per_day = one_event_per_day;
		return this;
	}

	public EventProvider setShowCheckBox(boolean show) {
		m_show_check_box = show;
		return this;
	}

	public boolean showCheckBox() {
		return m_show_check_box;
	}

	public EventProvider setShowOnMenu(boolean show) {
		m_show_on_menu = show;
		return this;
	}

	public boolean showOnMenu() {
		return m_show_on_menu;
	}

	public EventProvider setSupportRegistrations(boolean support) {
		m_support_registrations = support;
		return this;
	}

	public EventProvider setSupportReminders(Site site) {
		m_support_reminders = true;
		return this;
	}

	public boolean supportsReminders() {
		return m_support_reminders;
	}

	private String filter() {
		// Produces e.g. "true AND group_id='3'" for one filter. Values are escaped, column names
		// are inserted as given, and with no filters the result is just "true".
		StringBuilder where = new StringBuilder("true");
		for (Map.Entry<String,String> e : m_filter_columns.entrySet())
			where.append(" AND ").append(e.getKey()).append("='").append(DBConnection.escape(e.getValue())).append("'");
		return where.toString();
	}

	@Override
	public void init(Site site, DBConnection db) {
		// A null events table means nothing is stored; addEvents and canAdd check the same
		// condition.
		if (m_events_table == null)
			return;
		if (m_locations_table != null)
			db.createTable(m_locations_table, "text VARCHAR");
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("date", Types.DATE))
			.add(new JDBCColumn("end_date", Types.DATE))
			.add(new JDBCColumn("start_time", Types.TIME))
			.add(new JDBCColumn("end_time", Types.TIME))
			.add(new JDBCColumn("event", Types.VARCHAR))
			.add(new JDBCColumn("repeat", Types.VARCHAR))
			.add(new JDBCColumn("category", Types.VARCHAR))
			.add(new JDBCColumn("color", Types.VARCHAR))
			.add(new JDBCColumn("_owner_", "people"))
			.add(new JDBCColumn("_timestamp_", Types.TIMESTAMP));
		if (m_locations_table != null)
			table_def.add(new JDBCColumn(m_locations_table));
		// Filter columns are created as INTEGER, whatever their value strings hold.
		for (String column : m_filter_columns.keySet())
			table_def.add(new JDBCColumn(column, Types.INTEGER));
		for (JDBCColumn column : m_columns)
			table_def.add(column);
		// The events table is brought up to this definition, and _timestamp_ is then given a now()
		// default so inserted rows record their time.
		db.getTable(m_events_table, true).createMissingColumns(table_def, db);
		db.execute("ALTER TABLE " + m_events_table + " ALTER COLUMN _timestamp_ SET DEFAULT now()");
		ArrayList<String> event_columns = new ArrayList<String>();
		for (JDBCColumn column : m_columns)
			event_columns.add(column.getName());
		// Cached names of the extra columns. They are appended to the form and passed to each
		// Event that readEvent builds.
		m_event_columns = event_columns.toArray(new String[event_columns.size()]);
		if (m_support_reminders)
			db.createManyTable(m_events_table, m_events_table + "_reminders", "note VARCHAR,num_days INTEGER,email VARCHAR");
		if (m_support_registrations)
			db.createManyTable(m_events_table, m_events_table + "_registrations", "people_id INTEGER REFERENCES people ON DELETE CASCADE");
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		// Reminders and registrations get their own small view definitions; any other name except
		// the provider's own returns null.
		if (name.equals(m_events_table + "_reminders"))
			return new ViewDef(name).setRecordName("Reminder").setColumnNamesForm(new String[] { "note", "num_days", "email" })
				.setColumn(new Column("num_days").setDisplayName("days before"));
		if (name.equals(m_events_table + "_registrations"))
			return new ViewDef(name).setRecordName("Registration").setColumnNamesForm(new String[] { "people_id" })
				.setColumn(new LookupColumn("people_id", "people", "first,last").setDefaultToUserId().setIsReadOnly(true).setDisplayName("person"));
		if (!name.equals(m_name))
			return null;
		AccessPolicy access_policy = m_access_policy;
		// An explicit access policy wins. Otherwise owned events get a record-owner policy and
		// unowned ones allow everything.
		if (access_policy == null && m_events_are_owned)
			access_policy = new RecordOwnerAccessPolicy(true, true, true, true);
		else if (access_policy == null)
			access_policy = new AccessPolicy(true, true, true, true);
		ViewDef view_def = new EventViewDef(m_name, m_support_registrations)
			.setAccessPolicy(access_policy)
			.setDialogModes(new View.Mode[] { View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM })
			.setFrom(m_events_table)
			.setRecordName("Event")
			.setColumn(new Column("date").setIsRequired(true))
			.setColumn(new Column("event").setIsRequired(true))
			.setColumn(new Column("repeat")
				.setInputRenderer(new SelectRenderer(new String[] { "never", "every day", "every week", "every other week", "every month", "every year" })))
			.setColumn(new Column("category").setShowPreviousValuesDropdown(true))
			.setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsReadOnly(true).setDisplayName("posted by"));
		// The form order is date, optional times, event, location, category, color, repeat with
		// end_date, hidden filter columns, extra columns, and posted-by last.
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("date");
		if (m_events_have_start_time)
			columns.add("start_time");
		if (m_events_have_end_time)
			columns.add("end_time");
		columns.add("event");
		if (m_locations != null) {
			columns.add(m_locations_table + "_id");
			view_def.setColumn(m_locations.newColumn(m_locations_table + "_id").setDisplayName("location"));
		}
		if (m_events_have_category)
			columns.add("category");
		if (m_events_have_color)
			columns.add("color");
		if (m_events_can_repeat) {
			columns.add("repeat");
			columns.add("end_date");
		}
		for (Map.Entry<String,String> e : m_filter_columns.entrySet()) {
			columns.add(e.getKey());
			// The field is hidden, with the filter value as its default, so new events satisfy
			// filter() and show in this provider's calendar.
			view_def.setColumn(new Column(e.getKey()).setDefaultValue(e.getValue()).setIsHidden(true));
		}
		for (String column : m_event_columns)
			columns.add(column);
		if (m_events_are_owned)
			columns.add("_owner_");
		view_def.setColumnNamesForm(columns.toArray(new String[columns.size()]));
		if (m_support_reminders)
			view_def.addRelationshipDef(new OneToMany(m_events_table + "_reminders"));
		return view_def;
	}

	protected String select(String where) {
		String from = " FROM " + m_events_table + " e";
		// With locations, location_text and location are selected through a left join, and
		// Event.load turns them into its location; rows without a location keep it null.
		if (m_locations_table != null)
			from = ",l.text AS location_text,e." + m_locations_table + "_id AS location" + from + " LEFT JOIN " + m_locations_table + " l ON l.id=e." +
				m_locations_table + "_id";
		return "SELECT e.*" + from + " WHERE " + filter() + " AND " + where;
	}

	public void addAllEvents(ArrayList<Event> events, Request request) {
	}

	public void addEvents(Set<Event> events, Calendar from, Calendar to, CalendarState state, Set<String> categories, Set<String> locations,
		Request request) {
		if (m_events_table == null)
			return;
		ArrayList<Event> repeating = new ArrayList<Event>();
		// Fetches non-repeating rows dated from..to, plus repeating rows that start by 'to' and
		// whose end_date is absent or not before 'from'. A repeat of "never" counts as
		// non-repeating.
		ResultSet rs = request.db.select(select("date<='" + Util.dateString(to) + "' AND (date>='" + Util.dateString(from) +
			"' OR repeat IS NOT NULL AND repeat!='never' AND (end_date IS NULL OR end_date>='" + Util.dateString(from) + "'))"));
		try {
			while (rs.next()) {
				Event event = readEvent(rs, categories, locations, request);
				// Categories are collected only when the caller passes a set.
				if (categories != null && event.getCategory() != null)
					categories.add(event.getCategory());
				// Repeating rows are held back rather than added, so they appear only as per-day
				// copies.
				if (event.getRepeat() != null && !event.getRepeat().equals("never"))
					repeating.add(event);
				else
					events.add(event);
			}
			// The statement is closed once the loop finishes; a SQLException is rethrown
			// unchecked.
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Each day from 'from' to 'to', inclusive, is tried against every repeating row.
		if (repeating.size() > 0)
			for (Calendar c = (Calendar)from.clone(); Util.diffDays(c, to) >= 0; c.add(Calendar.DATE, 1))
				addRepeatingEvents(events, repeating, c);
	}

	protected void addRepeatingEvents(Set<Event> events, List<Event> repeating_events, Calendar c) {
		for (Event event : repeating_events)
			if (event.occursOn(c))
				try {
					// The copy takes the loop day as its start, so it compares differently from
					// the other days' copies and all of them stay in the set.
					Event e = (Event)event.clone();
					e.setStartDate(c);
					events.add(e);
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}
	}

	public void appendEvent(Event event, StringBuilder s, boolean show_time, Request request) {
		if (show_time && event.getStartTime() != null) {
			// Times are cut to their first five characters, e.g. "14:30:00" becomes "14:30".
			s.append("<span class=\"calendar_time_location\">").append(event.getStartTime().substring(0, 5));
			if (event.getEndTime() != null)
				s.append("-").append(event.getEndTime().substring(0, 5));
			s.append("</span> ");
		}
		if (event.getLocation() != null)
			s.append("<span class=\"calendar_time_location\">").append(HTMLWriter.encode(event.getLocation().getText())).append("</span> ");
		String text = event.getEventText();
		// Text already containing "<span" is appended as-is; any other text is HTML-encoded.
		if (text != null)
			s.append(text.contains("<span") ? text : HTMLWriter.encode(text));
	}

	public String getDayCSSClass(Calendar c, Calendar today) {
		return Util.diffDays(c, today) == 0 ? "today" : "day";
	}

	protected boolean canEdit(Event event, Request request) {
		Person user = request.getUser();
		// Id 0 marks an event that was not read from a row, so there is nothing to edit.
		if (event.getID() == 0 || user == null || m_events_table == null)
			return false;
		ViewDef view_def = request.site.getViewDef(m_name);
		// The edit permission comes from this provider's view definition. With owned events, only
		// the owner or an administrator passes the check.
		if (!view_def.getAccessPolicy().showEditButtons(request))
			return false;
		return !m_events_are_owned || user.isAdministrator() || event.getOwner() == user.getId();
	}

	protected String getEventEditJS(Event event, Request request) {
		if (!canEdit(event, request))
			return null;
		return "new Dialog({url:context+'/Views/" + HTMLWriter.js(m_name) + "/component?db_mode=EDIT_FORM&db_key_value=" + event.getID() +
			"',title:'Event',owner:c_(this)})";
	}

	protected Event readEvent(ResultSet rs, Set<String> categories, Set<String> locations, Request request) {
		return new Event(this, rs, m_event_columns, request);
	}

	public void listReminders(String date, Table table, Request request) throws IOException {
		// Lists every reminder across all events, ordered by event date, as one table row per
		// result row with nulls shown empty; each new row starts at column 0.
		for (String[] row : request.db.readRows("SELECT r.id,r.note,e.event,e.repeat,e.end_date,r.num_days,r.email,e.date FROM " + m_events_table +
			"_reminders r JOIN " + m_events_table + " e ON e.id=r." + m_events_table + "_id ORDER BY e.date"))
			for (int i = 0; i < row.length; i++) {
				if (i == 0)
					table.tr();
				table.td(row[i] == null ? "" : row[i]);
			}
	}

	public void writeControls(boolean printer_friendly, Request request) throws IOException {
	}

	public boolean canAdd(Request request) {
		// Adding needs a stored table, a signed-in user and the view's add permission.
		return m_events_table != null && request.getUser() != null && request.site.getViewDef(m_name).getAccessPolicy().showAddButton(null, request);
	}

	@Override
	public boolean handleRequest(Request request) throws IOException {
		// The base Module gets the request first. "calendar" serves the component alone, using the
		// state named in the request, and any other subpath is declined.
		if (super.handleRequest(request))
			return true;
		if ("calendar".equals(request.getPathSegment(1))) {
			CalendarView.getInstance(m_name, request.getParameter("state"), CalendarView.View.MONTH, request).writeComponent(request);
			return true;
		}
		if (request.getPathSegment(1) != null)
			return false;
		// The root path writes a full page whose calendar state is named after the provider.
		request.site.writePageOpen(m_name, request);
		CalendarView.getInstance(m_name, m_name, CalendarView.View.MONTH, request).writeComponent(request);
		request.close();
		return true;
	}
}
