/*
 * Integration tests for the calendars, built on SiteTest helpers that add people, run SQL and send
 * requests as a given user. month fetches one month's calendar markup, day cuts one day's cell out
 * of it, and the tests assert on those cells. They cover main calendar events with repeats, extra
 * calendars, ownership checks and reminders; birthdays of active people; family and group
 * calendars; and the job columns of common meals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import db.DBConnection;

import java.time.LocalDate;

import mosaic.Groups;

import org.junit.Test;

public class CalendarTest extends SiteTest {
	static final LocalDate TODAY = LocalDate.now();

	static String month(String user, String calendar, LocalDate date) throws Exception {
		get(user, "/" + calendar);
		return get(user, "/" + calendar + "/calendar?state=" + calendar + "&date=" + date.getYear() + "-" + date.getMonthValue());
	}

	static String day(String month, LocalDate date) {
		// The word boundary after the day number keeps day 2 from matching the cell for day 20. If
		// no cell matches, index 1 is out of bounds and the test fails.
		String cell = month.split("class=\"(day|today|peak)\"><div class=\"day_number\">" + date.getDayOfMonth() + "\\b", 2)[1];
		return cell.substring(0, cell.indexOf("</td>"));
	}

	@Test
	public void mainCalendarEvents() throws Exception {
		String ann = addPerson("Ann", "Lee"), bo = addPerson("Bo", "Kim");
		sql("INSERT INTO main_calendar_events_locations(text) VALUES('Common House')");
		String page = get("AnnLee", "/Main Calendar");
		assertTrue(page.contains("<li class=\"active\"><a href=\"/Main%20Calendar\">Calendar</a>") && !page.contains("<a href=\"#\">Main Calendar</a>"));
		for (String calendar : new String[] { "Common Meals", "Guest Room", "Lee" })
			assertTrue(calendar, page.contains(">" + calendar + "</a></li>"));
		// Day 20 exists in every month, and the repeat checks below fetch each date's own month,
		// so crossing into the next month still works.
		LocalDate date = TODAY.withDayOfMonth(20);
		insert("AnnLee", "Main Calendar", "date", date.toString(), "start_time", "09:00", "end_time", "12:00", "event", "Work day", "category", "Work",
			"main_calendar_events_locations_id", lookup("SELECT id FROM main_calendar_events_locations"));
		String cell = day(month("AnnLee", "Main Calendar", date), date);
		assertTrue(cell.contains("09:00-12:00") && cell.contains("Common House") && cell.contains("Work day"));
		// The weekly event ends one week later, so it should appear on next but not on after.
		insert("AnnLee", "Main Calendar", "date", date.toString(), "event", "Weekly", "repeat", "every week", "end_date", date.plusWeeks(1).toString());
		LocalDate next = date.plusWeeks(1), after = date.plusWeeks(2);
		assertTrue(day(month("AnnLee", "Main Calendar", next), next).contains("Weekly"));
		assertFalse(day(month("AnnLee", "Main Calendar", after), after).contains("Weekly"));
		sql("INSERT INTO guest_room_events(date,end_date,event,repeat,_owner_) VALUES('" + date + "','" + date + "','guests','every day'," + bo + ")");
		// Guest room events stay off the main calendar until that calendar is checked.
		assertFalse(day(month("AnnLee", "Main Calendar", date), date).contains("guests"));
		assertTrue(day(get("AnnLee", "/Main Calendar/calendar?state=Main Calendar&check=Guest Room&checked=true"), date).contains("Bo Kim - guests"));
		String id = lookup("SELECT id FROM main_calendar_events WHERE event='Work day'");
		// Bo must not get an edit link for Ann's event, and his update is rejected with status
		// 400.
		assertFalse(day(month("BoKim", "Main Calendar", date), date).contains("db_key_value=" + id));
		post("BoKim", "/db", "db_cmd", "update", "db_view_def", "Main Calendar", "db_key_value", id, "event", "Mine");
		assertEquals(400, s_status);
		post("AnnLee", "/db", "db_cmd", "update", "db_view_def", "Main Calendar", "db_key_value", id, "event", "Work party", "db_bools", "");
		assertEquals("Work party", lookup("SELECT event FROM main_calendar_events WHERE id=" + id));
		insert("AnnLee", "main_calendar_events_reminders", "db_rel", "Main Calendar|main_calendar_events_reminders|" + id, "main_calendar_events_id", id,
			"note", "bring gloves", "num_days", "1");
		// The admin reminder task lists the reminder just added.
		assertTrue(post("admin", "/Admin", "task", "MOSAIC.listReminders").contains("<td>bring gloves</td>"));
		post("AnnLee", "/db", "db_cmd", "delete", "db_view_def", "Main Calendar", "db_key_value", id);
		assertEquals("0", lookup("SELECT count(*) FROM main_calendar_events WHERE id=" + id));
		assertTrue(ann != null && bo != null);
	}

	@Test
	public void birthdays() throws Exception {
		addPerson("Cy", "Day");
		addPerson("Dee", "Old");
		// Both people share a birthday, but Dee Old is made inactive.
		sql("UPDATE people SET birthday='1980-12-30' WHERE user_name IN ('CyDay','DeeOld');UPDATE people SET active=false WHERE user_name='DeeOld'");
		LocalDate birthday = LocalDate.of(TODAY.getYear(), 12, 30);
		assertTrue(day(month("CyDay", "Main Calendar", birthday), birthday).contains("Birthday:</span> Cy Day"));
		LocalDate january = LocalDate.of(TODAY.getYear() + 1, 1, 1);
		// The month page for next January is expected to show Cy Day's birthday but not Dee Old.
		String wrapped = month("CyDay", "Main Calendar", january);
		assertTrue(wrapped.contains("Birthday:</span> Cy Day") && !wrapped.contains("Dee Old"));
	}

	@Test
	public void familyAndGroupCalendars() throws Exception {
		String eve = addPerson("Eve", "Ash");
		addPerson("Fay", "Bee");
		get("EveAsh", "/home.jsp");
		insert("EveAsh", "Ash", "date", TODAY.plusDays(1).toString(), "event", "Dentist");
		// The family event is stored with Eve's families_id.
		assertEquals(lookup("SELECT families_id FROM people WHERE id=" + eve), lookup("SELECT families_id FROM families_events WHERE event='Dentist'"));
		insert("EveAsh", "Main Calendar", "date", TODAY.toString(), "event", "Potluck");
		String home = get("EveAsh", "/home.jsp");
		assertTrue(home.contains("Potluck") && home.contains("Dentist"));
		sql("INSERT INTO groups(name,active,calendar) VALUES('Garden',true,true)");
		String garden = lookup("SELECT id FROM groups WHERE name='Garden'");
		sql("INSERT INTO people_groups(people_id,groups_id) VALUES(" + eve + "," + garden + ")");
		DBConnection db = new DBConnection(site());
		((Groups)site().getModule("Groups")).newEventProvider("Garden", garden, site(), db);
		db.close();
		assertTrue(get("EveAsh", "/Main Calendar").contains(">Garden</a></li>"));
		assertFalse(get("FayBee", "/Main Calendar").contains(">Garden</a></li>"));
	}

	@Test
	public void commonMealsHaveJobColumns() throws Exception {
		String gil = addPerson("Gil", "Hay");
		String form = get("GilHay", "/Views/Common Meals/component?db_mode=ADD_FORM");
		for (String job : new String[] { "cooks", "assist", "setup", "clean1", "clean2" })
			assertTrue(job, form.contains("<select name=\"" + job + "\">"));
		insert("GilHay", "Common Meals", "date", TODAY.toString(), "event", "Lasagna", "cooks", gil, "assist", gil);
		// Both job columns store the chosen person's id.
		assertEquals(gil + "|" + gil, lookup("SELECT cooks||'|'||assist FROM common_meals_events WHERE event='Lasagna'"));
		assertTrue(day(month("GilHay", "Common Meals", TODAY), TODAY).contains("Lasagna"));
	}
}
