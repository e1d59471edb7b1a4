/*
 * Serves the community groups area of a site: it keeps the groups table shaped to the configured
 * settings, registers the pages and view definitions for browsing and editing groups, and handles
 * the XHR actions those pages post back. Each name in m_jobs is both a column of groups holding
 * one person's id and a role shown on the group pane, while ordinary membership lives in the
 * people_groups link table; isMember treats either as membership. The Groups page renders a
 * navigation list whose links load writeGroupPane into the "pane" cell through handleRequest, and
 * the session attribute groups_id carries the selected group from that pane to the later join and
 * leave requests. Active groups with a calendar each get their own EventProvider module named
 * after the group, created at init and kept in step by the edit view's insert, update and delete
 * hooks.
 */
package mosaic;

import calendar.EventProvider;

import db.AccessPolicy;
import db.DBConnection;
import db.Filter;
import db.JDBCColumn;
import db.JDBCTable;
import db.JSONField;
import db.LinkValueRenderer;
import db.ManyToMany;
import db.Module;
import db.NameValuePairs;
import db.OneToMany;
import db.Page;
import db.Query;
import db.Request;
import db.Roles;
import db.Site;
import db.View;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.LookupColumn;
import db.column.MultiColumnRenderer;
import db.column.TextAreaColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import minutes.Minutes;
import minutes.MinutesViewDef;

import web.HTMLWriter;
import web.NavList;

/**
 * Module whose settings decide the schema: adjustTables, the edit view columns and the pane all
 * loop over m_jobs and check m_allow_subgroups, so changing either setting changes every one of
 * them.
 */
public class Groups extends Module {

    /**
     * When set, groups gain a parent_group column, the navigation list is drawn as a tree and
     * isMemberOfSubgroup searches descendants; when clear, isMemberOfSubgroup always returns
     * false.
     */
    @JSONField
    boolean m_allow_subgroups;

    /**
     * Each job name becomes an INTEGER column of groups holding the id of the person filling that
     * job, so the names must be usable as SQL column names.
     */
    @JSONField
    String[] m_jobs = new String[]{"convener"};

    @JSONField
    private String m_work_group_id = "0";

    /**
     * Builds the JavaScript for a pane button that posts the action to /Groups and then reloads
     * the pane; for example actionURL("join&job=convener") yields
     * XHR_post(context+'/Groups','action=join&job=convener',function(){$('pane').replace()}), so
     * extra parameters ride inside the action string.
     */
    private String actionURL(String action) {
        return new StringBuilder()
                .append("XHR_post(context+'/Groups',")
                .append("'").append("action=").append(action).append("',")
                .append("function(){$('pane').replace()})")
                .toString();
    }

    /**
     * Decides whether the current user may take a place in the group: a null job means joining as
     * a plain member, which depends on the group's self_joining flag, while a named job may be
     * taken only if it is one of m_jobs and its column still holds 0.
     */
    private boolean canJoin(String group_id, String job, DBConnection db) {
        int id;
        try {
            id = Integer.parseInt(group_id);
        } catch (NumberFormatException e) {
            return false;
        }
        if (!db.rowExists("groups", "id=" + id)) {
            return false;
        }
        // No job parameter means the plain join button from the membership section of the pane.
        if (job == null) {
            return db.lookupBoolean(new Query("self_joining", "groups", "id=" + id));
        }
        // Only configured job names are looked up, so a job parameter naming any other column
        // falls through to false rather than reaching the query.
        for (String j: m_jobs) {
            if (j.equals(job)) {
                // The slot counts as open only when the stored value is 0; a default of 0 is
                // passed to lookupInt, so a missing value also reads as open.
                return db.lookupInt(new Query(j, "groups", "id=" + id), 0) == 0;
            }
        }
        return false;
    }

    /**
     * Describes the full set of groups columns for the current settings and reconciles the live
     * table with it, adding missing columns and dropping extra ones, so a removed job name or
     * turning off subgroups takes its column away along with its data.
     */
    private void adjustTables(DBConnection db) {
        JDBCTable table_def = new JDBCTable()
            .add(new JDBCColumn("name", Types.VARCHAR, 60))
            .add(new JDBCColumn("active", Types.BOOLEAN).setDefaultValue(true))
            .add(new JDBCColumn("mandate", Types.VARCHAR, 60))
            .add(new JDBCColumn("calendar", Types.BOOLEAN))
            .add(new JDBCColumn("calendar_public", Types.BOOLEAN).setDefaultValue(false))
            .add(new JDBCColumn("self_joining", Types.BOOLEAN).setDefaultValue(true));
        // parent_group is part of the definition only while subgroups are allowed, so switching
        // the setting off drops the column on the next reconcile.
        if (m_allow_subgroups) {
            table_def.add(new JDBCColumn("parent_group", Types.INTEGER));
        }
        for (String job: m_jobs) {
            table_def.add(new JDBCColumn(job, Types.INTEGER));
        }
        // Passing true to getTable is what lets the first run work before the table exists; the
        // columns are then added one by one by createMissingColumns.
        db.getTable("groups", true)
            .createMissingColumns(table_def, db)
            .dropExtraColumns(table_def, db);
    }

