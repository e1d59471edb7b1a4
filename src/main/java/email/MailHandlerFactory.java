/*
 * Lets MailLists resolve a list's send_to value to a handler and write that value as a select
 * option.
 */
package email;

import db.DBConnection;

import java.io.IOException;

import web.HTMLWriter;

public interface MailHandlerFactory {
	MailHandler getHandler(String send_to, DBConnection db);

	void writeSendToOptions(String selected_value, DBConnection db, HTMLWriter writer) throws IOException;
}
