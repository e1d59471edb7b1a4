/*
 * Sends single email messages over SMTP using site settings: mail host (default localhost), mail
 * smtp port (default 25), and a sender address at the site domain. send builds a MIME message with
 * a UTF-8 text or HTML body, and returns false when sending fails.
 */
package email;

import db.Site;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mail {
	private Site m_site;

	public Mail(Site site) {
		m_site = site;
	}

	/**
	 * Package-private, so MailLists can reuse the same session settings when it forwards messages.
	 * A new Session is built on each call.
	 */
	Session getSession() {
		Properties properties = new Properties();
		String host = m_site.getSettings().getString("mail host");
		properties.put("mail.smtp.host", host != null ? host : "localhost");
		int port = m_site.getSettings().getInt("mail smtp port");
		properties.put("mail.smtp.port", Integer.toString(port != 0 ? port : 25));
		properties.put("mail.smtp.from", "mosaic@" + m_site.getDomain());
		return Session.getInstance(properties);
	}

	public boolean send(String from, String to, String subject, String text, boolean html) {
		try {
			MimeMessage message = new MimeMessage(getSession());
			message.setHeader("From", from);
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setContent(text, html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			System.err.println("Mail.send: " + e);
			return false;
		}
	}
}
