/*
 * Base for a named site module whose JSONField-marked fields persist as one JSON object in the
 * site settings under 'module:<name>'. load reads that object back into the fields and store
 * writes the fields out; both need m_site to be set first. handleRequest lets an administrator
 * post new field values with action=save, stores them, then redirects to the referring page. The
 * base init and nightly do nothing and newViewDef returns null.
 */
package db;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Module {
	protected String m_name;
	protected String m_role;
	protected boolean m_is_secured = true;
	protected AccessPolicy m_access_policy;
	protected String m_one_table;
	protected List<JDBCColumn> m_columns = new ArrayList<JDBCColumn>();
	protected Site m_site;

	public Module() {
		// The name defaults to the runtime subclass name, which also keys the stored settings.
		m_name = getClass().getSimpleName();
	}

	public String getName() {
		return m_name;
	}

	public boolean isSecured() {
		return m_is_secured;
	}

	public Module addColumn(JDBCColumn column) {
		m_columns.add(column);
		return this;
	}

	public Module setAccessPolicy(AccessPolicy access_policy) {
		m_access_policy = access_policy;
		return this;
	}

	public Module setOneTable(String one_table) {
		m_one_table = one_table;
		return this;
	}

	/**
	 * Walks from the subclass up to but not including Module, so fields declared on Module itself
	 * are never included.
	 */
	public List<Field> getJSONFields() {
		ArrayList<Field> fields = new ArrayList<Field>();
		for (Class<?> c = getClass(); c != Module.class; c = c.getSuperclass())
			for (Field field : c.getDeclaredFields())
				if (field.isAnnotationPresent(JSONField.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
		return fields;
	}

	public boolean handleRequest(Request request) throws IOException {
		if (!"save".equals(request.getParameter("action")))
			return false;
		// Non-administrators get 403, but the request still counts as handled.
		if (!request.userHasRole("administrator")) {
			request.response.sendError(403);
			return true;
		}
		try {
			for (Field field : getJSONFields()) {
				// The parameter name is the field name without its two-character prefix.
				String value = request.getParameter(field.getName().substring(2));
				// Booleans are set even when the parameter is absent, which gives false; other
				// fields keep their value when it is absent. Blank int text stores 0, and String[]
				// text is split on commas and line breaks with the surrounding spaces trimmed. Any
				// other field takes the raw string.
				if (field.getType() == boolean.class)
					field.setBoolean(this, NameValuePairs.isTrue(value));
				else if (value == null)
					continue;
				else if (field.getType() == int.class)
					field.setInt(this, value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim()));
				else if (field.getType() == String[].class)
					field.set(this, value.trim().split("\\s*[\\r\\n,]+\\s*"));
				else
					field.set(this, value);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		store(request.db);
		// After saving, the browser goes back to the page that posted, but only when a Referer
		// header is present.
		String referer = request.getHttpRequest().getHeader("Referer");
		if (referer != null)
			request.response.sendRedirect(referer);
		return true;
	}

	public void init(Site site, DBConnection db) {
	}

	void load(DBConnection db) {
		String json = m_site.getSettings().getString("module:" + m_name);
		if (json == null)
			return;
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		try {
			// Gson converts each stored value to the field's declared type. Stored keys without a
			// matching field are ignored, and fields without a stored key keep their value.
			for (Field field : getJSONFields())
				if (object.has(field.getName()))
					field.set(this, new Gson().fromJson(object.get(field.getName()), field.getType()));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public ViewDef newViewDef(String name, Site site) {
		return null;
	}

	/**
	 * Creates the view definition and also registers it on the site under name.
	 */
	protected ViewDef newPrivateViewDef(String name, Site site) {
		ViewDef view_def = site.newViewDef(name);
		site.m_view_defs.put(name, view_def);
		return view_def;
	}

	public void nightly(Site site, DBConnection db) {
	}

	public void remove(Site site, DBConnection db) {
		site.removeModule(this);
	}

	public void store(DBConnection db) {
		JsonObject object = new JsonObject();
		try {
			for (Field field : getJSONFields())
				object.add(field.getName(), new Gson().toJsonTree(field.get(this)));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		m_site.getSettings().set("module:" + m_name, object.toString(), db);
	}
}
