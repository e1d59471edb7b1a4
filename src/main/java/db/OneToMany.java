/*
 * Relationship that uses the RelationshipDef behaviour unchanged.
 */
package db;

public class OneToMany extends RelationshipDef {
	public OneToMany(String view_def_name) {
		super(view_def_name);
	}
}
