/*
 * Configures the people screens in two layouts, chosen by the definition's name. The name
 * "account" gets an edit-only form with a rich-text bio and bio pictures. Any other name gets a
 * printable table and form with household and home lookups and role-restricted columns. Both
 * layouts share an additional-emails relationship and two many-to-many relationships that only the
 * site's default role can view. beforeUpdate clears a person's mail list and group memberships
 * when they are switched from active to inactive; newForm and newView choose the form class and
 * the print rendering.
 */
package mosaic;

import db.AccessPolicy;
import db.Form;
import db.ManyToMany;
import db.NameValuePairs;
import db.OneToMany;
import db.Query;
import db.Report;
import db.Request;
import db.Site;
import db.View;
import db.column.Column;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

import java.io.IOException;

public class PeopleViewDef extends db.PeopleViewDef {
    
    // CONSTRUCTOR
    
    public PeopleViewDef(String name, AccessPolicy access_policy, Site site) {
        super(name, access_policy);
        // The "account" layout only allows the edit dialog mode; every other name falls through to
        // the full directory layout below.
        if (name.equals("account")) {
            setDialogModes(new View.Mode [] {View.Mode.EDIT_FORM});
            setColumnNamesForm(new String [] {
                "first", "last", "picture", "bio", "phone", "email",
                "additional_emails", "birthday", "user_name", "password"});
            setColumn(new TextAreaColumn("bio").setIsRichText(true));
            addRelationshipDef(new OneToMany("people_bio_pictures"));
        } else {
            setColumnNamesForm(new String [] {
                "first", "last", "families_id", "owner", "resident", "phone",
                "email", "additional_emails", "birthday", "user_name",
                "password", "coho", "active"});
            setShowPrintLink(true);
            setCenter(false);
            setColumnNamesTable(new String [] {"first", "last", "home", "phone" , "email"});
            // coho defaults to true and is hidden, so records saved through this form get coho
            // true without the field being shown.
            setColumn(new Column("coho").setDefaultValue("true").setIsHidden(true));
            setColumn(
                new Column("cm_account_active")
                    .setDisplayName("Common Meal Account Active")
                    .setViewRole("administrator"));
            setColumn(
                new LookupColumn("families_id", "families", "name")
                    .setAllowEditing()
                    .setAllowNoSelection(true)
                    .setDisplayName("household")
                    .setViewRole("people"));
            // Home has no column of its own on people: its number is reached through families_id
            // joined to homes, and setOneColumn ties the lookup to that key.
            setColumn(
                new LookupColumn("home", "families JOIN homes ON families.homes_id=homes.id", "number")
                    .setOneColumn("families_id")
                    .setDisplayName("home"));
            // Everyone can see owner and resident, but only the "people" role can edit them.
            setColumn(new Column("owner").setEditRole("people"));
            setColumn(new Column("resident").setEditRole("people"));
        }
        // The relationships from here on are added for both the "account" layout and the directory
        // layout.
        addRelationshipDef(
            new OneToMany("additional_emails")
                .setSpanFormCols(false));
        addRelationshipDef(
            new ManyToMany("edit people groups", "people_groups", "name")
                .setSpanFormCols(false)
                .setViewRole(site.getDefaultRole()));
        addRelationshipDef(
            new ManyToMany("people mail_lists", "mail_lists_people", "name")
                .setSpanFormCols(false)
                .setViewRole(site.getDefaultRole()));
    }
    
    // PUBLIC METHODS
    
    @Override
    public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
        // This runs first so that boolean fields the request left unspecified are present before
        // the containsName check on "active" below.
        name_value_pairs.addUnspecifiedBools(request);
        if (name_value_pairs.containsName("active")) {
            if (!name_value_pairs.getBoolean("active")) {
                // The stored value is checked so memberships are deleted only when a person goes
                // from active to inactive; saving an already inactive person deletes nothing.
                if (request.db.lookupBoolean(new Query("active", "people", "id=" + key_value))) {
                    // remove them from all mail lists and people groups
                    request.db.delete("mail_lists_people", "people_id=" + key_value);
                    request.db.delete("people_groups", "people_id=" + key_value);
                }
            }
        }
        // When the updated record is the signed-in user's own, the cached "user" session attribute
        // is removed so that later requests do not use the old values. A non-numeric key_value
        // makes parseInt throw NumberFormatException.
        if (request.getUser().getId() == Integer.parseInt(key_value))
            request.removeSessionAttribute("user");
        return super.beforeUpdate(key_value, name_value_pairs, request);
    }
    
    @Override
    public Form newForm(View view, Request request) {
        // m_name is the name passed to the constructor, so only the "account" definition uses
        // AccountForm.
        if (m_name.equals("account"))
            return new AccountForm(view, request);
        return super.newForm(view, request);
    }
    
    @Override
    public View newView(Request request) {
        return new View(this, request) {
            @Override
            public void write() throws IOException {
                // For print, families_id is swapped for a lookup that shows the home number. The
                // report then lists last, first, home, phone and email in two columns, and only
                // includes rows that have a phone and have coho and active set.
                if (isPrinterFriendly()) {
                    setColumn(
                        new LookupColumn("families_id", "families JOIN homes ON families.homes_id=homes.id", "number")
                            .setDisplayName("home"));
                    new Report(this, m_request)
                        .setColumnNames(new String [] {"last", "first", "families_id", "phone", "email"})
                        .setNumColumns(2)
                        .setSelectRelationships(false)
                        .setWhere("phone IS NOT NULL AND coho AND active")
                        .write();
                } else {
                    // The normal screen uses the default view rendering.
                    super.write();
                }
            }
        };
    }

}
