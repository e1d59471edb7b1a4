/*
 * Offers one named send_to choice whose handler mails every person with an email address who
 * matches a fixed SQL condition. getHandler answers only for its own name. The handler keeps the
 * default handleMessage, so each message is forwarded to those people.
 */
package email;

import db.DBConnection;
import db.Site;

import java.io.IOException;
import java.util.ArrayList;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import web.HTMLWriter;

public class PeopleMailHandlerFactory implements MailHandlerFactory {
	private String m_name, m_where;

	public PeopleMailHandlerFactory(String name, String where) {
		m_name = name;
		m_where = where;
	}

	@Override
	public MailHandler getHandler(String send_to, DBConnection db) {
		if (!m_name.equals(send_to))
			return null;
		return new MailHandler(m_name) {
			@Override
			public InternetAddress[] getRecipients(Site site, DBConnection db) {
				ArrayList<InternetAddress> recipients = new ArrayList<InternetAddress>();
				// m_where is appended after AND as written. For example, a condition active gives
				// WHERE email IS NOT NULL AND active.
				for (String email : db.readValues("SELECT email FROM people WHERE email IS NOT NULL AND " + m_where))
					try {
						recipients.add(new InternetAddress(email));
					} catch (AddressException e) {
					}
				return recipients.toArray(new InternetAddress[recipients.size()]);
			}
		};
	}

	@Override
	public void writeSendToOptions(String selected_value, DBConnection db, HTMLWriter writer) throws IOException {
		writer.option(m_name, m_name, m_name.equals(selected_value));
	}
}
