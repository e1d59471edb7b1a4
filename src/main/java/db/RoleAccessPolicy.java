/*
 * Shows the add, delete, edit and view buttons only when the matching flag is set and the user
 * holds the given role; administrators pass the role test through Request.userHasRole.
 */
package db;

public class RoleAccessPolicy extends AccessPolicy {
	private String m_role;

	public RoleAccessPolicy(String role, boolean show_add_button, boolean show_delete_buttons, boolean show_edit_buttons, boolean show_view_buttons) {
		super(show_add_button, show_delete_buttons, show_edit_buttons, show_view_buttons);
		m_role = role;
	}

	@Override
	public boolean showAddButton(View view, Request request) {
		return m_show_add_button && request.userHasRole(m_role);
	}

	@Override
	public boolean showDeleteButtons(Request request) {
		return m_show_delete_buttons && request.userHasRole(m_role);
	}

	@Override
	public boolean showEditButtons(Request request) {
		return m_show_edit_buttons && request.userHasRole(m_role);
	}

	@Override
	public boolean showViewButtons(Request request) {
		return m_show_view_buttons && request.userHasRole(m_role);
	}
}
