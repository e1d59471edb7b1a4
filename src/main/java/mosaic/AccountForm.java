/*
 * Builds the account editing form for a person, split into four tabs. The constructor opens the
 * tab set with Profile as its first panel, and writeBody writes rows in panel order, calling
 * tabsPanel before each later group of rows.
 */
package mosaic;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

public class AccountForm
	extends Form
{
	public AccountForm(
		View	view,
		Request	request)
	{
		super(view, request);
		
		// Rows written before the first tabsPanel call in writeBody fall into this Profile panel.
		newTabs("account_tabs", "Profile");
	}
	
	
	@Override
	protected void writeBody()
		throws IOException
	{
		writeColumnRow("first", m_view.getColumn("first"));
		writeColumnRow("last", m_view.getColumn("last"));
		writeColumnRow("picture", m_view.getColumn("picture"));
		writeColumnRow("phone", m_view.getColumn("phone"));
		writeColumnRow("email", m_view.getColumn("email"));
		// The additional emails relationship is written as a table row among the plain columns, so
		// it shows between email and birthday.
		m_view.getRelationship("additional_emails").writeManyTableRow(null, 1, m_request);
		writeColumnRow("birthday", m_view.getColumn("birthday"));
		writeColumnRow("user_name", m_view.getColumn("user_name"));
		writeColumnRow("password", m_view.getColumn("password"));

		// Each tabsPanel call starts a new panel, so every row after it belongs to that panel
		// until the next call.
		tabsPanel("Bio");
		writeColumnRow("bio", m_view.getColumn("bio"));
		m_view.getRelationship("people_bio_pictures").writeManyTableRow(null, 1, m_request);
		
		tabsPanel("Groups");
		m_view.getRelationship("edit people groups").writeManyTableRow(null, 1, m_request);

		tabsPanel("Mail Lists");
		m_view.getRelationship("people mail_lists").writeManyTableRow(null, 1, m_request);
	}
}
