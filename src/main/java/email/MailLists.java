/*
 * Runs mail lists. They come from a mail_lists table of named lists, each with its own ml_<id>
 * archive table and people subscribed through a link table, plus fixed mailboxes registered by
 * name with a handler. Every minute a daemon timer polls each mailbox over IMAP. A handler may
 * take each message; otherwise the message is forwarded to the handler's recipients or the list's
 * subscribers and archived for table lists. Every message is then deleted from the inbox. Web
 * requests show either the table of lists or one list's subscribers beside its archive.
 */
package email;

import db.AccessPolicy;
import db.DBConnection;
import db.Form;
import db.Module;
import db.Request;
import db.RoleAccessPolicy;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;
import db.column.ColumnBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import web.HTMLWriter;
import web.NavList;

public class MailLists extends Module {
	/**
	 * Factories are consulted in registration order, both to turn a send_to value into a handler
	 * and to write the send_to choices.
	 */
	private List<MailHandlerFactory> m_factories = new ArrayList<MailHandlerFactory>();
	/**
	 * Mailboxes with no mail_lists row, keyed by mailbox name. checkMail polls them and uses the
	 * handler stored here.
	 */
	private Map<String,MailHandler> m_handlers = new LinkedHashMap<String,MailHandler>();
	/**
	 * A daemon timer, so the polling thread does not keep the JVM alive.
	 */
	private Timer m_timer = new Timer(true);

	public MailLists(Site site) {
	}

	public void addMailHandler(String name, MailHandler handler) {
		m_handlers.put(name, handler);
	}

	public void addMailHandlerFactory(MailHandlerFactory factory) {
		m_factories.add(factory);
	}

	/**
	 * Returns the first non-null handler from the factories. Returns null when send_to is null or
	 * no factory claims it, which makes the list forward to its own subscribers.
	 */
	private MailHandler getHandler(String send_to, DBConnection db) {
		for (MailHandlerFactory factory : m_factories) {
			MailHandler handler = send_to == null ? null : factory.getHandler(send_to, db);
			if (handler != null)
				return handler;
		}
		return null;
	}

	/**
	 * Each list's archive table is named after its numeric id; for example, list id 3 archives
	 * into ml_3. newViewDef recognises these names by the ml_ plus digits pattern.
	 */
	private void createArchive(String id, DBConnection db) {
		db.createTable("ml_" + id, "date TIMESTAMP DEFAULT now(),sender VARCHAR,subject VARCHAR,body VARCHAR");
	}

	@Override
	public void init(Site site, DBConnection db) {
		db.createTable("mail_lists", "name VARCHAR UNIQUE,send_to VARCHAR");
		db.createManyToManyLinkTable("mail_lists", "people");
		// An archive is set up for each existing list at startup; new lists get theirs from the
		// insert hook.
		for (String id : db.readValues("SELECT id FROM mail_lists"))
			createArchive(id, db);
		// The first poll runs one minute after init and then every minute. Each run opens its own
		// DBConnection, closed in finally, and logs runtime errors instead of letting them end the
		// timer thread.
		m_timer.schedule(new TimerTask() {
			public void run() {
				DBConnection connection = new DBConnection(site);
				try {
					checkMail(site, connection);
				} catch (RuntimeException e) {
					System.err.println("MailLists: " + e);
				} finally {
					connection.close();
				}
			}
		}, 60000, 60000);
	}

