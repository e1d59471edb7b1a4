/*
 * Describes a view of the people table, sorted by first then last name, with records shown as
 * Person.
 */
package db;

public class PeopleViewDef extends ViewDef {
	public PeopleViewDef(String name, AccessPolicy access_policy) {
		super(name);
		setFrom("people");
		setAccessPolicy(access_policy);
		setDefaultOrderBy("first,last");
		setRecordName("Person");
	}
}
