/*
 * Records a role name in the roles table, creating the table if needed and skipping a name that is
 * already there.
 */
package db;

public class Roles {
	public static void addRole(String role, DBConnection db) {
		db.createTable("roles", "role VARCHAR UNIQUE");
		db.execute("INSERT INTO roles(role) VALUES(?) ON CONFLICT DO NOTHING", role);
	}
}
