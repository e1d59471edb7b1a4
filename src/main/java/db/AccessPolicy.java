/*
 * Holds four button flags fixed at construction. Each check returns its flag regardless of the
 * view or request it receives. The row-level delete and update checks defer to the delete and edit
 * flags, and the per-row button checks return true.
 */
package db;

public class AccessPolicy {
	protected boolean m_show_add_button, m_show_delete_buttons, m_show_edit_buttons, m_show_view_buttons;

	public AccessPolicy(boolean show_add_button, boolean show_delete_buttons, boolean show_edit_buttons, boolean show_view_buttons) {
		m_show_add_button = show_add_button;
		m_show_delete_buttons = show_delete_buttons;
		m_show_edit_buttons = show_edit_buttons;
		m_show_view_buttons = show_view_buttons;
	}

	public boolean canDeleteRow(String from, String key_value, Request request) {
		return showDeleteButtons(request);
	}

	public boolean canUpdateRow(String from, String key_value, Request request) {
		return showEditButtons(request);
	}

	public boolean showAddButton(View view, Request request) {
		return m_show_add_button;
	}

	public boolean showDeleteButtons(Request request) {
		return m_show_delete_buttons;
	}

	public boolean showEditButtons(Request request) {
		return m_show_edit_buttons;
	}

	public boolean showViewButtons(Request request) {
		return m_show_view_buttons;
	}

	public boolean showDeleteButtonForRow(View view, Request request) {
		return true;
	}

	public boolean showEditButtonForRow(View view, Request request) {
		return true;
	}
}
