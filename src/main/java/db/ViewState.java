/*
 * Keeps the filters, sort, selected year and return-link flag of one view for one user session.
 * The object is stored as a session attribute named "ViewState:" plus the view name, and each
 * static setter creates it on first use.
 */
package db;

public class ViewState {
	String m_base_filter, m_filter, m_sort;
	boolean m_show_return_link = true;
	/**
	 * Zero means no year has been chosen, and YearFilter then uses the current calendar year.
	 */
	int m_year;

	/**
	 * Creates and stores the state when it is missing, so later calls in the same session get the
	 * same object back.
	 */
	static ViewState get(String view_name, Request request) {
		ViewState state = (ViewState)request.getSessionAttribute("ViewState:" + view_name);
		if (state == null) {
			state = new ViewState();
			request.setSessionAttribute("ViewState:" + view_name, state);
		}
		return state;
	}

	public static void setBaseFilter(String view_name, String where, Request request) {
		get(view_name, request).m_base_filter = where;
	}

	public static void setFilter(String view_name, String where, Request request) {
		get(view_name, request).m_filter = where;
	}

	public static void setShowReturnLink(String view_name, boolean show, Request request) {
		get(view_name, request).m_show_return_link = show;
	}
}
