/*
 * Mail handler for a single group, addressed by the group's id. The display name is the group's
 * name, prefixed "Group:" or "Inactive Group:" by the group's active flag, and is read once in the
 * constructor. getRecipients gets the group's email addresses from the Groups module.
 * writeSubscribeInput shows a check mark to members, and writeSubscribers lists members by name.
 */
package mosaic;

import db.DBConnection;
import db.Query;
import db.Request;
import db.Site;

import email.Mail;
import email.MailHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import web.NavList;
import web.Util;

public class GroupMailHandler
	extends MailHandler
{
	private int						m_id;
	
	
	public GroupMailHandler(
		int				id,
		DBConnection	db)
	{
		// Two separate queries read the active flag and the name, and the prefix depends on the
		// flag.
		super((db.lookupBoolean(new Query("active", "groups", "id=" + id)) ? "Group:" : "Inactive Group:") +
			db.lookupString(new Query("name", "groups", "id=" + id)));
		m_id = id;
	}
	
	
	@Override
	public String getDisplayName()
	{
		return m_display_name;
	}

	
	@Override
	public InternetAddress[] getRecipients(
		Site			site,
		DBConnection	db)
	{
		ArrayList<InternetAddress> recipients = new ArrayList<InternetAddress>();
		Groups groups = (Groups)site.getModule("Groups");
		// The id is read back from the groups table and passed on, with -1 as the second argument.
		Set<String> email_addresses = groups.getEmailAddresses(
			db.lookupInt(new Query("id", "groups", "id=" + m_id), -1),
			db);
		for (String email_address: email_addresses)
		{
			try
			{
				recipients.add(new InternetAddress(email_address));
			}
			catch (AddressException e)
			{
				// An address that fails to parse is left out and reported by mail with its stack
				// trace, so the other recipients still get the message.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				new Mail(site).send(m_display_name + "@" + site.getDomain(), "webmaster@site.example", "AddressException in MailList.getRecipients()",
					site.getDisplayName() + "\n" + email_address + "\n" + e.toString() + "\n" + sw.toString(), false);
			}
		}
		return recipients.toArray(new InternetAddress[recipients.size()]);
	}
	
	
	@Override
	public void writeSubscribeInput(
		Request	request)
		throws IOException
	{
		Groups groups = (Groups)request.site.getModule("Groups");
		// &#10003; is the HTML entity for a check mark, shown only to members of this group.
		if (groups.isMember(m_id, request.getUser().getId(), request.db))
			request.writer.write("&#10003;");
	}
	
	
	@Override
	public void writeSubscribers(
		NavList			nav_list,
		DBConnection	db)
		throws IOException
	{
		nav_list.heading("Group Members");
		// Members come from the people_groups join and are sorted by first and then last name.
		ResultSet rs = db.select("SELECT first,last FROM people JOIN people_groups ON (people.id=people_groups.people_id) WHERE groups_id=" +
			m_id + " ORDER BY first,last");
		try
		{
			while (rs.next())
				nav_list.item(Util.join(" ", new String[] { rs.getString(1), rs.getString(2) }));
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
}
