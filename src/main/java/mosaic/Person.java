/*
 * Represents a person loaded from the people row that matches the id the base class takes from the
 * request. The person's coho and resident flags are filled from that row, and their Family is
 * looked up through families_id. The group helpers either keep rows in the people_groups join
 * table or set a named job column on the groups row.
 */
package mosaic;

import db.DBConnection;
import db.DBField;
import db.DBObject;
import db.Query;
import db.Request;

public class Person extends db.Person {
    
    // INSTANCE VARIABLES
    
    @DBField
    private boolean m_coho;
    private Family m_family;
    @DBField
    private boolean m_resident;

    // CONSTRUCTOR
    
    public Person(Request request) {
        super(request);
        // load fills only the @DBField fields (m_coho, m_resident); m_family has no annotation, so
        // it is resolved separately below.
        DBObject.load(this, "people", "id=" + getId(), request.db);
        String family_id = request.db.lookupString("people", "families_id", "id=" + getId());
        // A people row with no families_id leaves m_family null, so getFamily can return null.
        if (family_id != null)
            m_family = Family.get(family_id, request);
    }
    
    // PUBLIC METHODS
    
    public Family getFamily() {
        return m_family;
    }

    public boolean isInGroup(String group_name, DBConnection db) {
        // The group id is found by name. An unknown name gives -1, so the check becomes
        // groups_id=-1 and finds nothing unless such a row exists.
        return db.rowExists("people_groups",
            "people_id=" + m_id +
            " AND groups_id=" + db.lookupInt(new Query("id", "groups", "name='" + DBConnection.escape(group_name) + "'"), -1));
    }
    
    public boolean isResident() {
        return m_resident;
    }

    public void joinGroup(String group_id, String job, DBConnection db) {
        // A non-null job is a column on groups set to this person's id. For example, a group id of
        // 7 and this person's id 12 set that column to 12 on group 7. Without a job, a membership
        // row is inserted only if it is missing, so joining twice adds no duplicate.
        if (job != null)
            db.update("groups", job + '=' + getId(), "id=" + group_id);
        else if (!db.rowExists("people_groups", "people_id=" + getId() + " AND groups_id=" + group_id))
            db.insert("people_groups", "people_id,groups_id", getId() + "," + group_id);
    }

    public void leaveGroup(String group_id, String job, DBConnection db) {
        // This mirrors joinGroup: with a job, that column on the group is set to NULL; without
        // one, the membership row is deleted.
        if (job != null)
            db.update("groups", job + "=NULL", "id=" + group_id);
        else
            db.delete("people_groups", "people_id=" + getId() + " AND groups_id=" + group_id);
    }

}
