/*
 * Captures the logged-in user's name, people id and administrator flag once, when built from a
 * request.
 */
package db;

public class Person {
	protected int m_id;
	String m_user_name;
	private boolean m_is_administrator;

	public Person(Request request) {
		m_user_name = request.getRemoteUser();
		// The id falls back to 0 when no people row has this user name.
		m_id = request.db.lookupInt(new Query("id", "people", "user_name='" + DBConnection.escape(m_user_name) + "'"), 0);
		m_is_administrator = request.userHasRole("administrator");
	}

	public int getId() {
		return m_id;
	}

	public boolean isAdministrator() {
		return m_is_administrator;
	}
}
