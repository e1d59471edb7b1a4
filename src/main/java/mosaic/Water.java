/*
 * Handles water billing for homes. Meter readings are stored per home and date. The bill amount is
 * summed from Check transactions on account 65, and each home is invoiced a share of it in
 * proportion to its meter usage. Static writers (the checks list, invoice dates, invoice form and
 * readings table) emit links and buttons that call back into handleRequest through the /Water path
 * with an action or 'invoices date' parameter. WaterMeter.loadAll must run before per-meter
 * reading loads because it resets the shared set of reading dates. newViewDef supplies the reading
 * and invoice views, and init creates the readings table and the 'water' role that guards editing.
 */
package mosaic;

import db.AccessPolicy;
import db.DBConnection;
import db.Module;
import db.OrderBy;
import db.Page;
import db.Query;
import db.Request;
import db.RoleAccessPolicy;
import db.Roles;
import db.SectionDef;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;
import db.column.CurrencyColumn;
import db.column.LookupColumn;

import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import web.AdminTask;
import web.HTMLWriter;
import web.InlineForm;
import web.NavList;
import web.Table;
import web.Td;
import web.Util;

@SuppressWarnings("serial")
public class Water extends Module {

	/**
	 * Removes duplicate meter readings. With rows sorted by date then home, a row whose date,
	 * meter value and home all match the row just before it is deleted, so the first of each such
	 * run survives. The first row never matches because prev_date starts null and equals(null) is
	 * false.
	 */
	@AdminTask
	public static void cleanupWaterMeterReadings(DBConnection db) {
		ResultSet rs = db.select("SELECT * FROM water_meter_readings ORDER BY date,homes_id");
		try {		
			int prev_meter = -1, meter, homes_id, prev_homes_id = -1;
			String prev_date = null, date;
			while (rs.next()) {
				date = rs.getString("date");
				meter = rs.getInt("meter");
				homes_id = rs.getInt("homes_id");
				if (date.equals(prev_date) && meter == prev_meter && homes_id == prev_homes_id)
					db.delete("water_meter_readings", "id=" + rs.getInt("id"));
				prev_date = date;
				prev_meter = meter;
				prev_homes_id = homes_id;
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splits the bill for the period across homes by meter usage, records one invoice per home,
	 * and answers with JavaScript for the caller to run. An empty to is replaced by today's date.
	 * lookupReadings must run for every meter before any writeInvoice call, because each invoice
	 * divides by the usage summed over all meters.
	 */
	public static void createInvoices(String from, String to, Request request) throws IOException {
		if ( to.length() == 0)
			to = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
		int total_reading = 0;
		ArrayList<WaterMeter> water_meters = WaterMeter.loadAll(request.db);
		for (WaterMeter water_meter : water_meters) {
			water_meter.lookupReadings(from, to, request.db);
			total_reading += water_meter.getDiffReading();
		}
		// With zero total usage the shares would divide by zero, so no invoice is written and an
		// alert script is returned instead.
		if ( total_reading == 0) {
			request.writer.write("dialog_alert('','total meter readings is zero')");
			return;
		}

		double total_amount = getAmountOwed(from, to, request.db);
		// A zero bill would produce zero-amount invoices, so this also aborts with an alert.
		if ( total_amount == 0) {
			request.writer.write("dialog_alert('','total city bill amounts is zero')");
			return;
		}
		double percent = 0;
		for (WaterMeter water_meter : water_meters)
			percent += water_meter.writeInvoice(total_reading, total_amount, to, request);
		// Each writeInvoice returns that home's share, so the printed sum comes to about 1, since
		// total_reading is the sum of the same differences.
		System.out.println("percent: " + percent);
		// Reassigning document.location reloads the page so the new invoices show.
		request.writer.write("document.location=document.location");
	}

	/**
	 * Sums positive Check amounts on account 65 dated after from (exclusive) and up to to
	 * (inclusive); a null or empty bound leaves that side open. -1 is the fallback value handed to
	 * lookupDouble.
	 */
	private static double getAmountOwed(String from, String to, DBConnection db) {
		String where = "amount > 0 AND accounts_id=65";
		if (from != null && from.length() > 0)
			where += " AND date>'" + escapeLiteral(from) + "'";
		if (to != null && to.length() > 0)
			where += " AND date<='" + escapeLiteral(to) + "'";
		return db.lookupDouble(new Query("SUM(amount)", "transactions", where + " AND type='Check'"), -1);
	}	

	/**
	 * Prepares a value for embedding between single quotes in the SQL strings built here by
	 * doubling backslashes and then single quotes, so it's becomes it''s. Null is returned as
	 * null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * The base Module gets the request first. Then the action parameter selects creating invoices,
	 * deleting one date's invoices, or redrawing the readings table, and an 'invoices date'
	 * parameter renders that date's invoices instead. Returns false when none of these apply.
	 */
	public boolean handleRequest(Request request) throws IOException {
		if (super.handleRequest(request)) return true;
		String action = request.getParameter("action");
		if ("create invoices".equals(action)) {
			createInvoices(request.getParameter("from"), request.getParameter("to"), request);
			return true;
		}
		if ("delete invoices".equals(action)) {
			// Deletes every account-65 invoice on the given date; the button written further down
			// posts this action.
			request.db.delete("transactions", "type='Invoice' AND accounts_id=65 AND date='" + escapeLiteral(request.getParameter("date")) + "'");
			return true;
		}
		if ("get readings".equals(action)) {
			writeMeterReadingsTable(request.getParameter("from"), request.getParameter("to"),
					request.db, request.writer);
			return true;
		}
		// Reached through the links from writeInvoiceDates, which load this output into the page's
		// invoices element.
		String invoices_date = request.getParameter("invoices date");
		if (invoices_date != null) {
			request.writer.h4("Invoices for " + invoices_date);
			double amount, total = 0;
			Table table = new Table(request.writer);
			table.th("number").th("name").th("amount");
			for (String[] row : request.db.readRows("SELECT number,name,amount FROM transactions"
					+ " JOIN families ON families.id=transactions.families_id"
					+ " JOIN homes ON homes.id=families.homes_id"
					+ " WHERE type='Invoice' AND accounts_id=65 AND date='" + escapeLiteral(invoices_date) + "' ORDER BY number")) {
				// The amount cell is opened empty and then filled by writeCurrency to get currency
				// formatting; the total row uses the same pattern.
				table.tr().td(row[0]).td(row[1]).td();
				amount = Double.parseDouble(row[2]);
				total += amount;
				request.writer.writeCurrency(amount);
			}
			table.tr().td("total").td();
			request.writer.writeCurrency(total);
			table.close();
			// The date goes through HTMLWriter.js before entering the script string, and the
			// callback reloads the page once the delete returns.
			request.writer.aButtonOnClick("delete invoices", 
					"XHR_post(context+'/Water','action=delete invoices&date=" + HTMLWriter.js(invoices_date) + "',function(){document.location=document.location})");
			return true;
		}
		return false;
	}

	/**
	 * Creates the readings table, whose rows are removed along with their home through the
	 * cascade. Registers the water role and adds a dropdown page for that role that shows the
	 * editable readings view.
	 */
	public void init(Site site, DBConnection db) {
		db.createTable("water_meter_readings", "date DATE,meter INTEGER,homes_id INTEGER REFERENCES homes ON DELETE CASCADE");
		Roles.addRole("water", db);
		site.addUserDropdownItem(new Page("Edit Meter Readings", this, site) {
			public void write(Request request) throws IOException {
				request.site.writePageOpen("Edit Water", request);
				request.site.newView("edit water_meter_readings", request).writeComponent();
				request.close();
			}
		}.setRole("water"));
	}

	/**
	 * Builds the four water views by name and returns null for any other name.
	 */
	@Override
	public ViewDef newViewDef(String name, Site site) {
		// Single-record edit dialog opened from the reading links in writeMeterReadingsTable; home
		// is read-only there, so only date and meter change.
		if (name.equals("water")) {
			return new ViewDef(name).setDefaultOrderBy("date")
					.setDialogModes(new View.Mode[] { View.Mode.EDIT_FORM })
					.setFrom("water_meter_readings")
					.setOnSuccess("document.location=document.location;")
					.setRecordName("Water Meter Reading")
					.setColumn(new Column("date").setDefaultToShortDate().setIsRequired(true))
					.setColumn(new LookupColumn("homes_id", "homes", "number").setDisplayName("home").setIsReadOnly(true));
		} else 
			if (name.equals("water invoices")) {
				// Lists account-65 invoices from transactions, one tab per year with the latest
				// tab first.
				return new ViewDef(name).setAccessPolicy(new AccessPolicy(false, false, false, false))
						.setBaseFilter("type='Invoice' AND accounts_id=65")
						.setDefaultOrderBy("date")
						.setFrom("transactions")
						.setRecordName("Water Invoice")
						.setSectionDef(new SectionDef("date", SectionDef.Type.TABS, new OrderBy("date"))
								.setOnlyYearsForDates(true).setStartWithLast(true))
								.setColumnNamesTable(new String[] {"date", "amount", "daily average" })
								.setColumn(new CurrencyColumn("amount").setTotal(true, true))
								.setColumn(new Column("daily average") {
									// For each row after the first, writes the amount divided by
									// the days since the previous row's date. The previous date is
									// carried in the shared data map under 'water date', so this
									// relies on rows being written in date order. Example: rows 30
									// days apart with an amount of 60 show 2.00. The first row
									// only records its date and writes nothing.
									public boolean writeValue(View view, Map<String,Object> data, Request request) throws IOException {
										// compares against the date of the previous row, kept in data
										Calendar c = (Calendar)data.get("water date");
										if (c != null) {
											Calendar c2 = Calendar.getInstance();
											c2.setTime(view.data().getDate("date"));
											double days = Util.diffDays(c, c2);
											// Rows that share the previous row's date are skipped
											// to avoid dividing by zero.
											if (days != 0)
												request.writer.writeCurrency(view.data().getDouble("amount") / days);
											data.put("water date", c2);
										} else {
											c = Calendar.getInstance();
											c.setTime(view.data().getDate("date"));
											data.put("water date", c);
										}
										return true;
									}
								}.setAlign("right").setIsSortable(false));
			} else
				if (name.equals("water_meter_readings")) {
					// Lists readings in year tabs, showing each home by its number instead of its
					// id.
					return new ViewDef(name).setAccessPolicy(new AccessPolicy(false, false, false, false))
							.setDefaultOrderBy("date")
							.setRecordName("Water Meter Reading")
							.setSectionDef(new SectionDef("date", SectionDef.Type.TABS, new OrderBy("date"))
									.setOnlyYearsForDates(true).setStartWithLast(true))
									.setColumnNamesTable(new String[] {"date", "homes_id", "meter" })
									.setColumn(new LookupColumn("homes_id", "homes", "number").setDisplayName("home"));
				} else
					if (name.equals("edit water_meter_readings")) {
						// Editable readings view for the water role. The meter column uses
						// WaterReadingInputRenderer, whose add form takes one reading per home for
						// a single date, so the form lists only date and meter.
						return new ViewDef(name).setAccessPolicy(new RoleAccessPolicy("water", true, true, true, false))
								.setDefaultOrderBy("date")
								.setFrom("water_meter_readings")
								.setRecordName("Water Meter Reading")
								.setSectionDef(new SectionDef("date", SectionDef.Type.TABS, new OrderBy("date"))
										.setOnlyYearsForDates(true).setStartWithLast(true))
										.setColumnNamesForm(new String[] {"date", "meter" })
										.setColumnNamesTable(new String[] {"date", "homes_id", "meter" })
										.setColumn(new Column("date").setDefaultToShortDate().setIsRequired(true))
										.setColumn(new LookupColumn("homes_id", "homes", "number").setDisplayName("home"))
										.setColumn(new Column("meter").setInputRenderer(new WaterReadingInputRenderer()));
					}
		return null;
	}

	/**
	 * Lists account-65 checks from a fixed cutoff date onward, one row per check, with amounts
	 * right-aligned through the shared Td.
	 */
	public static void writeChecks(DBConnection db, HTMLWriter writer) throws IOException {
		Table table = new Table(writer).addStyle("font-size", "smaller").borderSpacing(2);
		Td td = new Td(writer).addStyle("text-align", "right");
		ResultSet rs = db.select("SELECT date,amount FROM transactions WHERE type='Check' AND accounts_id=65 AND date>='2010-07-07' ORDER BY date");
		try {
			while (rs.next()) {
				table.tr().td(rs.getString(1)).td(td);
				writer.writeCurrency(rs.getDouble(2));
			}
			rs.getStatement().close();
		} catch (SQLException e) { throw new RuntimeException(e); }
		table.close();
	}

	/**
	 * Writes one link per distinct invoice date since the same cutoff; clicking a link replaces
	 * the invoices element with handleRequest's rendering for that date.
	 */
	public static void writeInvoiceDates(DBConnection db, HTMLWriter writer) throws IOException {
		NavList nav_list = new NavList(writer).addStyle("font-size", "smaller");
		ResultSet rs = db.select("SELECT DISTINCT date FROM transactions WHERE type='Invoice' AND accounts_id=65 AND date>='2010-07-07' ORDER BY date");
		try {
			while (rs.next()) 
				nav_list.aOnClick(rs.getString(1), "$('invoices').replace(context+'/Water?invoices date="
						+ rs.getString(1) + "')");
			rs.getStatement().close();
		} catch (SQLException e) { throw new RuntimeException(e); }
		nav_list.close();		
	}

	/**
	 * Writes the form that posts 'create invoices'; from defaults to the latest invoice date, or
	 * to today when there is none.
	 */
	public static void writeInvoicesForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		InlineForm form = new InlineForm(request.getContext() + "/Water", writer).open();
		writer.hiddenInput("action", "create invoices");
		form.label("from").formGroup();
		String from = request.db.lookupString("SELECT max(date) FROM transactions WHERE type='Invoice' AND accounts_id=65");
		if (from == null)
			from = Util.dateString(Calendar.getInstance());
		writer.dateInput("from", from);
		form.label("to").formGroup();
		int month;
		String to;
		Calendar today = Calendar.getInstance();
		// to is set to the 24th. If from is in another year, that is the 24th of January this
		// year; otherwise it is the 24th of the month after from's month, and December wraps to
		// January of next year. from must start with a four-digit year and a dash-delimited month.
		// Example: month 3 of this year gives month 4, day 24; month 12 gives January 24 of next
		// year.
		if (Integer.parseInt(from.substring(0, 4)) != today.get(Calendar.YEAR))
			to = today.get(Calendar.YEAR) + "-1-" + 24;
		else {
			month = Integer.parseInt(from.substring(5, from.indexOf('-',6)));
			to = (month == 12 ? (today.get(Calendar.YEAR) + 1) + "-1-" : today.get(Calendar.YEAR) + "-" + (month + 1) + "-") + 24;
		}
		writer.dateInput("to", to);
		form.writeSubmit("create invoices");
		form.close();		
	}

	/**
	 * Writes the reading filter form, the bill for the period, and a grid with one column per home
	 * and one row per reading date, followed by rows for usage, monthly average, share and invoice
	 * amount. The go button reloads the readings element through the 'get readings' action.
	 * reading_dates is complete only after every meter's loadReadings, so the date rows come after
	 * that loop.
	 */
	public static void writeMeterReadingsTable(String from, String to, DBConnection db, HTMLWriter writer) throws IOException {
		InlineForm form = new InlineForm(null, writer);
		form.label("from").formGroup();
		writer.setAttribute("id","from");
		// An empty from starts at the latest invoice date, matching writeInvoicesForm.
		if (from == null || from.length() == 0)
			from = db.lookupString("SELECT max(date) FROM transactions WHERE type='Invoice' AND accounts_id=65");
		writer.dateInput("from", from);
		form.label("to").formGroup();
		writer.setAttribute("id","to");
		writer.dateInput("to", to);
		form.formGroup();
		writer.aButtonOnClick("go", "$('readings').replace(context+'/Water?action=get readings&from='"
				+ "+$('from').value+'&to='+$('to').value)");
		form.close();
		
		writer.write("water bill: ");
		double amount_owed = getAmountOwed(from, to, db);
		writer.writeCurrency(amount_owed);
		Table t = new Table(writer).border(1);
		t.tr().td("date");
		ArrayList<WaterMeter> water_meters = WaterMeter.loadAll(db);
		for (WaterMeter water_meter : water_meters) {
			water_meter.loadReadings(from, to, db);
			t.td(water_meter.house);
		}
		t.td();
		// reading_dates is a TreeSet, so rows come out in ascending date order, which the
		// previous_reading comparison depends on.
		for (Date date : WaterMeter.reading_dates) {
			t.tr().td();
			writer.writeDate(date);
			int reading, total = 0;
			for (WaterMeter water_meter : water_meters) {
				t.td();
				Integer meter_reading = water_meter.readings.get(date);
				if (meter_reading != null) {
					reading = meter_reading;
					// Each reading opens the 'water' edit dialog for that reading's row id.
					writer.aOnClick(meter_reading.toString(), "new Dialog({cancel:true,ok:true,"
							+ "url:context+'/Views/water/component?db_mode=" + View.Mode.EDIT_FORM
							+ "&db_key_value=" + water_meter.ids.get(date).toString() + "'})");
					// previous_reading starts at 0 on freshly loaded meters, so a meter's first
					// reading only seeds it. A later reading adds its increase to the row total,
					// or prints a warning when it is lower. Example: 1200 followed by 1250 adds
					// 50.
					if (water_meter.previous_reading != 0)
						if (water_meter.previous_reading > reading)
							writer.write(" lower then previous reading!");
						else
							total += reading - water_meter.previous_reading;
					water_meter.previous_reading = reading;
				}
			}
			t.td();
			// The row average divides by the count of all meters, not only those read on this
			// date, using integer division.
			if (total == 0)
				writer.write("-");
			else
				writer.write("average:" + total / water_meters.size());
		}
		t.tr().td("water used");
		int total_used = 0;
		for (WaterMeter water_meter : water_meters) {
			t.td();
			int used = water_meter.getDiffReading();
			writer.write(used);
			total_used += used;
		}
		t.td();
		writer.write("average:" + (water_meters.isEmpty() ? 0 : total_used / water_meters.size()));

		Calendar last = Calendar.getInstance();
		Date last_date = WaterMeter.getLastDate();
		// The remaining rows need at least one reading date, because getFirstDate reads the first
		// element of the set.
		if (last_date != null) {
			t.tr().td("monthly average");
			last.setTime(last_date);
			Calendar first = Calendar.getInstance();
			first.setTime(WaterMeter.getFirstDate());
			// months is at least 1, so readings within a single month divide by 1.
			int months = Math.max(1, Util.diffMonths(last, first));
			int average, total = 0;
			for (WaterMeter water_meter : water_meters) {
				t.td();
				average = water_meter.getDiffReading() / months;
				writer.write(average);
				total += average;
			}
			t.td();
			writer.write("average:" + total / water_meters.size());

			t.tr().td("% of bill");
			NumberFormat nf = NumberFormat.getPercentInstance();
			nf.setMaximumFractionDigits(2);
			nf.setMinimumFractionDigits(2);
			float total_percent = 0;
			for (WaterMeter water_meter : water_meters) {
				t.td();
				// Each home's share is its usage over total usage; 100 used out of 400 shows
				// 25.00%.
				writer.write(nf.format((double)water_meter.getDiffReading() / (double)total_used));
				total_percent += (double)water_meter.getDiffReading() / (double)total_used;
			}
			t.td();
			writer.write("average:");
			writer.write(nf.format(total_percent / water_meters.size()));

			t.tr().td("invoice amount");
			double amount;
			float bill_total = 0;
			for (WaterMeter water_meter : water_meters) {
				t.td();
				// The home's share of the bill, with negative amounts shown as zero; the 25% share
				// above with a 300 bill gives 75.00.
				amount = (double)water_meter.getDiffReading() / (double)total_used * amount_owed;
				if ( amount < 0 )
					amount = 0;
				writer.writeCurrency(amount);
				bill_total += amount;
			}
			t.td();
			writer.write("total:");
			writer.writeCurrency(bill_total);
		}
		t.close();
	}

	
}
