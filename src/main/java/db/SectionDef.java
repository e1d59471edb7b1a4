/*
 * Describes how a list view is split into sections by one column, as separator rows or as tabs. It
 * also holds the ordering that keeps each section's rows together, whether date columns show only
 * the year, and whether to start on the last tab.
 */
package db;

public class SectionDef {
	public enum Type { SEPARATOR_ROWS, TABS }

	String m_column;
	Type m_type;
	OrderBy m_order_by;
	boolean m_only_years_for_dates, m_start_with_last;

	public SectionDef(String column, Type type, OrderBy order_by) {
		m_column = column;
		m_type = type;
		m_order_by = order_by;
	}

	public SectionDef setOnlyYearsForDates(boolean only_years) {
		m_only_years_for_dates = only_years;
		return this;
	}

	public SectionDef setStartWithLast(boolean start_with_last) {
		m_start_with_last = start_with_last;
		return this;
	}
}