    /**
     * Gathers the addresses of everyone tied to a group: the person in each job slot plus every
     * people_groups member with an email, collected in a set so a person who is both a job holder
     * and a member appears once.
     */
    public Set<String> getEmailAddresses(int group_id, DBConnection db) {
        Set<String> email_addresses = new HashSet<String>();
        for (String job: m_jobs) {
            // An empty job slot gives -1 or whatever the column holds, and the people lookup for
            // that id then yields no address, which the null check skips.
            int people_id = db.lookupInt(new Query(job, "groups", "id=" + group_id), -1);
            String email_address = db.lookupString(
                new Query("email", "people", "id=" + people_id));
            if (email_address != null) {
                email_addresses.add(email_address);
            }
        }
        // The second query adds the plain members; the SQL already filters out null addresses, so
        // no check is needed in the loop.
        List<String> addresses = db.readValues(
            "SELECT email FROM people JOIN people_groups ON (people.id=people_groups.people_id) "+
            "WHERE email IS NOT NULL AND groups_id=" + group_id);
        for (String address: addresses) {
            email_addresses.add(address);
        }
        return email_addresses;
    }

    /**
     * Dispatches the XHR and settings actions of this module; true means the request was answered
     * here and false leaves an unknown action to the caller.
     */
    @Override
    public boolean handleRequest(Request request) throws IOException {
        // A settings save is handled before the content type is set because it writes no HTML of
        // its own.
        if ("save".equals(request.getParameter("action"))) {
            super.handleRequest(request);
            // After the base module handles the save, the table is reshaped to the new settings
            // and the two cached edit and browse definitions are dropped so they are not reused
            // with the old job or parent_group columns.
            adjustTables(request.db);
            request.site.removeViewDef("groups");
            request.site.removeViewDef("edit groups");
            return true;
        }
        request.response.setContentType("text/html");
        String action = request.getParameter("action");
        // Stores the chosen group in the session only when it is all digits, since later join and
        // leave requests read it back from there instead of from a parameter.
        if ("get_pane".equals(action)) {
            String group_id = request.getParameter("group");
            if (group_id != null && group_id.matches("\\d+"))
                request.setSessionAttribute("groups_id", group_id);
            writeGroupPane(group_id, request);
            return true;
        } else if ("join".equals(action)) {
            // Join and leave act on the group last shown in the pane, taken from the session, with
            // the job parameter choosing between a job slot and plain membership.
            if (!canJoin((String)request.getSessionAttribute("groups_id"), request.getParameter("job"), request.db)) {
                return true;
            }
            ((Person)request.getUser()).joinGroup(
                (String)request.getSessionAttribute("groups_id"),
                request.getParameter("job"),
                request.db);
            // flush stored calendar state for the user
            request.removeSessionAttribute("CalendarState:Main Calendar");
            request.removeSessionAttribute("CalendarState:today");
            request.removeSessionAttribute("CalendarState:upcoming");
            return true;
        } else if ("leave".equals(action)) {
            ((Person)request.getUser()).leaveGroup(
                (String)request.getSessionAttribute("groups_id"),
                request.getParameter("job"),
                request.db);
            // flush stored calendar state for the user
            request.removeSessionAttribute("CalendarState:Main Calendar");
            request.removeSessionAttribute("CalendarState:today");
            request.removeSessionAttribute("CalendarState:upcoming");
            return true;
        } else if ("membership by group".equals(action)) {
            request.writer.h2("Membership by Groups");
            request.site.newView("report groups", request).write();
            return true;
        } else if ("membership by people".equals(action)) {
            request.writer.h2("Membership by Person");
            // The people report sits in the left cell and a summary panel of group counts in the
            // right cell of a two-cell table.
            request.writer.write(
                "<table>" +
                    "<tr><td>");
            request.site.newView("report people", request).write();
            request.writer.write(
                    "</td>" +
                    "<td valign=\"top\" style=\"padding:2px 10px;\">" +
                        "<div class=\"panel\" style=\"padding:2px 10px;\">");
            try {
                // The inner query counts groups per person and the outer one counts people per
                // such count; for example if two people are each in 2 groups and one person is in
                // 1, the rows are (1,1) and (2,2), printed as "1 person is a member of 1 group"
                // and "2 people are members of 2 groups".
                ResultSet rs = request.db.select(
                    "SELECT c,COUNT(c) FROM (" +
                        "SELECT COUNT(1) AS c FROM people_groups GROUP BY people_id ORDER BY people_id) AS t " +
                    "GROUP BY c ORDER BY c");
                while (rs.next()) {
                    int num_groups = rs.getInt(1);
                    int num_people = rs.getInt(2);
                    request.writer.write("<div>" + num_people + " " +
                            (num_people == 1 ? "person is a member of " : "people are members of ") +
                            num_groups +
                            (num_groups == 1 ? " group" : " groups") +
                        "</div>");
                }
                // The statement behind the result set is closed by hand once all rows are read.
                rs.getStatement().close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            request.writer.write("</div></td></tr></table>");
            return true;
        }
        return false;
    }

    /**
     * Runs the module setup in order: the groups table must exist before the link tables, minutes
     * module and join table that refer to it, and the calendars and pages come last because they
     * read groups rows.
     */
    public void init(Site site, DBConnection db) {
        adjustTables(db);
        // Creates a group_links table tied to groups, holding a title and url for each link.
        db.createManyTable("groups", "group_links", "title VARCHAR(60),url VARCHAR");

        // Group minutes are a separate module whose rows carry a groups column, which the pane
        // later filters by groups_id.
        site.addModule(
            new Minutes("Group Minutes", "group_minutes", new GroupAccessPolicy(null, true, true, true, false)).
                addColumn(new JDBCColumn("groups")),
            db);

        site.getViewDef("group_minutes").setCenter(false);

        // create the join table
        db.createManyToManyLinkTable("people", "groups");
        // add a calendar for each active group that has one and assign it a color if it has none
        ArrayList<String[]> groups = db.readRows("SELECT id,name FROM groups WHERE active AND calendar");
        // Calendars with no stored color are assigned one from this list in turn, so with five
        // colors the sixth such group gets the first color again.
        String[] colors = new String[]{"#3D9970", "#2ECC40", "#01FF70", "#AAAAAA", "#DDDDDD"};
        for (int i = 0; i < groups.size(); i++) {
            // The id and name columns come back in that order, so element 1 is the name used for
            // the module and element 0 the id used for its events table.
            EventProvider event_provider = newEventProvider(groups.get(i)[1], groups.get(i)[0], site, db);
            if (event_provider.getColor() == null) {
                event_provider.setColor(colors[i % colors.length]);
            }
        }

        // The "groups" role gates the Edit Groups page below.
        Roles.addRole("groups", db);

        // Edit Groups is offered in the user dropdown and writes the full edit view as one
        // component.
        site.addUserDropdownItem(
            new Page("Edit Groups", this, site) { {setRole("groups");}
                public void write(Request request) throws IOException {
                    request.site.writePageOpen("Edit Groups", request);
                    request.site.newView("edit groups", request).writeComponent();
                    request.close();
                }
            });

        // The Groups page draws only the navigation column and an empty "pane" cell; every group's
        // detail is loaded into that cell later through the get_pane action.
        site.getPages().add(
            new Page("Groups", this, site) { {setRole(site.getDefaultRole());}
                public void write(Request request) throws IOException {
                    request.site.writePageOpen("Groups", request.site.newHead(request).style(
                        ".nav li { white-space:nowrap; }"), request);
                    HTMLWriter writer = request.writer;
                    writer.write("<table style=\"width:100%\"><tr><td valign=\"top\" style=\"padding-left:20px;width:225px\">");
                    writer.write("<div class=\"well well-sm\">");
                    NavList nav_list = new NavList(request.writer).open();
                    nav_list.heading("Groups");
                    // With subgroups allowed, only top-level groups are started here and
                    // writeGroup walks down to their children, so the list is drawn as a tree.
                    if (m_allow_subgroups) {
                        ArrayList<String[]> rows = request.db.readRows(
                            "SELECT id,name,parent_group FROM groups WHERE active ORDER BY name");
                        for (String[] group: rows) {
                            if (group[2] == null) {
                                writeGroup(group, rows, 0, nav_list, writer);
                            }
                        }
                    } else {
                        try {
                            ResultSet rs = request.db.select(
                                "SELECT id,name FROM groups WHERE active ORDER BY name");
                            while (rs.next()) {
                                // Each link loads the group pane into the right-hand cell without
                                // leaving the page.
                                nav_list.aOnClick(rs.getString(2), 
                                    "$('pane').replace(context+'/Groups?action=get_pane&group="+rs.getInt(1)+"')");
                            }
                            rs.getStatement().close();
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    nav_list.heading("Tasks");
                    nav_list.aOnClick("View Membership By Group", 
                        "$('pane').replace(context+'/Groups?action=membership by group')");
                    nav_list.aOnClick("View Membership By Person", 
                        "$('pane').replace(context+'/Groups?action=membership by people')");
                    nav_list.close();
                    writer.write("</div>");
                    writer.write("</td><td id=\"pane\" valign=\"top\" style=\"padding-left:30px\">");
                    writer.write("</td></tr></table>");
                    // If a group was viewed earlier in the session, its pane is loaded again on
                    // page open.
                    String group_id = (String)request.getSessionAttribute("groups_id");
                    if (group_id != null) {
                        writer.javascript(
                            "$('pane').replace(context+'/Groups?action=get_pane&group="+group_id+"');");
                    }
                    request.close();
                }
            });
    }

    /**
     * Creates and registers one calendar module for a group, named after the group and storing
     * events in a table keyed by the group id, so group 7 uses group_7_events and keeps its events
     * across a rename.
     */
    public EventProvider newEventProvider(String group_name, String group_id, Site site, DBConnection db) {
        EventProvider event_provider = new EventProvider(group_name)
            .setAccessPolicy(new GroupAccessPolicy(group_id, true, true, true, false))
            .setEventsAreOwned(true)
            .setEventsCanRepeat(true)
            .setEventsHaveColor(true)
            .setEventsHaveEndTime(true)
            .setEventsHaveStartTime(true)
            .setEventsTable("group_" + group_id + "_events")
            .setSupportReminders(site);
        // The module is added to the site here, so every call registers a new module under the
        // group name.
        site.addModule(event_provider, db);
        return event_provider;
    }

    /**
     * Counts a person as a member if they hold any job slot of the group or have a people_groups
     * row for it.
     */
    public boolean isMember(int group_id, int people_id, DBConnection db) {
        Query query = new Query(null, "groups", "id=" + group_id);
        for (String job: m_jobs) {
            // One Query object is reused, switching its column for each job name in turn.
            query.setColumns(job);
            if (db.lookupInt(query, -1) == people_id) {
                return true;
            }
        }
        // Falls back to the link table only when no job slot matched.
        return db.rowExists(
            "people_groups", "people_id=" + people_id + " AND groups_id=" + group_id); 
    }

    /**
     * Searches the group's children and, through recursion, all their descendants, returning true
     * at the first match.
     */
    public boolean isMemberOfSubgroup(int group_id, int people_id, DBConnection db) {
        if (!m_allow_subgroups) {
            return false;
        }
        // Child ids are read as strings and parsed back to ints for the recursive calls.
        List<String> ids = db.readValues("SELECT id FROM groups WHERE parent_group=" + group_id);
        for (String id : ids) {
            if (isMember(Integer.parseInt(id), people_id, db)) {
                return true;
            }
            if (isMemberOfSubgroup(Integer.parseInt(id), people_id, db)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds each view definition the module owns by name and returns null for any other name, so
     * the site can try other modules.
     */
    @Override
    public ViewDef newViewDef(String name, Site site) {
        if (name.equals("edit groups")) {
            ViewDef view_def = new ViewDef(name) {
                // Creates the group's calendar module, saves it, and drops all cached calendar
                // state so calendars pick up the new one.
                private void addModule(String group_name, String group_id, Request request) {
                    EventProvider event_provider = newEventProvider(group_name, group_id, request.site, request.db);
                    event_provider.store(request.db);
                    request.removeSessionAttributes("CalendarState:");
                }
                @Override
                public void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request) {
                    // A new group gets a calendar only when it is both active and has a calendar;
                    // the new row id becomes the calendar's group id.
                    if (name_value_pairs.getBoolean("active") && name_value_pairs.getBoolean("calendar")) {
                        addModule(name_value_pairs.getString("name"), Integer.toString(row_id), request);
                    }
                    super.afterInsert(name_value_pairs, row_id, request);
                }
                @Override
                public boolean beforeDelete(StringBuilder where, Request request) {
                    // The group's name is read before the row is deleted, since it is the key for
                    // both the cached view definition and the calendar module.
                    String group_name = request.db.lookupString("groups", "name", where.toString());
                    request.removeSessionAttributes("CalendarState:");
                    request.site.removeViewDef(group_name);
                    if (request.site.getModule(group_name) != null) {
                        request.site.getModule(group_name).remove(request.site, request.db);
                    }
                    return super.beforeDelete(where, request);
                }
                @Override
                public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
                    // The stored name is read before the update so the old calendar module can
                    // still be found after a rename.
                    String group_name = request.db.lookupString("groups", "name", "id=" + key_value);
                    request.removeSessionAttributes("CalendarState:");
                    request.site.removeViewDef(group_name);
                    // The old calendar module is removed when the group is deactivated, loses its
                    // calendar or is renamed; for a rename from "A" to "B" with a calendar, module
                    // "A" goes here and module "B" is added below with the same events table.
                    if (!name_value_pairs.getBoolean("active") ||
                        !name_value_pairs.getBoolean("calendar") ||
                        !group_name.equals(name_value_pairs.getString("name")))
                    {
                        if (request.site.getModule(group_name) != null) {
                            request.site.getModule(group_name).remove(request.site, request.db);
                        }
                    }
                    // Deactivating a group that is currently active clears all its people_groups
                    // rows and empties every job slot; a group that was already inactive is left
                    // untouched.
                    if (!name_value_pairs.getBoolean("active")) {
                        if (request.db.lookupBoolean(new Query("active", "groups", "id=" + key_value))) {
                            request.db.delete("people_groups", "groups_id=" + key_value);
                            for (String job: m_jobs) {
                                request.db.update("groups", job + "=NULL", "id=" + key_value);
                            }
                        }
                    }
                    // Adds the calendar module under the new name only when none exists, so an
                    // update that keeps the name and calendar does not register a second one.
                    if (name_value_pairs.getBoolean("active") && name_value_pairs.getBoolean("calendar")) {
                        if (request.site.getModule(name_value_pairs.getString("name")) == null) {
                            addModule(name_value_pairs.getString("name"), key_value, request);
                        }
                    }
                    return super.beforeUpdate(key_value, name_value_pairs, request);
                }
            }.setDefaultOrderBy("name").setFrom("groups").setRecordName("Group").setRichTextEditId("mandate")
                .setColumn(new Column("calendar_public").setDisplayName("show calendar to community"))
                .setColumn(new TextAreaColumn("mandate").setIsRichText(true))
                .setColumn(new Column("name").setIsRequired(true))
                .setColumn(new Column("self_joining").setDisplayName("allow people to join/leave the group themselves"))
                .addRelationshipDef(new ManyToMany("groups people", "people_groups", "first,last"))
                .addRelationshipDef(new OneToMany("edit documents"))
                .addRelationshipDef(new OneToMany("edit group_minutes"))
                .addRelationshipDef(new OneToMany("edit group_links"));
            // Subgroup and job columns are added after the fixed columns because their set depends
            // on the settings.
            if (m_allow_subgroups) {
                view_def.setColumn(
                    new LookupColumn("parent_group", "groups", "name").setAllowNoSelection(true));
            }
            for (String job: m_jobs) {
                view_def.setColumn(
                    new LookupColumn(job, "people", "first,last").setAllowNoSelection(true).setFilter(site.getPeopleFilter()));
            }
            // The table shows name, active, parent_group when enabled and the jobs, and the form
            // then appends the rest; with the default jobs and no subgroups that gives a table of
            // name, active, convener and a form that adds mandate, calendar, calendar_public and
            // self_joining.
            ArrayList<String> column_names = new ArrayList<String>();
            column_names.add("name");
            column_names.add("active");
            if (m_allow_subgroups) { column_names.add("parent_group"); }
            for (String job: m_jobs) {
                column_names.add(job);
            }
            // The array is taken before the form-only names are appended, so the table keeps the
            // shorter list.
            view_def.setColumnNamesTable(column_names.toArray(new String[column_names.size()]));
            column_names.add("mandate");
            column_names.add("calendar");
            column_names.add("calendar_public");
            column_names.add("self_joining");
            view_def.setColumnNamesForm(column_names.toArray(new String[column_names.size()]));
            return view_def;
        } else if (name.equals("edit group_links")) {
            return new ViewDef(name)
                    .setDefaultOrderBy("title")
                    .setFrom("group_links")
                    .setRecordName("Web Page")
                    .setColumnNamesTable(new String[]{"link"})
                    .setColumn(new Column("link")
                            .setDisplayName("web page")
                            .setValueRenderer(new LinkValueRenderer()
                                    .setHrefColumn("url")
                                    .setTarget("_blank")
                                    .setTextColumn("title"), false));
        } else if (name.equals("edit group_minutes")) {
            // Edit view for a group's minutes, backed by the group_minutes table.
            return new MinutesViewDef(name, "group_minutes", null, "Group Minutes");
        } else if (name.equals("edit people groups")) {
            return new ViewDef(name)
                .setAccessPolicy(new AccessPolicy(true, true, false, false))
                .setDefaultOrderBy("name")
                .setDialogModes(new View.Mode[]{View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM})
                .setFrom("groups")
                .setRecordName("Group")
                .setColumnNamesTable(new String[]{"name"});
        } else if (name.equals("groups")) {
            // Read-only definition behind the group pane; the jobs access policy is built from the
            // same job names, and the related lists are not shown on the form because the pane
            // writes each list itself.
            ViewDef view_def = new ViewDef(name)
                .setAccessPolicy(new JobsAccessPolicy(m_jobs, false, false, true, false))
                .setDefaultOrderBy("name")
                .setRecordName("Group")
                .setColumnNamesTable(new String[]{"name"})
                .addRelationshipDef(new ManyToMany("groups people","people_groups","first,last").setHeadOnTop(true).setShowOnForm(false))
                .addRelationshipDef(new OneToMany("documents").setHeadOnTop(true).setShowOnForm(false))
                .addRelationshipDef(new OneToMany("group_minutes").setHeadOnTop(true).setShowOnForm(false))
                .addRelationshipDef(new OneToMany("group_links").setHeadOnTop(true).setShowOnForm(false));
            for (String job: m_jobs) {
                view_def.setColumn(
                    new LookupColumn(job, "people", "first,last").setFilter(site.getPeopleFilter()));
            }
            return view_def;
        } else if (name.equals("group_links")) {
            return new ViewDef(name)
                .setAccessPolicy(new GroupAccessPolicy(null, true, true, true, false))
                .setDefaultOrderBy("title")
                .setRecordName("Web Page")
                .setShowDoneLink(true)
                .setCenter(false)
                .setColumnNamesTable(new String[]{"link"})
                .setColumn(new Column("link")
                    .setDisplayName("web page")
                    .setValueRenderer(new LinkValueRenderer()
                        .setHrefColumn("url")
                        .setTextColumn("title"), false));
        } else if (name.equals("groups people")) {
            return new ViewDef(name)
                .setAccessPolicy(new GroupAccessPolicy(null, true, true, false, false))
                .setDefaultOrderBy("last,first")
                .setFrom("people")
                .setRecordName("Member")
                .setShowDoneLink(true)
                .setCenter(false)
                .setColumnNamesTable(new String[]{"person"})
                .setColumn(new Column("person").setValueRenderer(
                    new MultiColumnRenderer(new String[]{"first", "last"}, true, false), false));
        } else if (name.equals("people_groups")) {
            // Link-table editing view in which the group lookup offers only active groups.
            return new ViewDef(name)
                .setDialogModes(new View.Mode[]{View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM})
                .setColumn(new LookupColumn("groups_id", "groups", "name")
                    .setFilter(new Filter() {
                        // Keeps a group in the lookup only when its active column is true.
                        public boolean accept(ResultSet rs, Request request) {
                            try {
                                return rs.getBoolean("active");
                            } catch (SQLException e) {
                                // On a database error the request is aborted and the group is left
                                // out of the lookup.
                                request.abort(e);
                            }
                            return false;
                        }
                    })
                    .setDisplayName("group"))
                .setColumn(new LookupColumn("people_id", "people", "first,last")
                    .setFilter(site.getPeopleFilter())
                    .setDisplayName("person"));
        } else if (name.equals("report groups")) {
            // Report of active groups with their members, used by the "membership by group"
            // action; the access policy passes false for every flag.
            return new ViewDef(name,"groups",null)
                .setAccessPolicy(new AccessPolicy(false,false,false,false))
                .setBaseFilter("active")
                .setDefaultOrderBy("name")
                .setShowHead(false)
                .setCenter(false)
                .setColumnNamesTable(new String[]{"name","people"})
                .setColumn(new Column("people"))
                .addRelationshipDef(new ManyToMany("report groups people","people_groups",null)
                    .setManyTableColumn("first,last"));
        } else if (name.equals("report groups people")) {
            return new ViewDef(name,"people",null)
                .setDefaultOrderBy("last,first")
                .setRecordName("person");
        } else if (name.equals("report people")) {
            // Report of people matching the coho and active filter, each listed with their groups,
            // used by the "membership by people" action.
            return new ViewDef(name,"people",null)
                .setAccessPolicy(new AccessPolicy(false,false,false,false))
                .setBaseFilter("coho AND active")
                .setDefaultOrderBy("last,first")
                .setShowHead(false)
                .setCenter(false)
                .setColumnNamesTable(new String[]{"person","groups"})
                .setColumn(new Column("groups"))
                .setColumn(new Column("person").setValueRenderer(
                    new MultiColumnRenderer(new String[]{"first", "last"}, true, false), false))
                .addRelationshipDef(new ManyToMany("report people groups","people_groups",null)
                    .setManyTableColumn("name"));
        } else if (name.equals("report people groups")) {
            return new ViewDef(name,"groups",null)
                .setDefaultOrderBy("name")
                .setRecordName("group");
        } else {
            return null;
        }
    }

    /**
     * Writes one navigation entry for a group and then, recursively, entries for every row whose
     * parent_group equals its id, indenting 10 pixels per level, so a grandchild sits at 20px.
     */
    static void writeGroup(
        String[] group, List<String[]> groups, int depth, NavList nav_list, HTMLWriter writer)
        throws IOException
    {
        if (depth > 0) {
            writer.setAttribute("style", "padding-left:"+(depth*10)+"px;");
        }
        nav_list.aOnClick(group[1],
            "$('pane').replace(context+'/Groups?action=get_pane&group="+group[0]+"')");
        // The id is kept in parent_id before element 0 of the row is set to null, and the child
        // search below compares against that saved value.
        String parent_id = group[0];
        group[0] = null;
        for (String[] g: groups) {
            if (parent_id.equals(g[2])) {
                writeGroup(g, groups, depth+1, nav_list, writer);
            }
        }
    }

    /**
     * Writes the detail pane for one group: title and mail list address, mandate, job slots with
     * sign-up buttons, members, documents, links, minutes and, when the group has a mail list, its
     * recent messages.
     */
    private void writeGroupPane(String group_id, db.Request request) throws IOException {
        // the id is put into SQL below, so only numeric ids are accepted
        try {
            Integer.parseInt(group_id);
        } catch (NumberFormatException e) {
            return;
        }
        // An unknown id writes nothing, leaving the pane empty.
        if (request.db.rowExists("groups", "id=" + group_id) == false) {
            return;
        }
        View groups = request.site.newView("groups", request);
        // Loads the group's row into the view so the data() calls below read its columns.
        groups.selectByID(Integer.parseInt(group_id));
        String name = groups.data().getString("name");
        HTMLWriter writer = request.writer;
        Person user = (Person)request.getUser();

        // if the user is a member then don't show the return link
        if (isMember(Integer.parseInt(group_id), user.getId(), request.db)) {
            ViewState.setShowReturnLink("groups", false, request);
        }

        writer.tagOpen("table");
            writer.write("<tr><td colspan=\"3\" style=\"padding:0 20px 20px 20px;\">");
            writer.write("<div class=\"list_border_inner\">");
                writer.write("<span style=\"font-weight:bold;font-size:24px;padding-right:20px;\">");
                    writer.write(name);
                writer.write("</span>");
                // A mail list belongs to a group when its send_to value is "Group:" followed by
                // the group id; the address is the list name joined to the configured mail list
                // domain.
                String email_list = request.db.lookupString(
                    "mail_lists", "name", "send_to='Group:" + group_id + "'");
                if (email_list != null) {
                    writer.setAttribute("style", "color:black;margin-left:20px;");
                    String address = email_list+"@"+request.site.getSettings().getString("mail list domain");
                    writer.a(address, "mailto:"+address);
                }
            writer.write("</div>");
            writer.write("</td></tr>");
            String mandate = groups.data().getString("mandate");
            if (mandate != null && mandate.length() > 0) {
                writer.write("<tr><td colspan=\"3\" style=\"padding:20px;\">");
                    writer.setAttribute("style", "font-size:15.6px;font-weight:bold");
                    writer.tag("span", "Mandate ");
                    writer.setAttribute("style", "margin-left:5px;vertical-align:baseline;");
                    // The mandate is hidden behind a show/hide button, and tagsCloseTo closes
                    // every tag opened after the saved mark.
                    int mark = writer.buttonShowHideOpen("show", "hide", "div");
                        writer.setAttribute("style", "background-color:white;margin-top:5px;padding:10px");
                        writer.tagOpen("div"); {
                            writer.write(mandate);
                        }
                    writer.tagsCloseTo(mark);
                writer.write("</td></tr>");
            }
            writer.write("<tr><td valign=\"top\" style=\"padding:20px;\">");
            // Each job gets its own box with the job name capitalised, so "convener" shows as
            // "Convener".
            for (String job: m_jobs) {
                int job_id = groups.data().getInt(job);
                writer.write("<div class=\"list_border_inner\">"); {
                    writer.write(
                        "<table style=\"padding-bottom:3px\">"+
                            "<tr><td><span style=\"font-size:15.6px; font-weight:bold;\">");
                                writer.write(job.substring(0,1).toUpperCase());
                                writer.write(job.substring(1));
                            writer.write("</span></td></tr>"+
                        "</table>");
                    writer.write("<table><tr><td>");
                        // A slot holding 0 is open and offers a sign-up button; a filled slot
                        // shows the person and, only to that person, a button to step down.
                        if (job_id == 0) {
                            writer.aButtonOnClick("sign up as "+job, actionURL("join&job="+job));
                        } else {
                            writer.write(groups.getColumnHTML(job));
                            if (job_id == user.getId()) {
                                writer.br();
                                writer.aButtonOnClick("remove me as "+job, actionURL("leave&job="+job));
                            }
                        }
                    writer.write("</td></tr></table>");
                }
                writer.write("</div>");
            }
            writer.br().br();
            // write group membership
            ViewState.setBaseFilter("people_groups", "groups_id=" + group_id, request);
            groups.getRelationship(
                "groups people").getMany(request).setMode(View.Mode.READ_ONLY_LIST).writeComponent();
            // The join and leave buttons appear only for self-joining groups: leave when the user
            // has a people_groups row, join when the user is not a member through a row or a job
            // slot.
            if (groups.data().getBoolean("self_joining")) {
                writer.write("<hr style=\"margin:2px 0;\" />");
                if (request.db.rowExists("people_groups",
                    "people_id=" + request.getUser().getId() + " AND groups_id=" + group_id))
                {
                    writer.aButtonOnClick("leave group", actionURL("leave"));
                } else if (isMember(Integer.parseInt(group_id), request.getUser().getId(), request.db) == false) {
                    writer.aButtonOnClick("join group", actionURL("join"));
                }
            }
            writer.write("</td><td valign=\"top\" style=\"padding:20px;\">");
            // write group documents
            ViewState.setBaseFilter("documents", "groups_id=" + group_id, request);
            groups.getRelationship(
                "documents").getMany(request).setColumnNamesTable(new String[]{"filename"}).setMode(
                    View.Mode.READ_ONLY_LIST).writeComponent();
            writer.write("</td><td valign=\"top\" style=\"padding:20px;\">");
            // write group web links
            ViewState.setBaseFilter("group_links", "groups_id=" + group_id, request);
            groups.getRelationship(
                "group_links").getMany(request).setColumnNamesTable(new String[]{"link"}).setMode(
                    View.Mode.READ_ONLY_LIST).writeComponent();
            writer.write("</td></tr><tr><td colspan=\"3\" style=\"padding:20px;\">");
            writer.write("<div class=\"list_border_inner\">");
                // write group minutes
                ViewState.setBaseFilter("group_minutes", "groups_id=" + group_id, request);
                groups.getRelationship(
                    "group_minutes").getMany(request).setMode(View.Mode.READ_ONLY_LIST).writeComponent();
            writer.write("</div></td></tr>");
            // The email section appears only when a mail list was found for the group above.
            if (email_list != null) {
                writer.write("<tr><td colspan=\"3\" style=\"padding:20px;\">");
                    writer.write("<div class=\"list_border_inner mail_archive\">");
                        writer.write("<table width=\"100%\"><tr><td>");
                            writer.setAttribute("style", "font-size:15.6px;font-weight:bold");
                            writer.tag("span", "Recent email");
                        writer.write("</td><td align=\"right\">");
                            writer.aButtonOnClick("view archives", "document.location='"+request.getContext()+
                                "/MailLists?list="+email_list+"'");
                        writer.write("</td></tr></table><p>");
                            // The messages of a mail list are stored in a table named "ml_"
                            // followed by the list's id.
                            String list_table = "ml_" + request.db.lookupString(
                                "mail_lists", "id", "send_to='Group:" + group_id + "'");
                            // Any saved filter on the list table is cleared so the five most
                            // recent subjects are shown.
                            ViewState.setFilter(list_table, null, request);
                            request.site.newView(list_table, request).
                                setColumn(new Column("subject")).
                                setLimit(5).
                                setMode(View.Mode.READ_ONLY_LIST).
                                writeComponent();
                        writer.write("</p>");
                    writer.write("</div>");
                writer.write("</td></tr>");
            }
        writer.tagClose();
    }
}
