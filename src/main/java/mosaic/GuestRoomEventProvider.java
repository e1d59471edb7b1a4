/*
 * Extends a calendar event provider so that each guest room stay is a daily repeating event from
 * its first night to its last, and ended stays can be turned into invoices in the Accounting
 * module. init adds the guest and invoiced columns and, when an invoice account is set, registers
 * the provider with Accounting; newViewDef builds the stay form on those columns. For each
 * calendar day, addRepeatingEvents orders that day's copies of stays and can put all but the first
 * on a waiting list. writeInvoices, reached from nightly or an invoice request, charges nights
 * times a rate to the owner's family and sets invoiced, which then withholds the edit script from
 * non-administrators.
 */
package mosaic;

import accounting.Accounting;
import accounting.AccountingModule;

import calendar.CalendarState;
import calendar.CalendarView;
import calendar.Event;
import calendar.EventProvider;
import calendar.EventViewDef;

import db.AccessPolicy;
import db.DBConnection;
import db.FormHook;
import db.JDBCColumn;
import db.JSONField;
import db.OrderBy;
import db.Query;
import db.Request;
import db.SectionDef;
import db.Site;
import db.View;
import db.ViewDef;
import db.ViewState;
import db.YearFilter;
import db.column.Column;
import db.column.LookupColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import web.AdminTask;
import web.HTMLWriter;
import web.SelectOption;
import web.Table;
import web.Util;

/** An event provider for guest room usage.
 *  Adds invoicing of stays.
 */
public class GuestRoomEventProvider extends EventProvider implements AccountingModule
{
	
	/**
	 * Raw HTML that writeControls writes in place of the high season legend when set.
	 */
	private String m_controls;
	/**
	 * Built on the first accounting pane request and reused by later requests.
	 */
	private ViewDef m_accounting_view_def;
	
	/**
	 * Event that also carries the invoiced flag and the row timestamp, used to order stays that
	 * fall on the same day.
	 */
	private final class GuestRoomEvent extends Event
	{
		/** see GuestRoomEvent.load */
		
		boolean m_invoiced;
		/**
		 * Row timestamp from _timestamp_; breaks ties between stays with equal start dates, the
		 * earlier timestamp sorting first.
		 */
		private Timestamp m_timestamp;

		
		
		GuestRoomEvent(EventProvider event_provider, ResultSet rs, String[] event_columns, Request request)
		{
			super(event_provider, rs, event_columns, request);
		}
		
		
		
		/** compareTo startDate, timestamp */
		
		public int compareTo(Event event)
		{
			// Comparisons with other event types use the base ordering; only two GuestRoomEvents
			// use the timestamp tie-break.
			if (!(event instanceof GuestRoomEvent))
				return super.compareTo(event);
			int relation = m_start.compareTo(event.getStartDate());
			if (relation == 0)
				relation = m_timestamp.compareTo(((GuestRoomEvent)event).m_timestamp);
			return relation;
		}
		
		
		
		/** set database fields in GuestRoomEvent */
		
		protected void load(ResultSet rs, String[] event_columns, Request request)
		{
			super.load(rs, event_columns, request);
			try
			{
				// Columns are read by name; if either is absent the SQLException is ignored and
				// the fields keep their defaults.
				m_invoiced = rs.getBoolean("invoiced");
				m_timestamp = rs.getTimestamp("_timestamp_");
			}
			catch (SQLException e) {}
		}
		
		
		
	}

	
	/**
	 * Description written on each invoice line.
	 */
	@JSONField
	private String m_fee_description = "Guest Room Fee";
	
	/**
	 * Account the invoices are posted to; zero turns invoicing off: init does not register with
	 * Accounting, nightly does nothing and invoiced stays stay editable.
	 */
	@JSONField
	private int m_invoice_account_id;
	
	/**
	 * Per-night charge, used for every stay unless guest rates are on and the stay is marked
	 * guest.
	 */
	@JSONField
	private int m_rate;
	
	/**
	 * When true the owner's name is shown before any notes.
	 */
	@JSONField
	private boolean m_show_owner = true;
	
	/**
	 * Per-night charge for stays marked as sponsored guest.
	 */
	@JSONField
	private int m_sponsored_guest_rate;
	
