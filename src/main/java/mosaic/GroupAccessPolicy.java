/*
 * Gates add, edit and delete rights on group membership. Each check first needs its constructor
 * flag to be set. It then passes when the user is a member of the group, a member of one of its
 * subgroups, or holds the groups role. The group is either fixed at construction or read from the
 * session's groups_id attribute.
 */
package mosaic;

import db.AccessPolicy;
import db.Request;
import db.View;

public class GroupAccessPolicy
	extends AccessPolicy
{
	private String					m_group_id;
	
	
	public GroupAccessPolicy(
		String	group_id,
		boolean	show_add_button,
		boolean	show_delete_buttons,
		boolean	show_edit_buttons,
		boolean	show_view_buttons)
	{
		super(show_add_button, show_delete_buttons, show_edit_buttons, show_view_buttons);
		m_group_id = group_id;
	}
	
	
	private boolean isMember(
		Request	request)
	{
		// A fixed group id takes priority, and a null one falls back to the session attribute.
		String group_id = m_group_id;
		if (group_id == null)
			group_id = (String)request.getSessionAttribute("groups_id");
		// With no group from either source, and no logged-in user, membership is false.
		if (group_id == null)
			return false;
		Person user = (Person)request.getUser();
		if (user == null)
			return false;
		Groups groups = (Groups)request.site.getModule("Groups");
		// The group id must be numeric, since Integer.parseInt throws a NumberFormatException
		// otherwise.
		if (groups.isMember(Integer.parseInt(group_id), user.getId(), request.db))
			return true;
		// allow subgroup members to edit supergroup objects
		return groups.isMemberOfSubgroup(Integer.parseInt(group_id), user.getId(), request.db);
	}
	
	
	@Override
	public boolean canDeleteRow(
		String		from,
		String		value,
		Request		request)
	{
		// The flag is checked first. If m_show_delete_buttons is false, even a user with the
		// groups role is refused.
		if (m_show_delete_buttons && (isMember(request) || request.userHasRole("groups")))
			return true;
		return false;
	}

	
	@Override
	public boolean canUpdateRow(
		String		from,
		String		key_value,
		Request		request)
	{
		if (m_show_edit_buttons && (isMember(request) || request.userHasRole("groups")))
			return true;
		return false;
	}
	
	
	@Override
	public boolean showAddButton(
		View		view,
		Request		request)
	{
		if (m_show_add_button && (isMember(request) || request.userHasRole("groups")))
			return true;
		return false;
	}

	
	@Override
	public boolean showDeleteButtons(
		Request request)
	{
		if (m_show_delete_buttons && (isMember(request) || request.userHasRole("groups")))
			return true;
		return false;
	}

	
	@Override
	public boolean showEditButtons(
		Request request)
	{
		if (m_show_edit_buttons && (isMember(request) || request.userHasRole("groups")))
			return true;
		return false;
	}
}
