/*
 * Runs the water billing flow as a user with the water role against three seeded homes, each paid
 * for by its own family. Two rounds of meter readings go in through the multi-row add form, and
 * one reading is then edited. The test then checks the water page, invoice creation against a city
 * bill paid as a Check on account 65, the invoice list, invoice deletion, and the admin cleanup
 * task. Each step relies on rows left by the steps before it, so the order matters. Creating
 * invoices is refused until a bill amount exists in the range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaterTest extends SiteTest {
	@Test
	public void readingsInvoicesAndCleanup() throws Exception {
		String wes = addPerson("Wes", "Reed");
		sql("INSERT INTO user_roles(people_id,user_name,role) VALUES(" + wes + ",'WesReed','water')");
		assertTrue(get("WesReed", "/water.jsp").contains("water used"));
		// Homes 1, 2 and 3 are made in that order, each paid by its own family, whose homes_id
		// points back to the home.
		for (String home : new String[] { "1", "2", "3" })
			sql("INSERT INTO families(name) VALUES('F" + home + "');INSERT INTO homes(number,pays_water) SELECT '" + home + "',max(id) FROM families;" +
				"UPDATE families SET homes_id=(SELECT max(id) FROM homes) WHERE name='F" + home + "'");
		assertTrue(get("WesReed", "/Edit Meter Readings").contains("add Water Meter Reading"));
		String form = get("WesReed", "/Views/edit water_meter_readings/component?db_mode=ADD_FORM");
		// The add form is expected to have one row per home, so with 3 homes the last meter field
		// is r2meter.
		assertTrue(form.contains("name=\"r2meter\"") && form.contains("name=\"db_num_rows\" value=\"3\""));
		// Ids are read in home number order, so homes[0] is home 1.
		String[] homes = lookup("SELECT string_agg(id::text,',' ORDER BY number) FROM homes").split(",");
		String[][] readings = { { "2026-01-15", "100", "200", "300" }, { "2026-03-15", "110", "230", "360" } };
		// Each insert sends the date once as a shared column and three rows of homes_id and meter
		// prefixed r0 to r2, with meter required; two rounds give 6 readings.
		for (String[] r : readings)
			insert("WesReed", "edit water_meter_readings", "date", r[0], "db_columns", "date", "db_required_column", "meter", "db_row_columns",
				"homes_id,meter", "db_num_rows", "3",
				"r0homes_id", homes[0], "r0meter", r[1], "r1homes_id", homes[1], "r1meter", r[2], "r2homes_id", homes[2], "r2meter", r[3]);
		assertEquals("6", lookup("SELECT count(*) FROM water_meter_readings"));
		assertTrue(get("WesReed", "/Views/edit water_meter_readings/component").contains(" data-start=\"last\"><div class=\"tab_panel\""));
		String reading = lookup("SELECT id FROM water_meter_readings WHERE meter=360");
		assertTrue(get("WesReed", "/Views/water/component?db_mode=EDIT_FORM&db_key_value=" + reading).contains("value=\"360\""));
		// Home 3's 360 reading becomes 400, so for the range homes 1, 2 and 3 used 10, 30 and 100.
		post("WesReed", "/db", "db_cmd", "update", "db_view_def", "water", "db_key_value", reading, "date", "2026-03-15", "meter", "400");
		assertEquals("400", lookup("SELECT meter FROM water_meter_readings WHERE id=" + reading));
		// No city bill is in the range yet, so invoice creation is refused with the zero total
		// message.
		assertTrue(post("WesReed", "/Water", "action", "create invoices", "from", "2026-01-01", "to", "2026-03-31")
			.contains("total city bill amounts is zero"));
		// This Check of 300 on account 65 is expected to be read as the city bill for the range.
		sql("INSERT INTO transactions(type,accounts_id,date,amount) VALUES('Check',65,'2026-03-20',300)");
		// Attributes are stripped from td tags so cell text can be matched in sequence.
		String table = get("WesReed", "/water.jsp?from=2026-01-01&to=2026-03-31").replaceAll("<td[^>]*>", "<td>");
		assertTrue(table.contains("<td>water used</td><td>10</td><td>30</td><td>100</td>") && table.contains("monthly average") &&
			table.contains("% of bill"));
		// Usage totals 140, so the shares are 300*10/140=21.43, 300*30/140=64.29 and
		// 300*100/140=214.29.
		assertTrue(table.contains("<td>invoice amount</td><td>$21.43</td><td>$64.29</td><td>$214.29</td>"));
		assertTrue(get("WesReed", "/Water?action=get readings&from=2026-01-10&to=2026-03-20").contains("water used"));
		assertTrue(get("WesReed", "/water.jsp?from=2026-01-01&to=2026-01-31").contains("monthly average"));
		assertEquals("document.location=document.location",
			post("WesReed", "/Water", "action", "create invoices", "from", "2026-01-15", "to", "2026-03-31").trim());
		// Three invoices are expected, and round is needed because shares such as 21.428... sum to
		// 300 only after rounding.
		assertEquals("3|300", lookup("SELECT count(*)||'|'||round(sum(amount)) FROM transactions WHERE type='Invoice' AND accounts_id=65"));
		assertTrue(get("WesReed", "/water.jsp").contains("'/Water?invoices date=2026-03-31'"));
		String invoices = get("WesReed", "/Water?invoices date=2026-03-31").replaceAll("<td[^>]*>", "<td>");
		assertTrue(invoices.contains("<td>3</td><td>F3</td><td>$214.29") && invoices.contains("<td>total</td><td>$300.00"));
		post("WesReed", "/Water", "action", "delete invoices", "date", "2026-03-31");
		assertEquals("0", lookup("SELECT count(*) FROM transactions WHERE type='Invoice'"));
		// A copy of home 1's first reading is added; the admin cleanup task is expected to remove
		// it, bringing the count back to 6.
		sql("INSERT INTO water_meter_readings(date,meter,homes_id) VALUES('2026-01-15',100," + homes[0] + ")");
		post("admin", "/Admin", "task", "Water.cleanupWaterMeterReadings");
		assertEquals("6", lookup("SELECT count(*) FROM water_meter_readings"));
		sql("INSERT INTO transactions(type,accounts_id,date,amount) VALUES('Invoice',65,'2026-01-01',50),('Invoice',65,'2026-01-11',60)");
		assertTrue(get("WesReed", "/Views/water invoices/component").replaceAll("<td[^>]*>", "<td>").contains("<td>$6.00</td>"));
		sql("INSERT INTO families(name) VALUES('F4');INSERT INTO homes(number,pays_water) SELECT '4',max(id) FROM families;" +
			"INSERT INTO water_meter_readings(date,meter,homes_id) SELECT d::date,m,(SELECT max(id) FROM homes) " +
			"FROM (VALUES('2026-02-15',50),('2026-03-15',80)) v(d,m)");
		post("WesReed", "/Water", "action", "create invoices", "from", "2026-01-15", "to", "2026-03-31");
		// Home 4 used 80-50=30, making total usage 170, so its share is 300*30/170=52.94.
		assertEquals("52.94", lookup("SELECT round(amount::numeric,2) FROM transactions JOIN families ON families.id=families_id WHERE name='F4'"));
	}
}
