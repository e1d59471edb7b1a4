/*
 * Drives the running webapp through the SiteTest helpers to check start-up and everyday flows. It
 * covers schema creation, data kept across a webapp restart, basic-auth sign-in, the admin task
 * that adds a person, a module setting that survives a restart, and the nightly job. All tests in
 * the class share one database that is wiped once before the class, so each test inserts the rows
 * it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class CoreTest extends SiteTest {
	@Test
	public void startCreatesTablesAndRestartKeepsData() throws Exception {
		// The table name is passed as the assertion message, so a failure names the table that
		// start-up did not create.
		for (String table : new String[] { "units", "families", "homes", "people", "families_pictures", "people_bio_pictures", "decisions", "values",
			"tasks", "contacts", "notes", "help", "groups", "group_links", "people_groups", "recipes", "reviews" })
			assertEquals(table, "1", lookup("SELECT 1 FROM information_schema.tables WHERE table_name='" + table + "'"));
		// Checks for one column as well as tables, so start-up must leave the guest room events
		// table with its invoiced column in place.
		assertEquals("1", lookup("SELECT 1 FROM information_schema.columns WHERE table_name='guest_room_events' AND column_name='invoiced'"));
		sql("INSERT INTO units(unit) VALUES('kept')");
		// restart stops and starts only the webapp, not the database, so the row is expected to
		// survive start-up running again on an existing schema.
		restart();
		assertEquals("kept", lookup("SELECT unit FROM units"));
	}

	@Test
	public void signInIsRequired() throws Exception {
		get(null, "/home.jsp");
		assertEquals(401, s_status);
		// get sends the user name as the password, so the known admin account signs in through get
		// but fails here with a different password.
		send("admin", "wrong", "/home.jsp", null, null);
		assertEquals(401, s_status);
		String home = get("admin", "/home.jsp");
		assertEquals(200, s_status);
		assertTrue(home.contains("<li class=\"active\"><a href=\"/home.jsp\">Home</a>"));
		assertTrue(home.contains("Edit Tabs") && home.contains(">Admin</a>"));
	}

	@Test
	public void addPersonMakesFamilyPersonAndRole() throws Exception {
		String id = addPerson("Ann", "Lee");
		// A new person is expected to get a family named after the last name with that person as
		// its contact, coho and active set, and the wood theme.
		assertEquals("Lee|true|true|wood", lookup("SELECT f.name||'|'||p.coho||'|'||p.active||'|'||p.theme FROM people p " +
			"JOIN families f ON f.id=p.families_id AND f.contact=p.id WHERE p.id=" + id));
		assertEquals("coho", lookup("SELECT role FROM user_roles WHERE people_id=" + id));
		// addPerson builds the user name by joining first and last name, so this person signs in
		// as AnnLee.
		String home = get("AnnLee", "/home.jsp");
		assertEquals(200, s_status);
		assertTrue(home.contains("<a href=\"/family.jsp\">Lee</a>"));
		assertTrue(!home.contains(">Admin</a>"));
		get("AnnLee", "/Admin");
		// A member without the admin role is refused the Admin servlet with 403 rather than 401,
		// since the credentials themselves are valid.
		assertEquals(403, s_status);
	}

	@Test
	public void searchPeopleNamesOwnedTables() throws Exception {
		String id = addPerson("Cy", "Ray");
		sql("INSERT INTO recipes(title,_owner_) VALUES('Soup'," + id + ")");
		// Runs the admin task with the person's id as p0; the recipe row owned by that id should
		// make the recipes table appear in the task output.
		String page = post("admin", "/Admin", "task", "MOSAIC.searchPeople", "p0", id);
		// The (?s) flag lets .* cross line breaks, and [^<]* keeps the match inside the one
		// task_output div.
		assertTrue(page.matches("(?s).*task_output\">[^<]*recipes[^<]*</div>.*"));
	}

	@Test
	public void moduleSettingIsKeptAcrossStarts() throws Exception {
		// Saving allow_subgroups through the module's save action is expected to add a
		// parent_group column to the groups table.
		post("admin", "/Groups", "action", "save", "allow_subgroups", "true", "jobs", "convener");
		assertEquals("1", lookup("SELECT 1 FROM information_schema.columns WHERE table_name='groups' AND column_name='parent_group'"));
		addPerson("Di", "Orr");
		// A plain member posting the same save action is refused with 403.
		post("DiOrr", "/Groups", "action", "save", "jobs", "thief");
		assertEquals(403, s_status);
		restart();
		assertTrue(get("admin", "/Admin").contains("name=\"allow_subgroups\" value=\"true\" checked"));
	}

	@Test
	public void nightlyAddsHOAInvoicesOnItsDay() throws Exception {
		sql("INSERT INTO families(name) VALUES('Hoa');INSERT INTO units(unit,hoa_dues) VALUES('A',100);" +
			"INSERT INTO homes(number,units_id,pays_hoa) SELECT '1',(SELECT max(id) FROM units),(SELECT max(id) FROM families)");
		// The invoice day is set to today's day of the month so that running the nightly job now
		// qualifies; account 7 marks the transactions to look for.
		sql("INSERT INTO settings(name,value) VALUES('hoa invoice date','" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) +
			"'),('HOA account id','7')");
		restart();
		site().nightly();
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		// Worked example: run on 15 March, the expected row is 100|YYYY-04-01; Calendar.add rolls
		// December over into January of the next year, and amount::int drops the decimals.
		assertEquals("100|" + String.format("%tY-%<tm-01", next), lookup("SELECT amount::int||'|'||date FROM transactions WHERE accounts_id=7"));
		assertNotNull(lookup("SELECT 1 FROM transactions WHERE description='HOA Dues for 1'"));
	}
}
