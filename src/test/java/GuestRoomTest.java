/*
 * Tests the guest room calendar module. It covers settings kept across a restart, overlapping
 * bookings that go to a waiting list, invoicing each booking once, the accounting pane, the
 * per-year events view, owner links, nightly invoicing of ended stays, the yearly report, and the
 * HOA dues task. book adds a stay through the Guest Room view, and CalendarTest's month and day
 * helpers read the rendered calendar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

public class GuestRoomTest extends SiteTest {
	/**
	 * Returns the largest event id, which is the booking just made because tests send requests one
	 * after another.
	 */
	static String book(String user, LocalDate first, LocalDate last) throws Exception {
		insert(user, "Guest Room", "date", first.toString(), "end_date", last.toString(), "event", "visit " + user);
		return lookup("SELECT max(id) FROM guest_room_events");
	}

	@Test
	public void bookingInvoicingAndReport() throws Exception {
		// With a rate of 30, the stay from the 10th to the 12th is later expected to be invoiced
		// 90, so the first and last days are both charged: 3 × 30.
		post("admin", "/Guest Room", "action", "save", "rate", "30", "sponsored_guest_rate", "20", "invoice_account_id", "5",
			"support_waiting_list", "true", "show_owner", "true", "fee_description", "Guest Room Fee");
		restart();
		assertTrue(get("admin", "/Admin").contains("name=\"rate\" value=\"30\""));
		addPerson("Ann", "Lee");
		addPerson("Bo", "Kim");
		// The add form is expected to carry script that copies the start date into an empty end
		// date.
		assertTrue(get("AnnLee", "/Views/Guest Room/component?db_mode=ADD_FORM").contains("if(!e.value)e.value=$('Event').elements['date'].value"));
		int year = LocalDate.now().getYear();
		String ann = book("AnnLee", LocalDate.of(year, 12, 10), LocalDate.of(year, 12, 12));
		book("BoKim", LocalDate.of(year, 12, 11), LocalDate.of(year, 12, 11));
		String month = CalendarTest.month("AnnLee", "Guest Room", LocalDate.of(year, 12, 1));
		for (int day = 10; day <= 12; day++)
			assertTrue(CalendarTest.day(month, LocalDate.of(year, 12, day)).contains("Ann Lee - visit AnnLee"));
		// The second booking overlaps the first on the 11th and, with the waiting list on, is
		// shown as waiting.
		assertTrue(CalendarTest.day(month, LocalDate.of(year, 12, 11)).contains("Bo Kim - (waiting list)"));
		post("admin", "/Guest Room/" + ann + "/invoice");
		// Invoicing the same event twice must still leave one transaction on account 5.
		post("admin", "/Guest Room/" + ann + "/invoice");
		assertEquals("1", lookup("SELECT count(*) FROM transactions WHERE accounts_id=5"));
		// Expects the booker's family, the amount 90, account 5 and the event marked invoiced.
		assertEquals("Lee|90|5|true", lookup("SELECT f.name||'|'||t.amount::int||'|'||t.accounts_id||'|'||e.invoiced FROM transactions t " +
			"JOIN families f ON f.id=t.families_id, guest_room_events e WHERE t.accounts_id=5 AND e.id=" + ann));
		assertFalse(CalendarTest.month("admin", "Guest Room", LocalDate.of(year, 12, 1)).contains("invoice"));
		get("admin", "/Accounting");
		String pane = get("admin", "/Guest Room/accounting pane");
		assertTrue(pane.contains("$90.00") && pane.contains("<option value=\"" + year + "\" selected>") && pane.contains("<br />invoiced"));
		String stays = get("admin", "/Views/guest_room_events/component?db_year=" + (year - 1));
		// Viewing the previous year still lists this year in the year selector, unselected, and
		// shows none of this year's visits.
		assertTrue(stays.contains("<h3>Events</h3>") && stays.contains("<option value=\"" + year + "\">") && !stays.contains("visit"));
		// The event is already invoiced here; the test expects its new owner to get no link to it
		// while admin still does.
		sql("UPDATE guest_room_events SET _owner_=(SELECT id FROM people WHERE user_name='BoKim') WHERE id=" + ann);
		assertFalse(CalendarTest.month("BoKim", "Guest Room", LocalDate.of(year, 12, 1)).contains("db_key_value=" + ann));
		assertTrue(CalendarTest.month("admin", "Guest Room", LocalDate.of(year, 12, 1)).contains("db_key_value=" + ann));
		String ended = book("AnnLee", LocalDate.now().minusDays(3), LocalDate.now().minusDays(1));
		String current = book("AnnLee", LocalDate.now(), LocalDate.now());
		site().nightly();
		// In PostgreSQL, || with NULL gives NULL, so coalesce turns the missing value into the
		// text null; the nightly job invoices the stay that has ended but not the one ending
		// today.
		assertEquals("true|null", lookup("SELECT (SELECT invoiced FROM guest_room_events WHERE id=" + ended + ")||'|'||" +
			"coalesce((SELECT invoiced::text FROM guest_room_events WHERE id=" + current + "),'null')"));
		sql("DELETE FROM guest_room_events");
		// A stay from 30 December to 2 January counts 2 days in this year's report, the 30th and
		// 31st, and the total row repeats that 2.
		book("AnnLee", LocalDate.of(year, 12, 30), LocalDate.of(year + 1, 1, 2));
		String report = get("admin", "/Guest Room/report?year=" + year).replaceAll("<td[^>]*>", "<td>");
		assertTrue(report.contains("<td colspan=\"4\">Lee</td>") || report.contains(">Lee</td>"));
		assertTrue(report.contains("<td>2</td>") && report.contains("<tr class=\"total\"><td></td><td></td><td>2</td>"));
	}

	@Test
	public void hoaInvoices() throws Exception {
		String cy = addPerson("Cy", "Day");
		addPerson("Dee", "Eck");
		// Of the two homes in unit B, only the first names a paying family, so a single dues
		// transaction of 120 is expected.
		sql("INSERT INTO units(unit,hoa_dues) VALUES('B',120);INSERT INTO homes(number,units_id,pays_hoa) SELECT '3',max(units.id)," +
			"(SELECT families_id FROM people WHERE id=" + cy + ") FROM units;INSERT INTO homes(number,units_id) SELECT '4',max(id) FROM units;" +
			"INSERT INTO settings(name,value) VALUES('HOA account id','8')");
		restart();
		// Runs the HOA task by hand with an empty p0; the expected transaction date is today.
		post("admin", "/Admin", "task", "MOSAIC.addHOAInvoices", "p0", "");
		assertEquals("1|120|" + LocalDate.now(), lookup("SELECT count(*)||'|'||max(amount)::int||'|'||max(date) FROM transactions WHERE accounts_id=8"));
		assertTrue(get("CyDay", "/family.jsp").contains("HOA dues: $120.00"));
		// The other person's family pays for no home and must get no transaction.
		assertNull(lookup("SELECT 1 FROM transactions WHERE families_id=(SELECT families_id FROM people WHERE user_name='DeeEck')"));
	}
}
