/*
 * Base type for a mail list destination, with no-op defaults: no recipients, messages not handled,
 * and nothing written for subscribing or subscriber lists. MailLists calls handleMessage first
 * and, when it returns false, forwards the message to the addresses from getRecipients.
 */
package email;

import db.DBConnection;
import db.Request;
import db.Site;

import java.io.IOException;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import web.NavList;

public class MailHandler {
	protected String m_display_name;

	public MailHandler(String display_name) {
		m_display_name = display_name;
	}

	public String getDisplayName() {
		return m_display_name;
	}

	public InternetAddress[] getRecipients(Site site, DBConnection db) {
		return new InternetAddress[0];
	}

	public boolean handleMessage(MimeMessage message, DBConnection db) {
		return false;
	}

	public void writeSubscribeInput(Request request) throws IOException {
	}

	public void writeSubscribers(NavList nav_list, DBConnection db) throws IOException {
	}
}
