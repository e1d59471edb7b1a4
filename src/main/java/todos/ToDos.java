package todos;

import db.DBConnection;
import db.Filter;
import db.Module;
import db.OrderBy;
import db.Person;
import db.Request;
import db.SectionDef;
import db.Site;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.LookupColumn;

import java.io.IOException;
import java.sql.ResultSet;

public class ToDos extends Module implements Filter {
	private boolean m_assign_tasks, m_group_by_project;

	public ToDos() {
		m_name = "ToDos";
	}

	/**
	 * Serves as the assigned_to lookup filter; it accepts every row, so any person can be picked.
	 */
	public boolean accept(ResultSet rs, Request request) {
		return true;
	}

	public ToDos setAssignTasks(boolean assign_tasks) {
		m_assign_tasks = assign_tasks;
		return this;
	}

	public ToDos setGroupByProject(boolean group_by_project) {
		m_group_by_project = group_by_project;
		return this;
	}

	@Override
	public void init(Site site, DBConnection db) {
		// When m_one_table is set, tasks gain a foreign key column named after it plus _id, and
		// tasks are deleted along with the row they reference. Deleting an assigned person only
		// clears assigned_to.
		db.createTable("todos", "task VARCHAR,project VARCHAR,assigned_to INTEGER REFERENCES people ON DELETE SET NULL,done BOOLEAN DEFAULT false," +
			"_owner_ INTEGER" + (m_one_table != null ? "," + m_one_table + "_id INTEGER REFERENCES " + m_one_table + " ON DELETE CASCADE" : ""));
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if (!name.equals("todos"))
			return null;
		ViewDef view_def = new ViewDef(name)
			.setRecordName("Task")
			.setDefaultOrderBy("done,task")
			.setColumn(new Column("task").setIsRequired(true))
			.setColumn(new LookupColumn("_owner_", "people", "first,last").setDefaultToUserId().setIsHidden(true));
		if (m_one_table != null)
			view_def.setColumn(new Column(m_one_table + "_id").setDefaultToSessionAttribute().setIsHidden(true));
		if (m_group_by_project)
			view_def.setSectionDef(new SectionDef("project", SectionDef.Type.SEPARATOR_ROWS, new OrderBy("project", false, false)))
				.setColumn(new Column("project").setShowPreviousValuesDropdown(true));
		if (m_assign_tasks)
			view_def.setColumn(new LookupColumn("assigned_to", "people", "first,last")
				.setAllowNoSelection(true)
				.setFilter(this)
				.setDisplayName("assigned to"));
		// The table shows assigned_to only when assigning is enabled, while both form column lists
		// name it either way.
		String[] columns = m_assign_tasks ? new String[] { "task", "project", "assigned_to", "done" } : new String[] { "task", "project", "done" };
		String[] form_columns = new String[] { "task", "project", "assigned_to", "done", "_owner_" };
		if (m_one_table != null)
			form_columns = new String[] { "task", "project", "assigned_to", "done", m_one_table + "_id", "_owner_" };
		return view_def.setColumnNamesTable(columns).setColumnNamesForm(form_columns);
	}

	public void write(Request request) throws IOException {
		Person user = request.getUser();
		if (m_one_table != null) {
			// The user's link is read from the people table. A null result sets the filter to
			// false, so no tasks show.
			String one_id = request.db.lookupString("people", m_one_table + "_id", "id=" + user.getId());
			request.setSessionAttribute(m_one_table + "_id", one_id);
			ViewState.setBaseFilter("todos", one_id == null ? "false" : m_one_table + "_id=" + one_id, request);
		} else
			ViewState.setBaseFilter("todos", "_owner_=" + user.getId(), request);
		request.site.newView("todos", request).writeComponent();
	}
}
