/*
 * Tests three kinds of page: the Edit Site page's backup listing and zip downloads for a user with
 * the site role, the Help page, and the family page. For Help, the JVM's HTTP proxy is pointed
 * back at the test server, so the page is loaded through this same server. The family page shows
 * contacts, notes and to-dos limited to one family.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

public class SiteAdminTest extends SiteTest {
	@Test
	public void editSiteBackups() throws Exception {
		String sal = addPerson("Sal", "Site");
		sql("INSERT INTO user_roles(people_id,user_name,role) VALUES(" + sal + ",'SalSite','site')");
		// Writes files straight into the webapp directory; only the database backup zip is removed
		// at the end.
		new File("src/main/webapp/pictures/thumbs").mkdirs();
		Files.writeString(new File("src/main/webapp/pictures/a.jpg").toPath(), "a");
		Files.writeString(new File("src/main/webapp/pictures/thumbs/a.jpg").toPath(), "a");
		Files.writeString(new File("src/main/webapp/db-backup.zip").toPath(), "zip");
		String page = get("SalSite", "/Edit Site");
		assertTrue(page.contains("Database Backups") && page.contains("<a href=\"/db-backup.zip\">db-backup.zip</a>"));
		assertEquals("zip", get("SalSite", "/db-backup.zip"));
		// The pictures backup comes back as raw zip bytes, so "PK", the zip signature, starts the
		// body and the stored entry names show up as plain text.
		String pictures = get("SalSite", "/EditSite?action=backup pictures&nowriter=true");
		// The pictures backup is expected to leave out thumbnails, while the full site backup
		// includes them.
		assertTrue(pictures.startsWith("PK") && pictures.contains("/pictures/a.jpg") && !pictures.contains("/pictures/thumbs/a.jpg"));
		assertTrue(get("SalSite", "/EditSite?action=backup site").contains("/pictures/thumbs/a.jpg"));
		new File("src/main/webapp/db-backup.zip").delete();
	}

	@Test
	public void helpFromTheHelpServer() throws Exception {
		// Points the JVM's HTTP proxy at this test server, so plain HTTP requests go back to the
		// same server. These system properties stay set for the rest of the JVM.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(((ServerConnector)s_server.getConnectors()[0]).getLocalPort()));
		insert("admin", "help", "category", "Calendar", "title", "Adding events", "text", "<p>Click +</p>");
		insert("admin", "help", "category", "Groups", "title", "Joining", "text", "<p>Click join</p>");
		String id = lookup("SELECT id FROM help WHERE title='Joining'");
		String page = get(null, "/Help?id=" + id);
		assertEquals(200, s_status);
		// Each category heading must come before the titles filed under it.
		assertTrue(page.indexOf(">Calendar</li>") < page.indexOf(">Adding events</a>") && page.indexOf(">Groups</li>") < page.indexOf(">Joining</a>"));
		assertTrue(page.contains("get_help('" + id + "')"));
		// get_help is expected to return a heading of the form category: title followed by the
		// stored text.
		assertEquals("<h2 class=\"help\">Groups: Joining</h2><p>Click join</p>", get(null, "/Help?action=get_help&id=" + id));
	}

	@Test
	public void familyPageAndToDos() throws Exception {
		String ann = addPerson("Ann", "Lee");
		addPerson("Bo", "Kim");
		// Adds a second adult who can sign in, with password md5 of the user name, and a child who
		// is not coho and has no login, both in the same family.
		sql("INSERT INTO people(first,last,user_name,password,families_id,coho,active) SELECT 'Al','Lee','AlLee',md5('AlLee'),families_id,true,true " +
			"FROM people WHERE id=" + ann + ";INSERT INTO people(first,last,families_id,coho) SELECT 'Kid','Lee',families_id,false FROM people WHERE id=" +
			ann);
		String page = get("AnnLee", "/family.jsp");
		assertTrue(page.contains("<li class=\"active\"><a href=\"#\">Lee</a>") && page.contains("class=\"month\"") && page.contains("add Contact") &&
			page.contains("add Note") && page.contains("add Task"));
		insert("AnnLee", "contacts", "first", "Doc", "last", "Ho", "phone", "555-0");
		insert("AnnLee", "notes", "title", "Wifi", "note", "secret");
		String form = get("AnnLee", "/Views/todos/component?db_mode=ADD_FORM");
		// Only the coho members of the user's own family may be chosen as assignees.
		assertTrue(form.contains(">Al Lee</option>") && form.contains(">Ann Lee</option>") && !form.contains("Kid Lee") && !form.contains("Bo Kim"));
		String al = lookup("SELECT id FROM people WHERE user_name='AlLee'");
		insert("AnnLee", "todos", "task", "Paint fence", "project", "Yard", "assigned_to", al);
		page = get("AnnLee", "/family.jsp").replaceAll("<td[^>]*>", "<td>");
		// To-dos are grouped under a section row for each project.
		assertTrue(page.contains("<td>Doc</td><td>Ho</td><td>555-0</td>") && page.contains("<td>Wifi</td>") &&
			page.contains("<tr class=\"section\"><td>Yard</td></tr>") && page.contains("<td>Al Lee</td>"));
		// A person from another family must not see this family's to-do.
		assertFalse(get("BoKim", "/family.jsp").contains("Paint fence"));
	}
}
