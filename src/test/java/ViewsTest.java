/*
 * Exercises the site's database views end to end as signed-in users. Each test seeds rows with sql
 * or addPerson, then drives pages with get, post, insert and upload under a user name the tests
 * expect to be the first and last name joined. It then checks the returned HTML, the HTTP status
 * left in s_status, or a value read back with lookup. s_status holds the status of the latest
 * call, so each check of it must come right after the call it is about. The tests cover the people
 * directory and its print view, editing people, families, units and homes, the account form,
 * mission statement and values, file uploads and other add forms, and the access rules that decide
 * who gets edit links and may change rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.awt.image.BufferedImage;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ViewsTest extends SiteTest {
	@Test
	public void directoryListsActiveCohoPeopleAndPrints() throws Exception {
		String id = addPerson("Ann", "Lee");
		addPerson("Al", "Ford");
		// The phone is set on Ann alone, and home 7 is linked to the family named Lee, which the
		// test expects addPerson to have made for her. Ann's directory row should then show home 7
		// and the phone, while Al Ford has neither.
		sql("UPDATE people SET phone='555-1234' WHERE id=" + id + ";INSERT INTO homes(number) VALUES('7');" +
			"UPDATE families SET homes_id=(SELECT id FROM homes WHERE number='7') WHERE name='Lee'");
		String page = get("AnnLee", "/people.jsp");
		assertTrue(page.matches("(?s).*<td>Ann</td><td>Lee</td><td>7</td><td>555-1234</td><td>ann@site.example</td>.*"));
		// Ann holds no role, so no element whose text is admin may appear.
		assertFalse(page.contains(">admin<"));
		String print = get("AnnLee", "/Views/people?db_print=true");
		// The print form is expected to put the last name before the first, unlike the directory
		// page, and to leave Ford out.
		assertTrue(print.contains("<td>Lee</td><td>Ann</td><td>7</td><td>555-1234</td>") && !print.contains("Ford"));
	}

	@Test
	public void editPeopleAddsFamilyUnitHomeAndPerson() throws Exception {
		String pat = addPerson("Pat", "Ito");
		// The people role is what lets Pat open Edit People and make the inserts and updates
		// below.
		sql("INSERT INTO user_roles(people_id,user_name,role) VALUES(" + pat + ",'PatIto','people')");
		assertTrue(get("PatIto", "/Edit People").contains("add Person"));
		insert("PatIto", "families", "name", "Kim");
		insert("PatIto", "units", "unit", "A", "hoa_dues", "100");
		String kim = lookup("SELECT id FROM families WHERE name='Kim'"), unit = lookup("SELECT id FROM units WHERE unit='A'");
		insert("PatIto", "homes", "number", "12", "units_id", unit, "pays_hoa", kim, "pays_water", kim);
		// The same number 12 in the same unit again is expected to be refused with 400.
		insert("PatIto", "homes", "number", "12", "units_id", unit);
		assertEquals(400, s_status);
		// Linking the Kim family to home 12 is what later lets Bo Kim's directory row show 12.
		post("PatIto", "/db", "db_cmd", "update", "db_view_def", "families", "db_key_value", kim, "name", "Kim", "homes_id",
			lookup("SELECT id FROM homes WHERE number='12'"), "db_bools", "");
		// db_bools names owner, resident and active as checkbox columns, of which only active is
		// sent with a value.
		insert("PatIto", "people edit", "first", "Bo", "last", "Kim", "families_id", kim, "user_name", "BoKim", "password", "BoKim", "active", "true",
			"db_bools", "owner,resident,active");
		assertEquals(200, s_status);
		// The unit's hoa_dues of 100 is expected to be shown as currency, $100.00.
		assertTrue(get("PatIto", "/Views/units/component").contains("$100.00"));
		assertTrue(get("BoKim", "/people.jsp").contains("<td>Bo</td><td>Kim</td><td>12</td>"));
		String bo = lookup("SELECT id FROM people WHERE user_name='BoKim'");
		sql("INSERT INTO groups(name) VALUES('G');INSERT INTO people_groups(people_id,groups_id) SELECT " + bo + ",max(id) FROM groups;" +
			"INSERT INTO mail_lists(name) VALUES('l');INSERT INTO mail_lists_people(people_id,mail_lists_id) SELECT " + bo + ",max(id) FROM mail_lists");
		// active is named in db_bools but not sent, which the lookup expects to store false. The
		// lookup also expects Bo's group and mail list rows to be gone.
		post("PatIto", "/db", "db_cmd", "update", "db_view_def", "people edit", "db_key_value", bo, "first", "Bo", "db_bools", "active",
			"db_m2m", "people_groups|groups", "m2m:people_groups", lookup("SELECT max(id) FROM groups"));
		// In PostgreSQL + binds tighter than ||, so the two counts are added first and the result
		// reads false|0.
		assertEquals("false|0",
			lookup("SELECT active||'|'||(SELECT count(*) FROM people_groups)+(SELECT count(*) FROM mail_lists_people) FROM people WHERE id=" + bo));
		// The home page link shows the signed-in person's family name, so moving Pat into the Kim
		// family turns Ito into Kim.
		assertTrue(get("PatIto", "/home.jsp").contains(">Ito</a>"));
		post("PatIto", "/db", "db_cmd", "update", "db_view_def", "people edit", "db_key_value", pat, "families_id", kim, "db_bools", "");
		assertTrue(get("PatIto", "/home.jsp").contains(">Kim</a>"));
	}

	@Test
	public void accountFormHasTabsAndSaves() throws Exception {
		String id = addPerson("Eve", "Ash");
		// db_mode=EDIT_FORM with db_key_value asks the account view for the edit form of that one
		// person's row.
		String form = get("EveAsh", "/Views/account/component?db_mode=EDIT_FORM&db_key_value=" + id);
		for (String tab : new String[] { "Profile", "Bio", "Groups", "Mail Lists" })
			assertTrue(tab, form.contains("data-label=\"" + tab + "\""));
		// A blank password is sent; the next request signed in as Eve must still give 200, so a
		// blank password is expected to leave the stored one in place.
		post("EveAsh", "/db", "db_cmd", "update", "db_view_def", "account", "db_key_value", id, "phone", "555-9", "password", "", "db_bools", "");
		get("EveAsh", "/home.jsp");
		assertEquals(200, s_status);
		// db_rel joins the view name, the related table and Eve's id with |, tying the new email
		// row to her account form.
		insert("EveAsh", "additional_emails", "db_rel", "account|additional_emails|" + id, "people_id", id, "email", "eve@home.example");
		assertTrue(get("EveAsh", "/Views/account/component?db_mode=EDIT_FORM&db_key_value=" + id)
			.contains("<tr><td>eve@home.example</td><td class=\"buttons\">"));
		assertEquals("555-9|eve@home.example",
			lookup("SELECT phone||'|'||additional_emails.email FROM people JOIN additional_emails ON people_id=people.id WHERE people.id=" + id));
	}

	@Test
	public void missionStatementAndValues() throws Exception {
		String id = addPerson("Dot", "Fox");
		// The docs role lets Dot set the mission statement and open its editor.
		sql("INSERT INTO user_roles(people_id,user_name,role) VALUES(" + id + ",'DotFox','docs')");
		post("DotFox", "/db", "db_cmd", "set_setting", "mission statement", "We share");
		assertTrue(get("DotFox", "/Edit Mission Statement, Vision & Values").contains(">We share</textarea>"));
		insert("DotFox", "values edit", "value", "Respect");
		assertTrue(get("DotFox", "/Views/values/component").contains("<td>Respect</td>"));
	}

	@Test
	public void viewsAddRowsThroughTheirForms() throws Exception {
		String id = addPerson("Gus", "Hay");
		// The file goes up with the decision fields; the test expects it to be served back under
		// /decisions/ by its file name.
		upload("GusHay", "/db", "filename", "rules.txt", "the rules".getBytes(), "db_cmd", "insert", "db_view_def", "decisions", "title", "Rules", "date",
			"2026-01-02");
		assertTrue(get("GusHay", "/Views/decisions/component").contains("href=\"/decisions/rules.txt\""));
		assertEquals("the rules", get("GusHay", "/decisions/rules.txt"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 400 by 300 PNG is made in memory so a real image is uploaded and a thumbnail can
		// be expected on disk.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		upload("GusHay", "/db", "filename", "me.png", png.toByteArray(), "db_cmd", "insert", "db_view_def", "people_bio_pictures", "db_rel",
			"account|people_bio_pictures|" + id, "people_id", id);
		// The thumbnail is expected in the webapp source tree under the person's id, so this test
		// writes files there.
		assertTrue(new File("src/main/webapp/people/" + id + "/thumbs/me.png").exists());
		// A text file for the picture view is expected to be refused with 400, leaving one picture
		// row.
		upload("GusHay", "/db", "filename", "me.txt", "text".getBytes(), "db_cmd", "insert", "db_view_def", "people_bio_pictures", "people_id", id);
		assertEquals(400, s_status);
		assertEquals("1", lookup("SELECT count(*) FROM people_bio_pictures"));
		insert("GusHay", "suggestions", "suggestion", "more bikes");
		// Only the text is sent; the view is expected to fill in today's date and the signed-in
		// person's id.
		assertEquals(LocalDate.now() + "|" + id, lookup("SELECT date||'|'||people_id FROM suggestions"));
		// The movies add form is expected to offer people's full names as options, and the
		// lostfound form to offer found.
		assertTrue(get("GusHay", "/Views/movies/component?db_mode=ADD_FORM").contains("<option value=\"Gus Hay\">Gus Hay</option>"));
		assertTrue(get("GusHay", "/Views/lostfound/component?db_mode=ADD_FORM").contains("<option value=\"found\">found</option>"));
		insert("GusHay", "surveys", "title", "Paint", "description", "Which color?", "take", "http://survey.example/1");
		assertTrue(get("GusHay", "/Views/surveys/component").contains("<div class=\"survey_title\">Paint</div>"));
		// A help row with no category is expected to be refused with 400.
		insert("GusHay", "help", "title", "no category");
		assertEquals(400, s_status);
	}

	@Test
	public void accessPoliciesDecideButtonsAndChanges() throws Exception {
		// ann holds Ike Orr's id and bo holds Jo Orr's.
		String ann = addPerson("Ike", "Orr"), bo = addPerson("Jo", "Orr");
		// Ike has no role, so the people edit view shows no edit link and his update of Jo is
		// refused with 400.
		assertFalse(get("IkeOrr", "/Views/people edit/component").contains(">edit</a>"));
		post("IkeOrr", "/db", "db_cmd", "update", "db_view_def", "people edit", "db_key_value", bo, "first", "X");
		assertEquals(400, s_status);
		insert("IkeOrr", "recipes", "title", "Soup");
		String recipe = lookup("SELECT id FROM recipes"), family = lookup("SELECT families_id FROM people WHERE id=" + ann);
		// The new recipe is expected to carry Ike's family and Ike as _owner_, so Jo, who is not
		// the owner, can neither change it nor see an edit link.
		assertEquals(family + "|" + ann, lookup("SELECT families_id||'|'||_owner_ FROM recipes"));
		post("JoOrr", "/db", "db_cmd", "update", "db_view_def", "recipes", "db_key_value", recipe, "title", "Stew");
		assertEquals(400, s_status);
		assertFalse(get("JoOrr", "/Views/recipes/component").contains(">edit</a>"));
		assertTrue(get("IkeOrr", "/Views/recipes/component").contains(">edit</a>"));
		// Making Ike convener of the Jobs group is expected to give him the edit link in the
		// groups view.
		sql("INSERT INTO groups(name,convener) VALUES('Jobs'," + ann + ")");
		get("IkeOrr", "/Groups?action=get_pane&group=" + lookup("SELECT id FROM groups WHERE name='Jobs'"));
		assertTrue(get("IkeOrr", "/Views/groups/component").contains(">edit</a>"));
	}
}