	/**
	 * Not a JSON field, so only setSupportGuestRate sets it; it must be set before init, which
	 * decides from it whether to add the guest column.
	 */
	private boolean m_support_guest_rate;
	
	private boolean m_support_high_season;
	
	/**
	 * When true, only the first stay on a day is a booking and the rest are shown as waiting list.
	 */
	@JSONField
	private boolean m_support_waiting_list;
	
	
	
	public GuestRoomEventProvider(String name, Site site)
	{
		super(name);
		// Stays belong to the person who posts them and repeat, which addRepeatingEvents relies on
		// to place a stay on each of its nights.
		setEventsAreOwned(true);
		setEventsCanRepeat(true);
	}
	
	
	
	/** sorted repeat event dates */

	protected void addRepeatingEvents(Set<Event> events, List<Event> repeating_events, Calendar c)
	{
		// Ordered by GuestRoomEvent.compareTo; since every copy's start date is set to the same
		// day c, the row timestamp decides, so the earliest booking comes first.
		TreeSet<GuestRoomEvent> days_events = new TreeSet<GuestRoomEvent>();
		for (int i = 0; i < repeating_events.size(); i++)
		{
			GuestRoomEvent repeating_event = (GuestRoomEvent)repeating_events.get(i);
			// Skip stays that have ended by this day or do not occur on it.
			if (repeating_event.hasEndedBy(c) || !repeating_event.occursOn(c))
				continue;
			try
			{
				// The stored repeating event is cloned so it stays unchanged; the copy drops its
				// repeat and is moved to day c.
				GuestRoomEvent event = (GuestRoomEvent)repeating_event.clone();
				event.setRepeat(null);
				event.setStartDate(c);
				days_events.add(event);
			}
			catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
		}
		int num_events = 0;
		for (Event event: days_events)
		{
			// Example: three stays on one day give one normal entry and two marked (waiting list).
			if (m_support_waiting_list && num_events > 0)
				event.setEventText("(waiting list)");
			events.add(event);
			num_events++;
		}
	}



	/** append guest */
	
	public void appendEvent(Event event, StringBuilder s, boolean show_time, Request request)
	{
		SelectOption location = event.getLocation();
		if (location != null)
		{
			s.append(location.getText());
			s.append(" - ");
		}
		String event_text = event.getEventText();
		// The owner's name shows when m_show_owner is set or there are no notes, so an entry is
		// never empty; the dash only appears when both owner and notes are shown.
		if (m_show_owner || event_text == null || event_text.length() == 0)
			s.append(request.site.lookupName(Integer.toString(event.getOwner()), request.db));
		if (event_text != null && event_text.length() > 0)
		{
			if (m_show_owner)
				s.append(" - ");
			s.append(event_text);
		}
		// On the Accounting page the invoiced state is read fresh from the table rather than from
		// the loaded event; the link posts to <name>/<id>/invoice, which handleRequest routes to
		// writeInvoices, then reloads the panel.
		if ("Accounting".equals(request.getSessionAttribute("current page")))
		{
			if (request.db.lookupBoolean(new Query("invoiced", m_events_table, "id=" + event.getID())))
				s.append("<br />invoiced");
			else
			{
				s.append("<br /><a class=\"btn btn-default btn-xs\" href=\"#\" onclick=\"XHR_post(context+'/");
				s.append(m_name);
				s.append("/");
				s.append(event.getID());
				s.append("/invoice',null,function(){$('panel').replace();});return false;\">invoice</a>");
			}
		}
	}
	

	
	public String getAccountingLabel()
	{
		return m_name;
	}


	
	/** css class for today and high season days */
	
	public String getDayCSSClass(Calendar c, Calendar today)
	{
		// Today takes precedence over high season.
		if (Util.diffDays(c, today) == 0)
			return "today";
		// High season is November 24 to 30, December 21 to 31 and January 1 to 3; MONTH is
		// compared with the Calendar constants, so its zero base needs no offset.
		if (m_support_high_season)
		{
			int date = c.get(Calendar.DATE);
			int month = c.get(Calendar.MONTH);
			if (month == Calendar.JANUARY && date <= 3)
				return "peak";
			if (month == Calendar.NOVEMBER && date >= 24)
				return "peak";
			if (month == Calendar.DECEMBER && date >= 21)
				return "peak";
		}
		return "day";
	}
	


