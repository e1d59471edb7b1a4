/*
 * Extends an access policy so a user named in one of the listed job columns of the session's
 * current group gets the enabled add, edit and delete rights, while everyone else falls back to
 * the base policy. Each override checks its button flag first and only then calls hasJob, which
 * looks up each job column in turn.
 */
package mosaic;

import db.AccessPolicy;
import db.Request;
import db.View;

public class JobsAccessPolicy extends AccessPolicy
{

	/**
	 * Column names in groups, each holding a user id.
	 */
	String[] m_jobs;
	
	
	
	public JobsAccessPolicy(String[] jobs, boolean show_add_button, boolean show_delete_buttons, boolean show_edit_buttons, boolean show_view_buttons)
	{
		super(show_add_button, show_delete_buttons, show_edit_buttons, show_view_buttons);
		m_jobs = jobs;
	}
	
	
	/** hasJob */
	
	public boolean canDeleteRow(String from, String value, Request request)
	{
		if (m_show_delete_buttons && hasJob(request))
			return true;
		else
			return super.canDeleteRow(from, value, request);
	}
	
	
	/** hasJob */
	
	public boolean canUpdateRow(String from, String key_value, Request request)
	{
		if (m_show_edit_buttons && hasJob(request))
			return true;
		else
			return super.canUpdateRow(from, key_value, request);
	}
	
	

	private boolean hasJob(Request request)
	{
		// Without a groups_id session attribute no one has a job.
		String group_id = (String)request.getSessionAttribute("groups_id");
		if (group_id != null)
		{
			int user_id = request.getUser().getId();
			// lookupInt gives -1 when nothing is found; the first job matching the user's id
			// grants access.
			for (String job: m_jobs)
				if (request.db.lookupInt("groups", job, "id=" + group_id, -1) == user_id)
					return true;
		}
		return false;
	}
	
	
	
	public boolean showAddButton(View view, Request request)
	{
		if (m_show_add_button && hasJob(request))
			return true;
		else
			return super.showAddButton(view, request);
	}

	
	
	public boolean showDeleteButtons(Request request)
	{
		if (m_show_delete_buttons && hasJob(request))
			return true;
		else
			return super.showDeleteButtons(request);
	}
	
	
	
	public boolean showDeleteButtonForRow(View view, Request request)
	{
		if (m_show_delete_buttons && hasJob(request))
			return true;
		else
			return super.showDeleteButtonForRow(view, request);
	}

	
	
	public boolean showEditButtons(Request request)
	{
		if (m_show_edit_buttons && hasJob(request))
			return true;
		else
			return super.showEditButtons(request);
	}
	
	
	
	public boolean showEditButtonForRow(View view, Request request)
	{
		if (m_show_edit_buttons && hasJob(request))
			return true;
		else
			return super.showEditButtonForRow(view, request);
	}

	
	
}
