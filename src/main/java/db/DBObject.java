/*
 * Copies the first matching table row into an object's DBField-marked fields, walking the object's
 * class and each superclass by reflection.
 */
package db;

import java.lang.reflect.Field;
import java.sql.ResultSet;

public class DBObject {
	public static void load(Object object, String table, String where, DBConnection db) {
		ResultSet rs = db.select("SELECT * FROM " + table + " WHERE " + where);
		try {
			if (rs.next())
				for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
					for (Field field : c.getDeclaredFields())
						if (field.isAnnotationPresent(DBField.class)) {
							field.setAccessible(true);
							// Drops a two-character prefix, so field m_title reads column title;
							// boolean fields are read as booleans and all others as strings.
							String column = field.getName().substring(2);
							if (field.getType() == boolean.class)
								field.setBoolean(object, rs.getBoolean(column));
							else
								field.set(object, rs.getString(column));
						}
			rs.getStatement().close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