	@Override
	protected String getEventEditJS(Event event, Request request)
	{
		// Administrators can always edit; others get no edit script for an invoiced stay while
		// invoicing is active.
		db.Person user = request.getUser();
		if (user != null && user.isAdministrator())
			return super.getEventEditJS(event, request);
		if (m_invoice_account_id != 0 && ((GuestRoomEvent)event).m_invoiced)
			return null;
		return super.getEventEditJS(event, request);
	}



	/** accounting pane, invoice, report */
	
	public boolean handleRequest(Request request) throws IOException
	{
		// Segment 1 names the action, except for invoice links where segment 1 is the event id and
		// segment 2 is invoice, as built in appendEvent.
		if ("accounting pane".equals(request.getPathSegment(1)))
		{
			writeAccountingPane(request);
			return true;
		}
		if ("invoice".equals(request.getPathSegment(2)))
		{
			writeInvoices(request.getPathSegment(1), request.db);
			return true;
		}
		if ("report".equals(request.getPathSegment(1)))
		{
			writeReport(request);
			return true;
		}
		return super.handleRequest(request);
	}


	
	public boolean hasReport()
	{
		return false;
	}


	
	/** add guest and invoiced columns */
	
	public void init(Site site, DBConnection db)
	{
		// Columns are added before super.init runs.
		if (m_support_guest_rate)
			addColumn(new JDBCColumn("guest", Types.BOOLEAN));
		addColumn(new JDBCColumn("invoiced", Types.BOOLEAN));
		if (m_invoice_account_id != 0)
			((Accounting)site.getModule("Accounting")).addModule(this);
		super.init(site, db);
	}
	
	
	
	@SuppressWarnings("serial")
	public ViewDef newViewDef(String name, Site site)
	{
		// Other view names go to the base provider.
		if (!name.equals(m_name))
			return super.newViewDef(name, site);
		ViewDef view_def = new EventViewDef(m_name, m_support_registrations);
		
		view_def.addFormHook(new FormHook()
		{
			public void after(View view, View.Mode mode, boolean printer_friendly, Request request) throws IOException
			{
				// An empty last night takes the first night's value, making a one-night stay.
				request.writer.javascript("var e=$('Event').elements['end_date'];if(!e.value)e.value=$('Event').elements['date'].value");
			}
		});

		view_def.setDialogModes(new View.Mode[] {View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM});
		view_def.setFrom(m_events_table);
		view_def.setRecordName("Event");
		ArrayList<String> column_names_form = new ArrayList<String>();
		
		if (m_locations != null)
		{
			column_names_form.add(m_locations_table + "_id");
			view_def.setColumn(m_locations.newColumn(m_locations_table + "_id")
				.setDisplayName("location")
				.setIsRequired(true));
		}
		
		column_names_form.add("date");
		view_def.setColumn(new Column("date")
			.setDisplayName("first night")
			.setIsRequired(true));

		column_names_form.add("end_date");
		view_def.setColumn(new Column("end_date")
			.setDisplayName("last night")
			.setIsRequired(true));
		
		column_names_form.add("event");
		view_def.setColumn((new Column("event").setDisplayName("notes")));

		if (m_support_guest_rate)
			view_def.setColumn(new Column("guest").setDisplayName("sponsored guest - $" + m_sponsored_guest_rate + "/night"));
		// Only the administrator role can view invoiced, though it is also listed in the form
		// columns below.
		view_def.setColumn(new Column("invoiced").setViewRole("administrator"));
		
		// hidden, a stay repeats every day until end_date
		column_names_form.add("repeat");
		view_def.setColumn(new Column("repeat").setDefaultValue("every day").setIsHidden(true));
		
		column_names_form.add("_owner_");
		LookupColumn owner_column = (LookupColumn)new LookupColumn("_owner_", "people", "first,last")
			.setDisplayName("posted by")
			.setDefaultToUserId();
		// Without a role the owner can't be changed in the form and defaults to the current user.
		if (m_role == null)
			owner_column.setIsReadOnly(true);
		view_def.setColumn(owner_column);

		if (m_support_guest_rate)
			column_names_form.add("guest");
		column_names_form.add("invoiced");
		view_def.setColumnNamesForm(column_names_form.toArray(new String[column_names_form.size()]));
		return view_def;
	}