	@Override
	public boolean handleRequest(Request request) throws IOException {
		if (super.handleRequest(request))
			return true;
		String list = request.getParameter("list");
		request.site.writePageOpen("Mail Lists", request);
		// The list is looked up by name. A missing or unknown name falls back to the table of all
		// lists.
		String[] row = list == null ? null : request.db.readRows("SELECT id,send_to FROM mail_lists WHERE name=?", list).stream().findFirst().orElse(null);
		if (row == null)
			request.site.newView("mail_lists", request).writeComponent();
		else {
			MailHandler handler = getHandler(row[1], request.db);
			request.writer.write("<h3>" + HTMLWriter.encode(list) + "</h3><table><tr><td valign=\"top\">");
			NavList nav_list = new NavList(request.writer).open();
			// A handler writes its own subscriber list. Otherwise the people linked to the list
			// are shown, sorted by full name.
			if (handler != null)
				handler.writeSubscribers(nav_list, request.db);
			else
				for (String name : request.db.readValues("SELECT concat_ws(' ',first,last) FROM people JOIN mail_lists_people ON people_id=people.id " +
					"WHERE mail_lists_id=" + row[0] + " ORDER BY 1"))
					nav_list.item(name);
			nav_list.close();
			request.writer.write("</td><td valign=\"top\">");
			request.site.newView("ml_" + row[0], request).writeComponent();
			request.writer.write("</td></tr></table>");
		}
		request.close();
		return true;
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (name.equals("people mail_lists"))
			return new ViewDef(name).setFrom("mail_lists").setRecordName("Mail List");
		// Any ml_<digits> name gets an archive view with the newest messages first.
		if (name.matches("ml_\\d+"))
			return new ViewDef(name).setAccessPolicy(new AccessPolicy(false, false, false, true)).setRecordName("Message").setDefaultOrderBy("date DESC")
				.setColumnNamesTable(new String[] { "date", "sender", "subject" }).setColumnNamesForm(new String[] { "date", "sender", "subject", "body" });
		if (!name.equals("mail_lists"))
			return null;
		return new ViewDef(name)
			.setAccessPolicy(new RoleAccessPolicy("administrator", true, true, true, false))
			.setRecordName("Mail List")
			.setDefaultOrderBy("name")
			.setColumnNamesForm(new String[] { "name", "send_to" })
			.setColumnNamesTable(new String[] { "name", "send_to", "subscribe" })
			.setColumn(new Column("name") {
				public String getValueHTML(View view, Request request) {
					String list = view.data().getString("name");
					return "<a href=\"" + request.getContext() + "/MailLists?list=" + HTMLWriter.encode(list) + "\">" +
						HTMLWriter.encode(list + "@" + request.site.getDomain()) + "</a>";
				}
			}.setIsRequired(true))
			.setColumn(new Column("send_to") {
				// Shows the chosen send_to as its label. Every factory's options are rendered into
				// a buffer, and the text of the option marked selected is used. When nothing
				// matches, as with the empty subscribers choice, nothing is written.
				public boolean writeValue(View view, Map<String,Object> data, Request request) throws IOException {
					StringWriter options = new StringWriter();
					for (MailHandlerFactory factory : m_factories)
						factory.writeSendToOptions(view.data().getString("send_to"), request.db, new HTMLWriter(options));
					Matcher selected = Pattern.compile(" selected>([^<]*)<").matcher(options.toString());
					request.writer.write(selected.find() ? selected.group(1) : "");
					return true;
				}
			}.setInputRenderer((View view, Form form, ColumnBase<?> column, View.Mode mode, String value, Request request) -> {
				request.writer.write("<select name=\"send_to\"><option value=\"\">subscribers</option>");
				for (MailHandlerFactory factory : m_factories)
					factory.writeSendToOptions(value, request.db, request.writer);
				request.writer.write("</select>");
				return true;
			}))
			.setColumn(new Column("subscribe") {
				public boolean writeValue(View view, Map<String,Object> data, Request request) throws IOException {
					// Lists with a handler write that handler's subscribe control. Plain lists
					// show a check mark when the current user is linked to the list.
					MailHandler handler = getHandler(view.data().getString("send_to"), request.db);
					if (handler != null)
						handler.writeSubscribeInput(request);
					else if (request.db.rowExists("mail_lists_people",
						"mail_lists_id=" + view.data().getString("id") + " AND people_id=" + request.getUser().getId()))
						request.writer.write("&#10003;");
					return true;
				}
			})
			.addInsertHook((name_value_pairs, id, request) -> createArchive(Integer.toString(id), request.db));
	}

