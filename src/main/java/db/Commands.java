/*
 * Carries out a posted form command, chosen by the db_cmd parameter. It either stores settings or
 * runs an insert, update or delete on the table behind the named view definition. handle first
 * checks the user's role or the view's access policy. It then builds column values with collect,
 * writes them through the request's database connection and calls the view definition's hooks
 * around the write. updateLinks rewrites many-to-many link rows after an insert or update, and a
 * refusal is raised as a Refused exception carrying a short message.
 */
package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.sql.Types;

class Commands {
	/**
	 * Unchecked exception whose message tells why a command was not carried out.
	 */
	static class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refused(String message) {
			super(message);
		}
	}

	/**
	 * Builds the column values to write from the form parameters. Columns the user cannot see and
	 * relationship columns are skipped, and on update an empty password is left out so the stored
	 * one stays. On insert a missing or read-only value falls back to the column default. An empty
	 * string becomes null, and a required column that ends up null throws Refused.
	 */
	private static NameValuePairs collect(View view, String[] names, boolean insert, Request request) throws IOException {
		NameValuePairs nvp = new NameValuePairs();
		for (String name : names) {
			ColumnBase<?> column = view.getColumn(name);
			if (!column.isVisible(request) || view.getRelationship(name) != null)
				continue;
			String value = column.isReadOnly(request) ? null : column.getFormValue(request);
			if (!insert && name.equals("password") && "".equals(value))
				continue;
			if (insert && (value == null || column.isReadOnly(request)))
				value = column.getDefaultValue(request);
			// On update a null value means the column was not sent, so it is left out. On insert a
			// required column still reaches the check below so it can be refused.
			if (value == null && !(insert && column.isRequired()))
				continue;
			if (value != null && value.length() == 0)
				value = null;
			if (value == null && column.isRequired())
				throw new Refused(column.getDisplayName() + " is required");
			nvp.set(name, value);
		}
		// Unchecked checkboxes send no parameter, so each boolean listed in db_bools but absent is
		// stored as false.
		nvp.addUnspecifiedBools(request);
		String one_column = view.oneColumn();
		// When inserting from a related record's form, the linking column is taken straight from
		// its request parameter.
		if (insert && one_column != null)
			nvp.set(one_column, request.getParameter(one_column));
		return nvp;
	}

	/**
	 * Each db_m2m entry holds a link table and a many table separated by '|'. For each entry this
	 * deletes every link row for this record, then inserts one row per id posted under m2m:<link
	 * table>. For example, entry 'a_b|b' with key 7 and posted ids 3 and 4 leaves link rows (7,3)
	 * and (7,4).
	 */
	private static void updateLinks(String key, Request request) {
		String[] m2ms = request.getParameterValues("db_m2m");
		if (m2ms == null)
			return;
		ViewDef view_def = request.site.getViewDef(request.getParameter("db_view_def"));
		String one_column = view_def.getFrom() + "_id";
		for (String m2m : m2ms) {
			String[] parts = m2m.split("\\|");
			String many_column = parts[1] + "_id";
			request.db.execute("DELETE FROM " + parts[0] + " WHERE " + one_column + "=?", Integer.parseInt(key));
			String[] ids = request.getParameterValues("m2m:" + parts[0]);
			if (ids != null)
				for (String id : ids)
					request.db.execute("INSERT INTO " + parts[0] + "(" + one_column + "," + many_column + ") VALUES(?,?)",
						Integer.parseInt(key), Integer.parseInt(id));
		}
	}

	static void handle(Request request) throws IOException {
		String command = request.getParameter("db_cmd");
		if ("set_setting".equals(command)) {
			if (!request.userHasRole("administrator") && !request.userHasRole("docs"))
				throw new Refused("not allowed");
			for (String name : request.getParameterNames())
				if (!name.equals("db_cmd"))
					request.site.getSettings().set(name, request.getParameter(name), request.db);
			return;
		}
		ViewDef view_def = request.site.getViewDef(request.getParameter("db_view_def"));
		String from = view_def.getFrom();
		View view = view_def.newView(request);
		view.readParameters();
		AccessPolicy policy = view_def.getAccessPolicy();
		String key = request.getParameter("db_key_value");
		// Every command except insert works on an existing row, so the key must be all digits.
		if (!"insert".equals(command) && (key == null || !key.matches("\\d+")))
			throw new Refused("no record");
		if ("insert".equals(command)) {
			if (!policy.showAddButton(view, request))
				throw new Refused("not allowed");
			String num_rows = request.getParameter("db_num_rows");
			// With no db_num_rows this is a single-record form; otherwise several rows are added
			// at once.
			if (num_rows == null) {
				NameValuePairs nvp = collect(view, view.getColumnNamesForm(), true, request);
				// An integer _owner_ column that the form did not set is filled with the current
				// user's id.
				if (view.getType("_owner_") == Types.INTEGER && !nvp.containsName("_owner_"))
					nvp.set("_owner_", request.getUser().getId());
				int id = request.db.insert(from, nvp);
				updateLinks(Integer.toString(id), request);
				view_def.afterInsert(nvp, id, request);
				return;
			}
			// Values of the db_columns columns are shared by every row. Row i supplies its own
			// db_row_columns values from parameters prefixed with 'r' and i. A row is skipped when
			// its db_required_column value is missing or empty, so with db_num_rows 3 and only
			// r1's value filled, exactly one row is inserted.
			NameValuePairs shared = collect(view, request.getParameter("db_columns").split(","), true, request);
			String required = request.getParameter("db_required_column");
			for (int i = 0; i < Integer.parseInt(num_rows); i++) {
				String r = request.getParameter("r" + i + required);
				if (r == null || r.length() == 0)
					continue;
				NameValuePairs nvp = new NameValuePairs();
				nvp.putAll(shared);
				for (String column : request.getParameter("db_row_columns").split(","))
					nvp.set(column, request.getParameter("r" + i + column));
				view_def.afterInsert(nvp, request.db.insert(from, nvp), request);
			}
		} else if ("update".equals(command)) {
			if (!policy.canUpdateRow(from, key, request))
				throw new Refused("not allowed");
			NameValuePairs nvp = collect(view, view.getColumnNamesForm(), false, request);
			// Links are rewritten before beforeUpdate runs, so they change even when that hook
			// then refuses the update.
			updateLinks(key, request);
			if (!view_def.beforeUpdate(key, nvp, request))
				throw new Refused("not changed");
			request.db.update(from, nvp, "id=" + key);
		} else if ("delete".equals(command)) {
			if (!policy.canDeleteRow(from, key, request))
				throw new Refused("not allowed");
			// beforeDelete may extend the where clause or stop the delete by returning false.
			StringBuilder where = new StringBuilder("id=" + key);
			if (view_def.beforeDelete(where, request))
				request.db.delete(from, where.toString());
		}
	}

}