	/** invoices */
	
	public void nightly(Site site, DBConnection db)
	{
		if (m_invoice_account_id != 0)
			writeInvoices(null, db);
	}

	
	
	/** return GuestRoomEvent */
	
	protected Event readEvent(ResultSet rs, Set<String> categories, Set<String> locations, Request request)
	{
		// Every row becomes a GuestRoomEvent, which addRepeatingEvents and getEventEditJS cast to;
		// the category and location sets are not used.
		return new GuestRoomEvent(this, rs, m_event_columns, request);
	}
	
	
	
	public GuestRoomEventProvider setControls(String controls)
	{
		m_controls = controls;
		return this;
	}

	
	
	/**
	 * Call before init and newViewDef, which read this flag.
	 */
	public GuestRoomEventProvider setSupportGuestRate(boolean support_guest_rate)
	{
		m_support_guest_rate = support_guest_rate;
		return this;
	}

	
	
	/** enables highlighting of high season days */
	
	public GuestRoomEventProvider setSupportHighSeason(boolean support_high_season)
	{
		m_support_high_season = support_high_season;
		return this;
	}




	/** invoices view, events view and guest room calendar */
	
	@SuppressWarnings("serial")
	private void writeAccountingPane(Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		Table table = new Table(writer).addStyle("padding", "20px");
		
		writer.setAttribute("valign", "top");
		table.td();
		// Limits the invoices view, for this session, to invoices on this provider's account.
		ViewState.setBaseFilter("invoices", "type='Invoice' AND accounts_id=" + m_invoice_account_id, request);
		request.site
			.newView("invoices", request)
			.writeComponent();
		
		writer.setAttribute("valign", "top");
		table.td();
		// Created lazily on the first pane request.
		if (m_accounting_view_def == null)
			m_accounting_view_def = newPrivateViewDef(m_events_table, request.site)
				.addFeature(new YearFilter("transactions"))
				.setAllowQuickEdit(true)
				.setDefaultOrderBy("date")
				.setRecordName("Event")
				.setColumn(new LookupColumn("_owner_", "people", "first,last"))
				.setColumnNamesTable(new String[] {"date", "end_date", "_owner_", "invoiced"});
		m_accounting_view_def
			.newView(request)
			.writeComponent();
		
		writer.setAttribute("valign", "top");
		table.td();
		// The pane's calendar state, for the provider named Guest Room, is created once per
		// session under its own key, apart from the main calendar's state.
		if (request.getSessionAttribute("CalendarState:Accounting Guest Room") == null)
		{
			CalendarState state = new CalendarState("Accounting Guest Room", EventProvider.getInstance("Guest Room", request.site), request);
			request.setSessionAttribute("CalendarState:Accounting Guest Room", state);
		}
		CalendarView.getInstance("Guest Room", "Accounting Guest Room", CalendarView.View.MONTH, request).writeComponent(request);
		
		table.close();
	}



	/** high season legend, report link */
	
	public void writeControls(boolean printer_friendly, Request request) throws IOException
	{
		if (!printer_friendly)
		{
			if (m_controls != null)
				request.writer.write(m_controls);
			else if (m_support_high_season)
				request.writer.write("<div style=\"padding:10px\"><span class=\"peak\" style=\"border:1px solid black\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span> High Season</div>");
			request.writer
				.write("<a href=\"")
				.write(request.getContext())
				.write("/")
				.write(m_name)
				.write("/report\" target=\"_blank\">Annual Report</a>");
		}
	}
	
	

	/** invoices the stay with the given id, or all uninvoiced stays that have ended */
	