	/**
	 * synchronized, so only one poll runs at a time on this instance.
	 */
	public synchronized void checkMail(Site site, DBConnection db) {
		ArrayList<String[]> boxes = db.readRows("SELECT id,name,send_to FROM mail_lists");
		// Registered mailboxes are added as rows with a null id and a null send_to. A null id
		// later selects the stored handler and skips archiving.
		for (String name : m_handlers.keySet())
			boxes.add(new String[] { null, name, null });
		Properties properties = new Properties();
		int port = site.getSettings().getInt("mail imap port");
		properties.put("mail.imap.port", Integer.toString(port != 0 ? port : 143));
		Mail mail = new Mail(site);
		for (String[] box : boxes)
			try {
				Store store = Session.getInstance(properties).getStore("imap");
				String host = site.getSettings().getString("mail host");
				// Each mailbox logs in as its name at the site domain. The password setting is
				// shared by all mailboxes, and the address itself is used when that setting is
				// absent.
				String user = box[1] + "@" + site.getDomain(), password = site.getSettings().getString("mail password");
				store.connect(host != null ? host : "localhost", user, password != null ? password : user);
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_WRITE);
				for (Message message : inbox.getMessages()) {
					// A row with a null id uses the handler registered under its name; a table
					// list resolves its handler from send_to.
					MailHandler handler = box[0] == null ? m_handlers.get(box[1]) : getHandler(box[2], db);
					boolean handled;
					try {
						handled = handler != null && handler.handleMessage((MimeMessage)message, db);
					} catch (RuntimeException e) {
						handled = true;
						System.err.println("MailLists " + box[1] + ": " + e);
					}
					if (!handled) {
						// Without a handler, the recipients are the list's subscribers who have an
						// email address; addresses that fail to parse are dropped.
						InternetAddress[] recipients = handler != null ? handler.getRecipients(site, db) : addresses(db.readValues(
							"SELECT email FROM people JOIN mail_lists_people ON people_id=people.id WHERE email IS NOT NULL AND mail_lists_id=?",
							Integer.parseInt(box[0])));
						// The raw message is written out once and parsed again for each recipient.
						// Each forward is therefore a separate copy, with only that recipient in
						// To and the list address as Reply-To.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						message.writeTo(bytes);
						for (InternetAddress recipient : recipients) {
							MimeMessage forward = new MimeMessage(mail.getSession(), new ByteArrayInputStream(bytes.toByteArray()));
							forward.setRecipient(Message.RecipientType.TO, recipient);
							forward.setReplyTo(InternetAddress.parse(box[1] + "@" + site.getDomain()));
							Transport.send(forward);
						}
						// Only table lists are archived. The archive stores the first From
						// address, the subject and the first text part.
						if (box[0] != null)
							db.execute("INSERT INTO ml_" + box[0] + "(sender,subject,body) VALUES(?,?,?)",
								message.getFrom() == null ? null : message.getFrom()[0].toString(), message.getSubject(), text(message));
					}
					// Each message is flagged deleted whether it was handled or forwarded;
					// inbox.close(true) then expunges the flagged messages.
					message.setFlag(Flags.Flag.DELETED, true);
				}
				inbox.close(true);
				store.close();
			} catch (MessagingException | IOException e) {
				System.err.println("MailLists " + box[1] + ": " + e);
			}
	}

	/**
	 * Addresses that cannot be parsed are skipped, so one bad entry does not stop the rest.
	 */
	private static InternetAddress[] addresses(List<String> emails) {
		ArrayList<InternetAddress> addresses = new ArrayList<InternetAddress>();
		for (String email : emails)
			try {
				addresses.add(new InternetAddress(email));
			} catch (MessagingException e) {
			}
		return addresses.toArray(new InternetAddress[addresses.size()]);
	}

	/**
	 * Returns the first text part found depth-first; null when there is none. For example, a
	 * multipart/alternative with a plain part before an HTML part yields the plain text.
	 */
	private static String text(Part part) throws MessagingException, IOException {
		if (part.isMimeType("text/*"))
			return part.getContent().toString();
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart)part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = text(multipart.getBodyPart(i));
				if (text != null)
					return text;
			}
		}
		return null;
	}
}
