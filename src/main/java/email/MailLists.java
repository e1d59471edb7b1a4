package email;

import db.DBConnection;
import db.Module;
import db.Site;
import db.ViewDef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailLists extends Module {
	private List<MailHandlerFactory> m_factories = new ArrayList<MailHandlerFactory>();
	private Map<String,MailHandler> m_handlers = new LinkedHashMap<String,MailHandler>();

	public MailLists(Site site) {
	}

	public void addMailHandler(String name, MailHandler handler) {
		m_handlers.put(name, handler);
	}

	public void addMailHandlerFactory(MailHandlerFactory factory) {
		m_factories.add(factory);
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (name.equals("people mail_lists"))
			return new ViewDef(name).setFrom("mail_lists").setRecordName("Mail List");
		return null;
	}

	@Override
	public void init(Site site, DBConnection db) {
		db.createTable("mail_lists", "name VARCHAR UNIQUE,send_to VARCHAR");
		db.createManyToManyLinkTable("mail_lists", "people");
	}
}
