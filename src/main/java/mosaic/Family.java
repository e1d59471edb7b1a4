/*
 * Loads families on demand and caches them per site, keyed first by the site's hashCode and then
 * by family id. Each cached family holds its database fields plus the ids of its people, joined
 * with commas. The first load of a named family also registers a calendar module for that family's
 * events. get is synchronized, so concurrent requests share one cache. The class has no code that
 * removes entries, so a loaded family is reused for later requests to the same site.
 */
package mosaic;

import calendar.EventProvider;

import db.DBConnection;
import db.DBField;
import db.DBObject;
import db.JDBCColumn;
import db.Query;
import db.Request;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Family
{
	private static Map<Integer,Map<String,Family>>s_families = new HashMap<Integer,Map<String,Family>>();
	
	
	@DBField
	private String					m_id;

	@DBField
	private boolean					m_meal_work_exempt;

	@DBField
	private String					m_name;
	
	private String					m_people_ids;
	
	
	public static synchronized Family get(
		String		id,
		Request		request)
	{
		Map<String,Family> families = s_families.get(request.site.hashCode());
		if (families == null)
		{
			families = new TreeMap<String,Family>();
			s_families.put(request.site.hashCode(), families);
		}
		
		Family family = families.get(id);
		if (family == null)
		{
			family = new Family();
			// DBObject.load fills the fields marked @DBField from the families row with this id.
			DBObject.load(family, "families", "id=" + id, request.db);
			StringBuilder ids = new StringBuilder();
			ResultSet rs = request.db.select("SELECT id FROM people WHERE coho AND families_id=" + id);
			try
			{
				while (rs.next())
				{
					// Ids 3 and 7 become "3,7". A family with no matching people gets an empty
					// string.
					if (ids.length() > 0)
						ids.append(',');
					ids.append(rs.getString(1));
				}
				family.m_people_ids = ids.toString();
				rs.getStatement().close();
			}
			catch (SQLException e)
			{
				throw new RuntimeException(e);
			}
			// Caching before the calendar is created means later calls for this id return early
			// and never register a second calendar.
			families.put(id, family);
			
			// Only families with a name get a calendar, and its events are filtered by families_id
			// and stored in families_events.
			if (family.m_name != null)
			{
				// create a calendar for family events
				EventProvider event_provider = new EventProvider(family.m_name)
					.addColumn(new JDBCColumn("family", Types.BOOLEAN))
					.addFilterColumn("families_id", id)
					.setColor("#39CCCC")
					.setEventsCanRepeat(true)
					.setEventsHaveEndTime(true)
					.setEventsHaveStartTime(true)
					.setEventsTable("families_events")
					.setOneTable("families")
					.setSupportReminders(request.site);
				request.site.addModule(event_provider, request.db);
			}
		}
		return family;
	}
	
	
	public double getHOADues(
		DBConnection	db)
	{
		// Sums hoa_dues over the homes joined to units whose pays_hoa column equals this family's
		// id.
		return db.lookupFloat(new Query("sum(hoa_dues)", "homes JOIN units ON units.id=homes.units_id",
			"pays_hoa=" + m_id), 0);
	}
	
	public String getId()
	{
		return m_id;
	}
	
	
	public String getName()
	{
		return m_name;
	}
	
	
	public String getPeopleIds()
	{
		return m_people_ids;
	}
	
	
	public boolean isMealWorkExempt()
	{
		return m_meal_work_exempt;
	}
}
