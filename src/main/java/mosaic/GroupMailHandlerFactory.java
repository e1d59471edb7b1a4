/*
 * Turns send-to values of the form Group: followed by a group id into group mail handlers, and
 * writes the matching choices for every active group.
 */
package mosaic;

import db.DBConnection;

import email.MailHandler;
import email.MailHandlerFactory;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.HTMLWriter;

public class GroupMailHandlerFactory
	implements MailHandlerFactory
{
	public MailHandler getHandler(
		String			send_to,
		DBConnection	db)
	{
		// "Group:12" gives the substring "12" and a handler for group 12. Any value without this
		// prefix, including "Inactive Group:" names, gets null.
		if (send_to.startsWith("Group:"))
			return new GroupMailHandler(Integer.parseInt(send_to.substring(6)), db);
		return null;
	}
	
	
	@Override
	public void writeSendToOptions(
		String			selected_value,
		DBConnection	db,
		HTMLWriter		writer)
		throws IOException
	{
		ResultSet rs = db.select("SELECT id,name FROM groups WHERE active ORDER BY name");
		try
		{
			while (rs.next())
			{
				String value = "Group:" + rs.getString(1);
				// The option shows the group name but submits Group: followed by the id, and the
				// option is marked selected when it equals selected_value.
				writer.option("Group:" + rs.getString(2), value, value.equals(selected_value));
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
}
