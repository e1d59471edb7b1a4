/*
 * Sets up an accounting area. init creates the accounts and transactions tables and adds an
 * administrator-only Accounting page to the user dropdown. That page's left nav lists every module
 * registered through addModule, and clicking an entry loads that module's "accounting pane" URL
 * into the empty panel cell. Invoices are transactions rows of type 'Invoice', written by
 * addInvoice and shown through the "invoices" view definition.
 */
package accounting;

import db.AccessPolicy;
import db.DBConnection;
import db.Module;
import db.Page;
import db.Request;
import db.Site;
import db.ViewDef;
import db.column.CurrencyColumn;
import db.column.LookupColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import web.HTMLWriter;
import web.NavList;

public class Accounting extends Module {
	private List<AccountingModule> m_modules = new ArrayList<AccountingModule>();

	/**
	 * The ids arrive as strings and are cast to int in SQL. An empty date becomes NULL through
	 * NULLIF, so COALESCE stores current_date: date "" gives today.
	 */
	public static void addInvoice(String accounts_id, String families_id, String date, String description, double amount, DBConnection db) {
		db.execute("INSERT INTO transactions(type,accounts_id,families_id,date,description,amount) " +
			"VALUES('Invoice',?::int,?::int,COALESCE(NULLIF(?,'')::date,current_date),?,?)", accounts_id, families_id, date, description, amount);
	}

	/**
	 * Duplicates are ignored, and insertion order is the order of the nav links.
	 */
	public void addModule(AccountingModule module) {
		if (!m_modules.contains(module))
			m_modules.add(module);
	}

	@Override
	public void init(Site site, DBConnection db) {
		db.createTable("accounts", "name VARCHAR");
		db.createTable("transactions", "type VARCHAR(10),accounts_id INTEGER,families_id INTEGER,date DATE,amount REAL,description VARCHAR");
		site.addUserDropdownItem(new Page("Accounting", this, site) {
			public void write(Request request) throws IOException {
				request.site.writePageOpen("Accounting", request);
				HTMLWriter writer = request.writer;
				writer.write("<table style=\"width:100%\"><tr><td valign=\"top\" style=\"width:200px\"><div class=\"well well-sm\">");
				NavList nav_list = new NavList(writer).open();
				// Each module is cast to Module to build its URL, so an implementation must also
				// extend Module or writing the page throws ClassCastException.
				for (AccountingModule module : m_modules)
					nav_list.aOnClick(module.getAccountingLabel(),
						"$('panel').replace(context+'/" + HTMLWriter.js(((Module)module).getName()) + "/accounting pane')");
				nav_list.close();
				writer.write("</div></td><td id=\"panel\" valign=\"top\"></td></tr></table>");
				request.close();
			}
		}.setRole("administrator"));
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (name.equals("invoices"))
			return new ViewDef(name)
				.setAccessPolicy(new AccessPolicy(false, false, false, false))
				.setFrom("transactions")
				.setDefaultOrderBy("date DESC")
				.setRecordName("Invoice")
				.setColumnNamesTable(new String[] { "date", "families_id", "description", "amount" })
				.setColumn(new LookupColumn("families_id", "families", "name").setDisplayName("family"))
				.setColumn(new CurrencyColumn("amount"));
		return null;
	}
}
