/*
 * Calendar event provider for common meals. Each meal has a cooks column and one column per given
 * job, all referring to people. Its view labels the event field menu and makes each cook or job
 * column a people picker with no selection allowed.
 */
package meals;

import calendar.EventProvider;

import db.JDBCColumn;
import db.Query;
import db.Site;
import db.ViewDef;
import db.column.Column;
import db.column.LookupColumn;

public class MealEventProvider extends EventProvider {
	public MealEventProvider(String[] job_columns, Query families_query, boolean flag, Site site) {
		super("Common Meals");
		setEventsHaveStartTime(true);
		addColumn(new JDBCColumn("cooks", "people"));
		for (String column : job_columns)
			addColumn(new JDBCColumn(column, "people"));
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		ViewDef view_def = super.newViewDef(name, site);
		// Views for other names come back from the parent unchanged.
		if (view_def == null || !name.equals(m_name))
			return view_def;
		view_def.setRecordName("Meal").setColumn(new Column("event").setDisplayName("menu").setIsRequired(true));
		// Display names lose digits and underscores. For example, assistant_cook_2 becomes
		// "assistant cook  " and is trimmed to assistant cook.
		for (String column : m_event_columns)
			view_def.setColumn(new LookupColumn(column, "people", "first,last")
				.setAllowNoSelection(true)
				.setFilter(site.getPeopleFilter())
				.setDisplayName(column.replaceAll("\\d", " ").replace('_', ' ').trim()));
		return view_def;
	}
}
