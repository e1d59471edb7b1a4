/*
 * Caches name/value settings from the settings table in memory. Reads use only the cache, and set
 * writes to the table before updating the cache.
 */
package db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Settings {
	private Map<String,String> m_values = new ConcurrentHashMap<String,String>();

	Settings(DBConnection db) {
		db.createTable("settings", "name VARCHAR UNIQUE,value VARCHAR");
		// Rows with a null value are not cached, so getString reports them as absent.
		for (String[] row : db.readRows("SELECT name,value FROM settings"))
			if (row[1] != null)
				m_values.put(row[0], row[1]);
	}

	public int getInt(String name) {
		String value = getString(name);
		// A missing or empty value reads as 0, and whitespace is trimmed before parsing.
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	public String getString(String name) {
		return m_values.get(name);
	}

	public void set(String name, String value, DBConnection db) {
		db.execute("INSERT INTO settings(name,value) VALUES(?,?) ON CONFLICT(name) DO UPDATE SET value=EXCLUDED.value", name, value);
		// A null value is stored in the table but removed from the cache, the same way the
		// constructor treats nulls.
		if (value == null)
			m_values.remove(name);
		else
			m_values.put(name, value);
	}
}
