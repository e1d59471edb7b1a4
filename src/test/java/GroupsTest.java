/*
 * Tests the groups module over HTTP: creating groups through the edit groups view, job sign-up,
 * joining and leaving, subgroups, member-only documents, links and minutes, the documents page,
 * and recipes and reviews showing in home-page news. group and pane wrap the common setup. The
 * join and leave posts carry no group id, so each is preceded by a pane request for the group it
 * acts on. group creates the GroupsAdmin person with the groups role the first time any test needs
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GroupsTest extends SiteTest {
	/**
	 * Reuses the GroupsAdmin account if an earlier call created it, inserts the group through the
	 * db servlet and returns its id looked up by name, so group names must differ within one class
	 * run.
	 */
	static String group(String name, boolean self_joining, boolean calendar) throws Exception {
		String id = lookup("SELECT id FROM people WHERE user_name='GroupsAdmin'");
		if (id == null) {
			id = addPerson("Groups", "Admin");
			sql("INSERT INTO user_roles(people_id,user_name,role) VALUES(" + id + ",'GroupsAdmin','groups')");
		}
		// db_bools lists the checkbox columns; further down, a group inserted with these listed
		// but none of their values sent is expected to stay off the members' groups page.
		insert("GroupsAdmin", "edit groups", "name", name, "active", "true", "calendar", Boolean.toString(calendar), "self_joining",
			Boolean.toString(self_joining), "db_bools", "active,calendar,self_joining");
		return lookup("SELECT id FROM groups WHERE name='" + name + "'");
	}

	static String pane(String user, String group) throws Exception {
		// Fetches one group's pane as the given user; the later join, leave and document posts
		// carry no group id and act on the group whose pane was opened last.
		return get(user, "/Groups?action=get_pane&group=" + group);
	}

	@Test
	public void groupsJobsAndMembership() throws Exception {
		String ann = addPerson("Ann", "Lee"), bo = addPerson("Bo", "Kim");
		String garden = group("Garden", true, true), finance = group("Finance", false, false);
		// A group created with calendar set is expected to be registered as a site module under
		// the group's name.
		assertNotNull(site().getModule("Garden"));
		insert("GroupsAdmin", "edit groups", "name", "Idle", "db_bools", "active,calendar,self_joining");
		String form = get("GroupsAdmin", "/Views/edit groups/component?db_mode=ADD_FORM");
		// The add form is expected to default active to checked and calendar to unchecked.
		assertTrue(form.contains("\"active\" value=\"true\" checked") && !form.contains("\"calendar\" value=\"true\" checked"));
		String groups = get("AnnLee", "/Groups");
		assertTrue(groups.contains(">Garden</a>") && groups.contains(">Finance</a>") && !groups.contains(">Idle</a>"));
		assertTrue(pane("AnnLee", garden).contains(">sign up as convener</a>"));
		// The join goes to Garden because Garden's pane was the last one opened.
		post("AnnLee", "/Groups", "action", "join", "job", "convener");
		String pane = pane("AnnLee", garden);
		assertTrue(pane.contains("Ann Lee") && pane.contains(">remove me as convener</a>"));
		// Opens a pane for the invalid id x; the next check expects the groups page to still point
		// at Garden, so a bad id must not replace the remembered group.
		pane("AnnLee", "x");
		assertTrue(get("AnnLee", "/Groups").contains("get_pane&group=" + garden + "');"));
		pane("BoKim", garden);
		post("BoKim", "/Groups", "action", "join");
		// Strips td attributes first so that the cell text can be matched whatever classes or
		// styles the cell carries.
		assertTrue(pane("BoKim", garden).replaceAll("<td[^>]*>", "<td>").contains("<td>Bo Kim</td>"));
		// Finance is not self-joining, so its pane offers no join link and the join post that
		// follows adds no row.
		assertFalse(pane("BoKim", finance).contains("join group"));
		post("BoKim", "/Groups", "action", "join");
		assertNull(lookup("SELECT 1 FROM people_groups WHERE groups_id=" + finance));
		String by_group = get("AnnLee", "/Groups?action=membership by group");
		// The by-group report is expected to be rendered without sort links (db_sort).
		assertTrue(by_group.contains("Garden") && by_group.contains("Bo Kim") && !by_group.contains("db_sort"));
		String by_people = get("AnnLee", "/Groups?action=membership by people");
		// Only the join wrote a people_groups row; the expected count of one shows the convener
		// sign-up is not counted as membership here.
		assertTrue(by_people.contains("1 person is a member of 1 group"));
		pane("BoKim", garden);
		post("BoKim", "/Groups", "action", "leave");
		assertNull(lookup("SELECT 1 FROM people_groups WHERE people_id=" + bo));
		// Deleting the group through the db servlet should also remove its module.
		post("GroupsAdmin", "/db", "db_cmd", "delete", "db_view_def", "edit groups", "db_key_value", garden);
		assertNull(site().getModule("Garden"));
		assertNotNull(ann);
	}

	@Test
	public void subgroupsAndSecondJob() throws Exception {
		// Jobs are one per line; each is expected to get its own column on groups, checked here
		// for the second job.
		post("admin", "/Groups", "action", "save", "allow_subgroups", "true", "jobs", "convener\ntreasurer");
		assertEquals("1", lookup("SELECT 1 FROM information_schema.columns WHERE table_name='groups' AND column_name='treasurer'"));
		String parent = group("Parent", true, false), child = group("Child", true, false), cy = addPerson("Cy", "Day");
		sql("UPDATE groups SET parent_group=" + parent + " WHERE id=" + child + ";INSERT INTO people_groups(people_id,groups_id) VALUES(" + cy + "," +
			child + ")");
		// The member of the child group should see it listed under its parent, indented by the
		// padding-left style.
		assertTrue(get("CyDay", "/Groups")
			.contains("style=\"padding-left:10px;\"><a href=\"#\" onclick=\"$('pane').replace(context+'/Groups?action=get_pane&amp;group=" + child));
		pane("CyDay", parent);
		insert("CyDay", "documents", "title", "Budget", "filename_url", "http://docs.example/b");
		// The person belongs only to the child group, yet the document is filed under the parent,
		// whose pane was opened just before.
		assertEquals(parent, lookup("SELECT groups_id FROM documents WHERE title='Budget'"));
	}

	@Test
	public void membersAddDocumentsLinksAndMinutes() throws Exception {
		String dee = addPerson("Dee", "Fry");
		addPerson("Eli", "Gray");
		String garden = group("Garden2", true, false);
		sql("INSERT INTO people_groups(people_id,groups_id) VALUES(" + dee + "," + garden + ")");
		assertTrue(pane("DeeFry", garden).contains("add Document"));
		insert("DeeFry", "documents", "title", "Plan", "filename_url", "http://docs.example/plan");
		// db_rel takes the form parent table|child table|parent id and ties the new link row to
		// the group.
		insert("DeeFry", "group_links", "db_rel", "groups|group_links|" + garden, "groups_id", garden, "title", "Seeds", "url", "seeds.example");
		insert("DeeFry", "group_minutes", "db_rel", "groups|group_minutes|" + garden, "groups_id", garden, "date", "2026-03-01", "summary",
			"First meeting");
		String pane = pane("DeeFry", garden);
		assertTrue(pane.contains(">Plan</a>") && pane.contains(">Seeds</a>") && pane.contains("First meeting") && pane.contains("<h3>Group Minutes</h3>"));
		String other = pane("EliGray", garden);
		// A non-member sees no add links, and the document insert that follows is refused with
		// 400.
		assertFalse(other.contains("add Document") || other.contains("add Web Page"));
		insert("EliGray", "documents", "title", "Spam");
		assertEquals(400, s_status);
	}

	@Test
	public void documentsPage() throws Exception {
		String fay = addPerson("Fay", "Hunt");
		// The doubled quote is SQL escaping for an apostrophe, and the mandate holds HTML so that
		// its raw output can be checked later.
		sql("INSERT INTO user_roles(people_id,user_name,role) VALUES(" + fay + ",'FayHunt','docs');INSERT INTO documents_types(text) VALUES('Policy');" +
			"INSERT INTO groups(name,mandate) VALUES('Mandated','<b>grow</b>'),('Kids'' Club','play')");
		// A multipart upload into the edit documents view stores the file itself rather than a
		// URL.
		upload("FayHunt", "/db", "filename", "bylaws.txt", "bylaws".getBytes(), "db_cmd", "insert", "db_view_def", "edit documents", "title", "Bylaws");
		insert("FayHunt", "edit documents", "title", "Web", "filename_url", "http://site.example/web");
		insert("FayHunt", "edit documents", "title", "Pets", "type", "Policy", "groups_id", lookup("SELECT id FROM groups WHERE name='Mandated'"));
		String page = get("FayHunt", "/documents.jsp");
		String id = lookup("SELECT id FROM documents WHERE title='Bylaws'");
		// Uploaded documents are expected to link to the Documents servlet by id, while URL
		// documents link straight to their URL.
		assertTrue(page.contains("<a target=\"_blank\" href=\"/Documents?db_key_value=" + id + "\">Bylaws</a>"));
		assertTrue(page.contains("target=\"_blank\" href=\"http://site.example/web\">Web</a>"));
		assertTrue(page.contains("data-label=\"Policies\"") && page.contains("<td>Pets</td>") && page.contains("data-label=\"Mandates\""));
		// The apostrophe must reach the page as \' inside a JavaScript string; the Java literal
		// \\' encodes exactly backslash then quote.
		assertTrue(page.contains("title:'Kids\\' Club Mandate'"));
		// The Documents servlet is expected to return the uploaded bytes unchanged.
		assertEquals("bylaws", get("FayHunt", "/Documents?db_key_value=" + id));
		assertEquals("<b>grow</b>",
			get("FayHunt", "/Views/groups/value?column=mandate&db_key_value=" + lookup("SELECT id FROM groups WHERE name='Mandated'")));
	}

	@Test
	public void recipesAndReviewsMakeNews() throws Exception {
		String gil = addPerson("Gil", "Ives");
		addPerson("Hal", "Jay");
		insert("GilIves", "recipes", "title", "Leek Soup", "category", "Soup", "coho", "true");
		String recipe = lookup("SELECT id FROM recipes WHERE title='Leek Soup'");
		assertTrue(get("GilIves", "/Views/recipes/component").contains("data-label=\"Soup\""));
		// The ampersand in this title is expected to show as &amp; in the news on the home page.
		insert("GilIves", "recipes", "title", "Mac & Cheese", "category", "Pasta", "coho", "true");
		String home = get("HalJay", "/home.jsp");
		assertTrue(home.contains(">Mac &amp; Cheese</a>") && home.contains("Gil Ives posted a recipe <a onclick=\"new Dialog({") &&
			home.contains("/Views/recipes?db_key_value=" + recipe + "&amp;db_mode=READ_ONLY_FORM"));
		assertTrue(get("HalJay", "/Views/recipes?db_key_value=" + recipe + "&db_mode=READ_ONLY_FORM").contains("Leek Soup"));
		// Another member trying to update the recipe is refused with 400.
		post("HalJay", "/db", "db_cmd", "update", "db_view_def", "recipes", "db_key_value", recipe, "title", "Mine");
		assertEquals(400, s_status);
		insert("GilIves", "reviews", "title", "Good Book", "category", "Books");
		assertTrue(get("HalJay", "/home.jsp").contains("Gil Ives posted a review"));
		// The review's _owner_ column is expected to be set to the poster's id.
		assertEquals(gil, lookup("SELECT _owner_ FROM reviews"));
	}
}
