/*
 * Ordered map of column names to values used to build parameterized INSERT and UPDATE statements;
 * insertion order fixes the order of columns and parameters.
 */
package db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("serial")
public class NameValuePairs extends LinkedHashMap<String,Object> {
	private static final Pattern s_md5 = Pattern.compile("md5\\('((?:[^']|'')*)'\\)");

	public NameValuePairs set(String name, Object value) {
		put(name, value);
		return this;
	}

	/**
	 * Each name in the comma-separated db_bools list that has no parameter of its own is set to
	 * false; empty names are skipped.
	 */
	public void addUnspecifiedBools(Request request) {
		String bools = request.getParameter("db_bools");
		if (bools != null)
			for (String name : bools.split(","))
				if (name.length() > 0 && request.getParameter(name) == null)
					put(name, false);
	}

	public boolean containsName(String name) {
		return containsKey(name);
	}

	public boolean getBoolean(String name) {
		return isTrue(get(name));
	}

	/**
	 * Accepts Boolean true or the strings 'true', 'on' and 't'.
	 */
	public static boolean isTrue(Object value) {
		return value != null && (value.equals(true) || "true".equals(value) || "on".equals(value) || "t".equals(value));
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * Appends the bound value to parameters and returns its placeholder. A password is wrapped in
	 * md5(?). If its text is already md5('...'), the quoted text inside is bound instead, with ''
	 * turned back into ', so the password is hashed once.
	 */
	String sql(String name, List<Object> parameters) {
		Object value = get(name);
		if (value != null && name.equals("password")) {
			Matcher m = s_md5.matcher(value.toString());
			parameters.add(m.matches() ? m.group(1).replace("''", "'") : value.toString());
			return "md5(?)";
		}
		parameters.add(value);
		return "?";
	}
}