	public void writeInvoices(String id, DBConnection db)
	{
		// Non-digit ids invoice nothing. A null id selects every uninvoiced stay whose last night
		// was yesterday or earlier, so a stay is never invoiced before it ends.
		if (id != null && !id.matches("\\d+"))
			return;
		String columns = "id,date,end_date,_owner_";
		if (m_support_guest_rate)
			columns += ",guest";
		
		// stays that ended by yesterday
		
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		
		// invoiced IS NOT TRUE also matches rows where invoiced is null.
		ResultSet rs = db.select(new Query(columns, m_events_table, 
			(id != null ? "id=" + id : "end_date <='" + Util.dateString(yesterday) + "'") + " AND invoiced IS NOT TRUE"));
		
		try
		{
			Calendar first_night = Calendar.getInstance();
			Calendar last_night = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			while (rs.next())
			{
				first_night.setTime(rs.getDate(2));
				last_night.setTime(rs.getDate(3));
				// Nights count inclusively: first night March 1 and last night March 3 give 3
				// nights, at a rate of 40 an amount of 120.
				int num_days = Util.diffDays(first_night, last_night) + 1;
				// Column 5 is only selected when guest rates are on, and the condition only reads
				// it then.
				double amount = num_days * (m_support_guest_rate ? (rs.getBoolean(5) ? m_sponsored_guest_rate : m_rate) : m_rate);
				// The invoice goes to the family of the stay's owner.
				String families_id = db.lookupString("people", "families_id", "id=" + rs.getString(4));
				// Invoice is dated the last night.
				Accounting.addInvoice(Integer.toString(m_invoice_account_id), families_id, df.format(last_night.getTime()), m_fee_description, amount, db);
				// Each stay is marked right after its invoice is added, so later runs skip it.
				db.update(m_events_table, "invoiced=TRUE", "id=" + rs.getString(1));
			}
			rs.getStatement().close();
		}
		catch (SQLException e) { throw new RuntimeException(e); }
	}



	/** Annual report of guest room nights per family for the requested year */
	
	@SuppressWarnings("serial")
	@AdminTask
	public void writeReport(final Request request) throws IOException
	{
		// Year comes from the year parameter, defaulting to the current year.
		final int year = request.getInt("year", Calendar.getInstance().get(Calendar.YEAR));
		// Read-only: the policy turns off add, delete, edit and view buttons; rows join owner and
		// family and are grouped under family name separator rows.
		ViewDef view_def = new ViewDef("guest_room_events")
			.setAccessPolicy(new AccessPolicy(false, false, false, false))
			.setDefaultOrderBy("date")
			.setFrom(m_events_table
				+ " JOIN people ON " + m_events_table + "._owner_=people.id "
				+ "JOIN families ON people.families_id=families.id")
			.setAllowSorting(false)
			.setSectionDef(new SectionDef("name", SectionDef.Type.SEPARATOR_ROWS, new OrderBy("name,date")))
			.setShowHead(false)
			.setColumnNamesTable(new String[] { "date", "end_date", "num_nights" })
			.setColumn(new Column("date").setDisplayName("first night"))
			.setColumn(new Column("end_date").setDisplayName("last night"))
			.setColumn(new Column("num_nights")
			{
				// clip to year
				
				public double getDouble(View view, Request request)
				{
					// Stays crossing the year are clipped: first night December 30 of the prior
					// year and last night January 2 count January 1 to 2, so 2 nights.
					Calendar date = view.data().getCalendar("date");
					if (date.get(Calendar.YEAR) < year)
						date.set(year, Calendar.JANUARY, 1);
					Calendar end_date = view.data().getCalendar("end_date");
					if (end_date.get(Calendar.YEAR) > year)
						end_date.set(year, Calendar.DECEMBER, 31);
					return Util.diffDays(date, end_date) + 1;
				}
				
				public boolean writeValue(View view, Map<String,Object> data, Request request) throws IOException
				{
					// Nights are written as a whole number.
					request.writer.write((int)getDouble(view, request));
					return true;
				}
			}.setTotal(true, false));
		
		View view = view_def
			.newView(request)
			.setWhere("date <= '1/1/" + (year + 1) + "' AND end_date >= '1/1/" + year + "'");
		// Page head is written before the view, then the request is closed.
		request.site.newHead(request).close();
		view.write();
		request.close();
	}	
	
}
