/*
 * Holds one home's meter readings for a period and the usage between the earliest and latest of
 * them. loadAll creates one instance per home and resets the static reading_dates, and each
 * loadReadings then adds to it, so all meters share one ascending set of dates for the grid.
 * loadReadings fills the per-date maps for display. lookupReadings fetches only the two endpoint
 * readings that writeInvoice uses.
 */
package mosaic;

import accounting.Accounting;

import db.DBConnection;
import db.Query;
import db.Request;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class WaterMeter {

	/**
	 * m_to_reading holds the later endpoint and m_from_reading the earlier; getDiffReading
	 * subtracts them.
	 */
	private int m_id, m_from_reading = -1, m_to_reading;
	private String m_families_id;
	public String house;
	public Map<Date,Integer> ids;
	public Map<Date,Integer> readings;
	/**
	 * Updated by writeMeterReadingsTable from one grid row to the next.
	 */
	public int previous_reading;
	/**
	 * Shared by every meter; replaced by loadAll and filled by loadReadings.
	 */
	public static TreeSet<Date> reading_dates;
	
	WaterMeter(ResultSet rs) {
		try {
			m_id = rs.getInt(1);
			house = rs.getString(2);
			// The third column, pays_water, is kept as the family that gets invoiced.
			m_families_id = rs.getString(3);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public int getDiffReading() {
		return m_to_reading - m_from_reading;
	}
	
	public static Date getFirstDate() {
		return reading_dates.iterator().next();
	}
	
	public static Date getLastDate() {
		Iterator<Date> iterator = reading_dates.descendingIterator();
		if (iterator.hasNext())
			return iterator.next();
		return null;
	}
	
	public static ArrayList<WaterMeter> loadAll(DBConnection db) {
		reading_dates = new TreeSet<Date>();
		ArrayList<WaterMeter> water_meters = new ArrayList<WaterMeter>();
		ResultSet rs = db.select("SELECT id,number,pays_water FROM homes ORDER BY number");
		try {
			while (rs.next())
				water_meters.add(new WaterMeter(rs));
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return water_meters;
	}

	/**
	 * Walks readings up to to, newest first. It keeps every reading on or after from, plus older
	 * ones until at least two are held. Example: with readings on days 1, 10 and 20 and from on
	 * day 5, it keeps days 20 and 10, stops at day 1, and usage is day 20's reading minus day
	 * 10's.
	 */
	public void loadReadings(String from, String to, DBConnection db) {
		Date date, f = null;
		if (from != null && from.length() > 0)
			f = Date.valueOf(from);
		readings = new HashMap<Date,Integer>();
		ids = new HashMap<Date,Integer>();
		try {
			String where = "homes_id=" + m_id;
			if (to != null && to.length() > 0)
				where += " AND date<='" + escapeLiteral(to) + "'";
			ResultSet rs = db.select("SELECT id,date,meter FROM water_meter_readings WHERE " + where + " ORDER BY date DESC");
			int reading = 0;
			while (rs.next()) {
				date = rs.getDate(2);
				// Two readings for one home on one date would overwrite each other in the maps, so
				// loading stops with an error.
				if (readings.containsKey(date)) {
					rs.getStatement().close();
					throw new RuntimeException("multiple readings for " + house + " " + date);
				}
				if (f != null && date.before(f) && readings.size() >= 2)
					break;
				reading = rs.getInt(3);
				if (m_to_reading == 0)
					m_to_reading = reading;
				m_from_reading = reading;
				readings.put(date, reading);
				ids.put(date, rs.getInt(1));
				reading_dates.add(date);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The later endpoint is the newest reading up to to, or the newest overall when to is empty,
	 * and 0 if none. The earlier endpoint is the newest reading up to from, falling back to the
	 * oldest reading up to to. If it equals the later one and an older row exists, the older row
	 * is used so the usage is not zero.
	 */
	public void lookupReadings(String from, String to, DBConnection db) {
		if (to.length() > 0)
			m_to_reading = db.lookupInt(new Query("meter", "water_meter_readings", 
					"homes_id=" + m_id + " AND date<='" + escapeLiteral(to) + "'", "date DESC").setLimit(1), 0);
		else
			m_to_reading = db.lookupInt(new Query("meter", "water_meter_readings", 
					"homes_id=" + m_id, "date DESC").setLimit(1), 0);
		ResultSet rs = db.select(new Query("meter", "water_meter_readings", 
				"homes_id=" + m_id + " AND date<='" + escapeLiteral(from) + "'", "date DESC").setLimit(2));
		try {
			if (rs.next())
				m_from_reading = rs.getInt(1);
			else
				m_from_reading = db.lookupInt(new Query("meter", "water_meter_readings",
						"homes_id=" + m_id + " AND date<='" + escapeLiteral(to) + "'", "date").setLimit(1), m_to_reading);
			if (m_from_reading == m_to_reading && rs.next())
				m_from_reading = rs.getInt(1);
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Adds an invoice on account 65 to the home's paying family, labelled with the house number,
	 * and returns the home's share of the total usage.
	 */
	double writeInvoice(int total_reading, double total_amount, String date, Request request) {
		double percent = (double)(m_to_reading - m_from_reading) / (double)total_reading;
		Accounting.addInvoice("65", m_families_id, date, "Water for " + house,
				percent * total_amount, request.db);
		return percent;
	}

}
