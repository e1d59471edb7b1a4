/*
 * A ViewDef for event forms that, when registrations are supported, adds the registrations
 * one-to-many table. It derives that table's name the way EventProvider derives its default events
 * table.
 */
package calendar;

import db.OneToMany;
import db.ViewDef;

public class EventViewDef extends ViewDef {
	public EventViewDef(String name, boolean support_registrations) {
		super(name);
		if (support_registrations)
			addRelationshipDef(new OneToMany(name.toLowerCase().replace(' ', '_') + "_events_registrations").setSpanFormCols(false));
	}
}
