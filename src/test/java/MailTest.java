/*
 * Starts a GreenMail SMTP and IMAP server on fixed local ports and points the site's mail settings
 * at it. The test then checks that mail lists forward to group or everyone recipients, keep an
 * archive for group pages, report a bad address, and turn image attachments sent to the pictures
 * list into picture rows. The site reads mail only when check calls the MailLists module's
 * checkMail directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import db.DBConnection;

import email.MailLists;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MailTest extends SiteTest {
	/**
	 * These ports must match the mail smtp port and mail imap port settings inserted below.
	 */
	static final ServerSetup SMTP = new ServerSetup(3925, "127.0.0.1", "smtp"), IMAP = new ServerSetup(3943, "127.0.0.1", "imap");

	/**
	 * Collects the first To address of every received message whose subject matches, one entry per
	 * stored copy.
	 */
	static List<String> received(GreenMail mail, String subject) throws Exception {
		ArrayList<String> to = new ArrayList<String>();
		for (MimeMessage message : mail.getReceivedMessages())
			if (subject.equals(message.getSubject()))
				to.add(message.getRecipients(Message.RecipientType.TO)[0].toString());
		return to;
	}

	static void check() {
		// Opens a DBConnection of its own for a single checkMail run and closes it afterwards.
		DBConnection db = new DBConnection(site());
		((MailLists)site().getModule("MailLists")).checkMail(site(), db);
		db.close();
	}

	@Test
	public void listsForwardArchiveAndTakePictures() throws Exception {
		// Authentication is disabled so that the site's mail login is accepted whatever
		// credentials it uses.
		GreenMail mail = new GreenMail(new ServerSetup[] { SMTP, IMAP }).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		try {
			// The list domain is the suffix for list addresses, so the list named garden is
			// reached at garden at that domain.
			sql("INSERT INTO settings(name,value) VALUES('mail host','127.0.0.1'),('mail smtp port','3925'),('mail imap port','3943')," +
				"('mail list domain','lists.example')");
			restart();
			String ann = addPerson("Ann", "Lee"), bo = addPerson("Bo", "Kim"), cy = addPerson("Cy", "Day");
			addPerson("Di", "Bad");
			// Sets up one member with an unusable email address and an inactive group, which are
			// checked later for leaving them out.
			sql("UPDATE people SET email='not an address' WHERE user_name='DiBad';INSERT INTO groups(name,active,convener) VALUES('Garden',true," + ann +
				"),('Old',false,null)");
			String garden = lookup("SELECT id FROM groups WHERE name='Garden'");
			sql("INSERT INTO people_groups(people_id,groups_id) SELECT id," + garden + " FROM people WHERE user_name IN ('BoKim','DiBad')");
			String form = get("admin", "/Views/mail_lists/component?db_mode=ADD_FORM");
			// The send_to options should list active groups only, as Group:name, along with the
			// fixed audiences.
			for (String option : new String[] { "Everyone", "Owners", "Residents", "Group:Garden" })
				assertTrue(option, form.contains(">" + option + "</option>"));
			assertTrue(!form.contains("Group:Old"));
			insert("admin", "mail_lists", "name", "garden", "send_to", "Group:" + garden);
			insert("admin", "mail_lists", "name", "all", "send_to", "Everyone");
			GreenMailUtil.sendTextEmail("garden@lists.example", "ann@site.example", "Weeding", "Saturday", SMTP);
			GreenMailUtil.sendTextEmail("all@lists.example", "bo@site.example", "Party", "Friday", SMTP);
			check();
			// The group list reaches the convener and the valid member; the member with a bad
			// address is dropped, and sorting removes any dependence on delivery order.
			assertEquals(List.of("ann@site.example", "bo@site.example"), received(mail, "Weeding").stream().sorted().toList());
			assertEquals(List.of("ann@site.example", "bo@site.example", "cy@site.example"),
				received(mail, "Party").stream().filter(a -> !a.equals("all@lists.example")).sorted().toList());
			// The bad address is expected to be reported by mail to the webmaster, under this
			// subject.
			assertTrue(received(mail, "AddressException in MailList.getRecipients()").contains("webmaster@site.example"));
			String pane = get("AnnLee", "/Groups?action=get_pane&group=" + garden);
			assertTrue(pane.contains("garden@lists.example") && pane.contains("<td>Weeding</td>"));
			String archive = get("BoKim", "/MailLists?list=garden");
			assertTrue(archive.contains("Group Members") && archive.contains("Bo Kim") && archive.contains("<td>Weeding</td>"));
			String lists = get("BoKim", "/Views/mail_lists/component");
			// The test expects the check mark for a group member and none for a person in no
			// group.
			assertTrue(lists.contains("&#10003;") && lists.contains("<td>Group:Garden</td>"));
			assertTrue(!get("CyDay", "/Views/mail_lists/component").contains("&#10003;"));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// Writes a real 300 by 200 JPEG in memory so that image decoding can succeed for the
			// good attachments.
			ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			// Sends four messages to the pictures list: undecodable data, a file name without an
			// extension, a normal image, and one from an address that belongs to no person.
			GreenMailUtil.sendAttachmentEmail("pictures@lists.example", "ann@site.example", "Broken", "look", "no image".getBytes(), "image/jpeg",
				"broken.jpg", "broken", SMTP);
			GreenMailUtil.sendAttachmentEmail("pictures@lists.example", "ann@site.example", "Snap", "look", jpeg.toByteArray(), "image/jpeg",
				"snap", "snap", SMTP);
			GreenMailUtil.sendAttachmentEmail("pictures@lists.example", "ann@site.example", "Party", "look", jpeg.toByteArray(), "image/jpeg",
				"party.jpg", "party", SMTP);
			GreenMailUtil.sendAttachmentEmail("pictures@lists.example", "stranger@else.example", "Spam", "look", jpeg.toByteArray(), "image/jpeg",
				"spam.jpg", "spam", SMTP);
			check();
			// A second check is expected to add nothing, so three rows still means processed
			// messages are not read again.
			check();
			String picture = lookup("SELECT max(id) FROM pictures WHERE _owner_=" + ann);
			// Of the four messages, three picture rows are expected, each with a stored file.
			assertEquals("3|3", lookup("SELECT count(*)||'|'||count(file) FROM pictures"));
			// A thumbnail is expected under the webapp's pictures/thumbs directory, named by the
			// picture id.
			assertTrue(new File("src/main/webapp/pictures/thumbs/" + picture + ".jpg").exists());
			assertEquals("Party",
				lookup("SELECT tag FROM pictures_tags JOIN pictures_pictures_tags ON pictures_tags_id=pictures_tags.id WHERE pictures_id=" + picture));
			assertEquals(ann, lookup("SELECT people_id FROM news WHERE provider='pictures' AND item_id=" + picture));
			assertTrue(bo != null && cy != null);
		} finally {
			// Stopping in finally frees the fixed ports even when an assertion fails.
			mail.stop();
		}
	}
}
