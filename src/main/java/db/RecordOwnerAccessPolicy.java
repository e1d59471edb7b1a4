/*
 * Limits deleting and editing rows to the user whose id is stored in the row's _owner_ column, or
 * to an administrator. Row checks look up the owner in the database by key, while button checks
 * read it from the view's current row.
 */
package db;

public class RecordOwnerAccessPolicy extends AccessPolicy {
	public RecordOwnerAccessPolicy(boolean show_add_button, boolean show_delete_buttons, boolean show_edit_buttons, boolean show_view_buttons) {
		super(show_add_button, show_delete_buttons, show_edit_buttons, show_view_buttons);
	}

	private boolean isOwner(String owner, Request request) {
		Person user = request.getUser();
		// A null owner matches only administrators, because equals with null is false.
		return user != null && (user.isAdministrator() || Integer.toString(user.getId()).equals(owner));
	}

	/**
	 * Keys that are not all digits are refused before any lookup, so the id= clause only ever gets
	 * a number.
	 */
	private boolean ownsRow(String from, String key_value, Request request) {
		return key_value.matches("\\d+") && isOwner(request.db.lookupString(from, "_owner_", "id=" + key_value), request);
	}

	@Override
	public boolean canDeleteRow(String from, String key_value, Request request) {
		return m_show_delete_buttons && ownsRow(from, key_value, request);
	}

	@Override
	public boolean canUpdateRow(String from, String key_value, Request request) {
		return m_show_edit_buttons && ownsRow(from, key_value, request);
	}

	@Override
	public boolean showDeleteButtonForRow(View view, Request request) {
		return isOwner(view.data().getString("_owner_"), request);
	}

	@Override
	public boolean showEditButtonForRow(View view, Request request) {
		return isOwner(view.data().getString("_owner_"), request);
	}
}
