/*
 * Configures a cohousing community site on top of the base Site: the constructor sets a people
 * filter and theme, and init creates or reconciles the tables and registers every module before
 * handing off to Site.init. Name lookups tie the pieces together: newViewDef maps view names to
 * their definitions, and newState builds calendar states from event providers registered under
 * names such as "Main Calendar" and "Guest Room". nightly creates HOA invoices on a configured day
 * of the month. The static @AdminTask methods and the documents-page writers each work alone
 * against the request's database connection.
 */
package mosaic;

import accounting.Accounting;

import calendar.CalendarState;
import calendar.EventProvider;

import db.AccessPolicy;
import db.DBConnection;
import db.Filter;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.NameValuePairs;
import db.OrderBy;
import db.Page;
import db.People;
import db.Query;
import db.RecordOwnerAccessPolicy;
import db.Request;
import db.RoleAccessPolicy;
import db.SectionDef;
import db.SelectRenderer;
import db.Site;
import db.View;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.CurrencyColumn;
import db.column.FileColumn;
import db.column.LookupColumn;
import db.column.PictureColumn;

import documents.Documents;

import email.EMailForm;
import email.MailLists;
import email.PeopleMailHandlerFactory;
import email.WebMail;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import meals.MealEventProvider;

import meetings.Meetings;

import minutes.Minutes;

import pictures.Pictures;

import sitemenu.SiteMenu;

import social.Blog;
import social.Discussions;
import social.News;

import surveys.Surveys;

import todos.ToDos;

import web.AdminTask;
import web.Form;
import web.HTMLWriter;
import web.Head;
import web.NavBar;
import web.NavList;
import web.Table;
import web.Tabs;
import web.Tag;
import web.Util;

/**
 * Site subclass whose overrides feed the base Site its tables, modules, views, calendar states and
 * page chrome; init must run before views or calendars are requested, because they look up the
 * modules it registers.
 */
public class MOSAIC extends Site {

   /**
    * When true, init registers the common-meal provider and newState adds "Common Meals" to the
    * calendar lists. Both read this one flag, so the two stay consistent. A subclass can set it
    * false before init runs.
    */
   protected boolean m_has_common_meals = true;

   public MOSAIC(String base_directory, String database) {
      super(base_directory, database, "coho");
      // Accepts a person row only when both its coho and active columns are true; addPerson sets
      // both, so people it creates pass.
      m_people_filter = new Filter() {
         public boolean accept(ResultSet rs, Request request) {
            try {
               return rs.getBoolean("coho") && rs.getBoolean("active");
            }
            catch(SQLException e) {
               // accept cannot throw checked exceptions, so column read failures are rethrown
               // unchecked.
               throw new RuntimeException(e);
            }
         }
      };
      // Same theme name that addPerson stores for each new person.
      m_default_theme = "wood";
   }

   /**
    * Hook that adds extra calendar names to the menu list; newState calls it only for calendars
    * other than "today" and "upcoming", before sorting. Each name added must match a provider
    * registered in init, here the one from addGuestRoomModule.
    */
   protected void addCalendars(ArrayList<String> event_providers, Request request) {
      event_providers.add("Guest Room");
   }

   /**
    * The query selects id and name from families with an active common-meal account, ordered by
    * name. The provider allows at most one event per day.
    */
   protected void addCommonMealModule(DBConnection db) {
      addModule(new MealEventProvider(
         new String[] {"additional_cooks", "assist", "setup", "clean1", "clean2"},
         new Query("id,name", "families", "cm_account_active", "name"),
         false, this).setColor("#7FDBFF").setOneEventPerDay(true), db);
   }

   /**
    * Registers under the name "Guest Room", the exact string addCalendars adds, so
    * EventProvider.getInstance can resolve the menu entry.
    */
   protected void addGuestRoomModule(DBConnection db) {
      addModule(new GuestRoomEventProvider("Guest Room", this).setColor("#FC9").setOneEventPerDay(true),
         db);
   }

   @AdminTask(value="date (leave empty for today)")
   public static void addHOAInvoices(String date, Site site, DBConnection db) {
      try {
         ResultSet rs = db.select("SELECT pays_hoa,hoa_dues,number FROM homes JOIN units ON units.id=homes.units_id WHERE pays_hoa IS NOT NULL");
         while (rs.next())
            Accounting.addInvoice(
               site.getSettings().getString("HOA account id"), rs.getString(1), date,
               "HOA Dues for " + rs.getString(3), rs.getFloat(2), db);
         // Closes the statement that owns the result set once every row has been invoiced.
         rs.getStatement().close();
      }
      catch (SQLException e) {
         throw new RuntimeException(e);
      }
   }

   @AdminTask({"first", "last", "email"})
   public static void addPerson(String first, String last, String email, DBConnection db) {
      NameValuePairs name_value_pairs = new NameValuePairs();
      name_value_pairs.set("name", last);
      int families_id = db.insert("families", name_value_pairs);
      // Reuses the pairs object; clearing it keeps the family's "name" value out of the people
      // insert.
      name_value_pairs.clear();
      name_value_pairs.set("first", first);
      name_value_pairs.set("last", last);
      name_value_pairs.set("email", email);
      name_value_pairs.set("families_id", families_id);
      name_value_pairs.set("user_name", first + last);
      name_value_pairs.set("password", "md5('" + DBConnection.escape(first + last) + "')");
      name_value_pairs.set("active", true);
      name_value_pairs.set("coho", true);
      name_value_pairs.set("theme", "wood");
      int people_id = db.insert("people", name_value_pairs);
      db.insert("user_roles", "people_id,user_name,role", people_id + ",'" + DBConnection.escape(first + last) + "','coho'");
      db.update("families", "contact=" + people_id, "id=" + families_id);
   }

   /**
    * Extends the base People module with the site's person columns; init calls this once and
    * registers the result. New people default to active, and middle names are limited to 30
    * characters.
    */
   protected People getPeopleModule() {
      return (People)new People()
         .addColumn(new JDBCColumn("active", Types.BOOLEAN).setDefaultValue(true))
         .addColumn(new JDBCColumn("address", Types.VARCHAR))
         .addColumn(new JDBCColumn("bio", Types.VARCHAR))
         .addColumn(new JDBCColumn("birthday", Types.DATE))
         .addColumn(new JDBCColumn("coho", Types.BOOLEAN))
         .addColumn(new JDBCColumn("families_id", Types.INTEGER))
         .addColumn(new JDBCColumn("middle", Types.VARCHAR, 30))
         .addColumn(new JDBCColumn("owner", Types.BOOLEAN))
         .addColumn(new JDBCColumn("phone", Types.VARCHAR))
         .addColumn(new JDBCColumn("picture", Types.VARCHAR))
         .addColumn(new JDBCColumn("resident", Types.BOOLEAN))
         .addColumn(new JDBCColumn("theme", Types.VARCHAR));
   }

   protected Class<?>[] getClasses() {
      return new Class[] {FileColumn.class, PictureColumn.class};
   }

   /**
    * {@inheritDoc}
    *
    * @return "home.jsp"
    */
   public String getDefaultPage() {
      return "home.jsp";
   }

   /**
    * {@inheritDoc}
    *
    * @return "Mosaic"
    */
   @Override
   public String getDisplayName() {
      return "Mosaic";
   }

   @Override
   public void init(DBConnection db) {
      // Units carry hoa_dues, which addHOAInvoices reads through homes.units_id.
      db.createTable("units", "unit VARCHAR(30),hoa_dues REAL");
      JDBCTable families_table = newFamiliesTable();
      // Reconciles the stored families table against newFamiliesTable, creating and dropping
      // columns as those methods do, so the table's shape follows the definition on each start.
      db.getTable("families", true).createMissingColumns(families_table, db).dropExtraColumns(families_table, db);
      db.createManyTable("families", "families_pictures", "filename VARCHAR");
      // Homes come after families because pays_hoa and pays_water reference the families table.
      JDBCTable homes_table = newHomesTable(db);
      db.getTable("homes", true).createMissingColumns(homes_table, db).dropExtraColumns(homes_table, db);
      // The people module is built and registered before the Edit People page that is bound to it.
      People people = getPeopleModule();
      addModule(people, db);
      db.createManyTable("people", "people_bio_pictures", "filename VARCHAR");
      m_pages.add(new Page("People", "/people.jsp"));
      // Three views sit side by side: people, families and homes. Each base filter is set before
      // its newView call so the view picks it up. The people list excludes the 'admin' user, and
      // only users with the "people" role get this item.
      addUserDropdownItem(new Page("Edit People", people, this) {
         public void write(Request request) throws IOException {
            HTMLWriter writer = request.writer;
            request.site.writePageOpen("Edit People", request);
            writer.write("<table width=\"100%\"><tr><td valign=\"top\">");
            ViewState.setBaseFilter("people edit", "coho AND active AND user_name != 'admin'", request);
            request.site.newView("people edit", request).writeComponent();
            writer.write("</td><td valign=\"top\">");
            ViewState.setBaseFilter("families", "active", request);
            request.site.newView("families", request).writeComponent();
            writer.write("</td><td valign=\"top\">");
            request.site.newView("homes", request).writeComponent();
            writer.write("</td></tr></table>");
            request.close();
         }
      }.setRole("people"));
      // News is registered before the other modules that carry a news flag, because each later
      // call to news.addProvider needs this instance.
      News news = (News)new News()
         .addColumn(new JDBCColumn("coho", Types.BOOLEAN))
         .addColumn(new JDBCColumn("family", Types.BOOLEAN));
      addModule(news, db);
      addModule(new Accounting(), db);
      Blog blog = new Blog();
      // Blog, discussions, documents, pictures, recipes and reviews all get the same duplicate
      // columns: coho defaulting to true and family defaulting to false.
      blog.setDuplicateColumns(new JDBCColumn[] {
         new JDBCColumn("coho", Types.BOOLEAN).setDefaultValue(true), new JDBCColumn("family", Types.BOOLEAN).setDefaultValue(false)});
      addModule(blog, db);
      news.addProvider(blog, this, db);
      db.createTable("decisions", "date DATE,title VARCHAR(50),filename VARCHAR(50)");
      Discussions discussions = new Discussions();
      discussions.setDuplicateColumns(new JDBCColumn[] {
         new JDBCColumn("coho", Types.BOOLEAN).setDefaultValue(true), new JDBCColumn("family", Types.BOOLEAN).setDefaultValue(false)});
      addModule(discussions, db);
      news.addProvider(discussions, this, db);
      addModule(new EMailForm("people"), db);
      addModule(new Families(), db);
      addModule(new Groups(), db);
      // show_on_main_docs_page defaults to true and drives the queries in
      // writeDocumentsPageGroupDocs and writeDocumentsPageMainDocs. groups_id is the directory
      // column.
      Documents documents = new Documents()
         .addExtraColumn(new JDBCColumn("groups"))
         .addExtraColumn(new JDBCColumn("show_on_main_docs_page", Types.BOOLEAN).setDefaultValue(true))
         .setDirColumn("groups_id");
      documents.setDuplicateColumns(new JDBCColumn[] {
         new JDBCColumn("coho", Types.BOOLEAN).setDefaultValue(true), new JDBCColumn("family", Types.BOOLEAN).setDefaultValue(false)});
      addModule(documents, db);
      news.addProvider(documents, this, db);
      // Two forms post db_cmd=set_setting to /db. Each text area is named after the settings key
      // it edits ("mission statement", "vision") and is prefilled with the current value. The
      // values list below is editable through "values edit", and only the "docs" role gets this
      // item.
      addUserDropdownItem(new Page("Edit Mission Statement, Vision & Values") {
         public void write(Request request) throws IOException {
            request.site.writePageOpen("", request);
            HTMLWriter writer = request.writer;
            Form mission_form = new Form("mission", request.getContext() + "/db", writer)
               .setCenter(true).setHeadText("mission statement").setShowLabels(false);
            mission_form.open();
            writer.hiddenInput("db_cmd", "set_setting");
            mission_form.rowOpen("mission_statement");
            writer.textAreaOpen("mission statement", "10", "80");
            writer.write(request.site.getSettings().getString("mission statement"));
            writer.tagClose();
            mission_form.rowClose();
            mission_form.close();
            writer.br().br();
            Form vision_form = new Form("vision", request.getContext() + "/db", writer)
               .setCenter(true).setHeadText("vision").setShowLabels(false);
            vision_form.open();
            writer.hiddenInput("db_cmd", "set_setting");
            vision_form.rowOpen("vision");
            writer.textAreaOpen("vision", "10", "80");
            writer.write(request.site.getSettings().getString("vision"));
            writer.tagClose();
            vision_form.rowClose();
            vision_form.close();
            writer.br().br();
            request.site.newView("values edit", request).writeComponent();
            request.close();
            writer.br();
         }
      }.setRole("docs"));
      addModule(new EditSite(), db);
      addModule(new Water(), db);
      addModule(new Help(), db);
      // Mail handler factories: group lists, then three people lists whose conditions pick
      // everyone active, active owners and active residents. A separate "pictures" handler is
      // given the site's base directory.
      MailLists mail_lists = new MailLists(this);
      mail_lists.addMailHandlerFactory(new GroupMailHandlerFactory());
      mail_lists.addMailHandlerFactory(
         new PeopleMailHandlerFactory("Everyone", "active"));
      mail_lists.addMailHandlerFactory(
         new PeopleMailHandlerFactory("Owners", "owner AND active"));
      mail_lists.addMailHandlerFactory(
         new PeopleMailHandlerFactory("Residents", "resident AND active"));
      mail_lists.addMailHandler("pictures", new PicturesMailHandler(m_base_directory));
      addModule(mail_lists, db);
      addModule(new Meetings(), db);
      addModule(new Minutes("Minutes", "minutes", new RecordOwnerAccessPolicy(true, true, true, true)), db);
      Pictures pictures = new Pictures();
      pictures.setDuplicateColumns(new JDBCColumn[] {
         new JDBCColumn("coho", Types.BOOLEAN).setDefaultValue(true), new JDBCColumn("family", Types.BOOLEAN).setDefaultValue(false)});
      addModule(pictures, db);
      news.addProvider(pictures, this, db);
      Recipes recipes = new Recipes();
      recipes.setDuplicateColumns(new JDBCColumn[] {
         new JDBCColumn("coho", Types.BOOLEAN).setDefaultValue(true), new JDBCColumn("family", Types.BOOLEAN).setDefaultValue(false)});
      addModule(recipes, db);
      news.addProvider(recipes, this, db);
      Reviews reviews = new Reviews();
      reviews.setDuplicateColumns(new JDBCColumn[] {
         new JDBCColumn("coho", Types.BOOLEAN).setDefaultValue(true), new JDBCColumn("family", Types.BOOLEAN).setDefaultValue(false)});
      addModule(reviews, db);
      news.addProvider(reviews, this, db);
      addModule(new SiteMenu().setHomePage("home.jsp"), db);
      addModule(new Surveys(), db);
      // Tasks store their poster in _owner_, which references people; the "tasks" view shows it as
      // a read-only "posted by" lookup.
      JDBCTable table_def = new JDBCTable()
         .add(new JDBCColumn("description", Types.VARCHAR))
         .add(new JDBCColumn("notes", Types.VARCHAR))
         .add(new JDBCColumn("num_people_needed", Types.VARCHAR, 6))
         .add(new JDBCColumn("workers", Types.VARCHAR))
         .add(new JDBCColumn("_owner_", "people"));
      db.getTable("tasks", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
      addModule(
         new ToDos() {
            // A row passes only when coho is true and its families_id equals the logged-in user's
            // family id; a null families_id is rejected.
            public boolean accept(ResultSet rs, Request request) {
               try {
                  if (!rs.getBoolean("coho"))
                     return false;
                  String families_id = rs.getString("families_id");
                  if (families_id == null)
                     return false;
                  return families_id.equals(((Person)request.getUser()).getFamily().getId());
               }
               catch (SQLException e) {
                  throw new RuntimeException(e);
               }
            }
         }.setAssignTasks(true).setGroupByProject(true).setOneTable("families"), db);
      // Plain tables behind the "values", "lostfound", "movies", "recommendations" and
      // "suggestions" view definitions in newViewDef.
      db.createTable("values", "value VARCHAR");
      db.createTable("lostfound", "what VARCHAR,description VARCHAR");
      db.createTable("movies", "title VARCHAR,format VARCHAR,genre VARCHAR,on_loan_to VARCHAR,owner VARCHAR");
      db.createTable("recommendations", "recommendation VARCHAR");
      db.createTable("suggestions", "date DATE,people_id INTEGER,suggestion VARCHAR");
      addModule(new WebMail(), db);
      // The name "Main Calendar" must match the lookups in newState, which use it as the base of
      // the today and upcoming states and as the first menu entry.
      addModule(
         new EventProvider("Main Calendar")
            .setAllowViewSwitching(true)
            .setColor("#F0F8A1")
            .setEventsAreOwned(true)
            .setEventsCanRepeat(true)
            .setEventsHaveCategory(true)
            .setEventsHaveEndTime(true)
            .setEventsHaveStartTime(true)
            .setLocationsTable("main_calendar_events_locations")
            .setSupportRegistrations(true)
            .setSupportReminders(this), db);
      addModule(new BirthdaysEventProvider().setWhere("coho AND active"), db);
      // Same flag that newState checks before listing "Common Meals".
      if (m_has_common_meals)
         addCommonMealModule(db);
      addGuestRoomModule(db);
      // The table_def variable is reused for contacts and then notes; each is reconciled before
      // being replaced.
      table_def = new JDBCTable()
         .add(new JDBCColumn("families"))
         .add(new JDBCColumn("first", Types.VARCHAR, 60))
         .add(new JDBCColumn("last", Types.VARCHAR, 60))
         .add(new JDBCColumn("relationship", Types.VARCHAR, 60))
         .add(new JDBCColumn("phone", Types.VARCHAR))
         .add(new JDBCColumn("email", Types.VARCHAR, 60))
         .add(new JDBCColumn("address", Types.VARCHAR))
         .add(new JDBCColumn("notes", Types.VARCHAR))
         .add(new JDBCColumn("public", Types.BOOLEAN))
         .add(new JDBCColumn("category", Types.VARCHAR, 60));
      db.getTable("contacts", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
      table_def = new JDBCTable()
         .add(new JDBCColumn("families"))
         .add(new JDBCColumn("title", Types.VARCHAR, 60))
         .add(new JDBCColumn("note", Types.BINARY))
         .add(new JDBCColumn("category", Types.VARCHAR, 30))
         .add(new JDBCColumn("public", Types.BOOLEAN));
      db.getTable("notes", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
      // Runs last, after every module and table above has been registered.
      super.init(db);
   }

   @AdminTask
   public static void listReminders(String date, Request request) throws IOException {
      Table table = new Table(request.writer)
         .addClass("table table-condensed table-bordered");
      table.tr().th("id").th("note").th("event").th("repeat").th("end_date").th("num_days").th("email").th("date");
      for (Module module : request.site.getModules()) {
         if (module instanceof EventProvider) {
            EventProvider event_provider = (EventProvider)module;
            if (event_provider.supportsReminders())
               event_provider.listReminders(null, table, request);
         }
      }
      table.close();
   }

   /**
    * Hook for the families table definition; init reconciles the stored table against it.
    */
   protected JDBCTable newFamiliesTable() {
      return Families.getTable();
   }

   /**
    * Home numbers are unique and at most 3 characters. Deleting a family sets pays_hoa and
    * pays_water to null rather than deleting the home, so that home drops out of addHOAInvoices,
    * which requires pays_hoa IS NOT NULL.
    */
   protected JDBCTable newHomesTable(DBConnection db) {
      return new JDBCTable()
         .add(new JDBCColumn("number", Types.VARCHAR, 3).setUnique(true))
         .add(new JDBCColumn("units_id", Types.INTEGER))
         .add(new JDBCColumn("pays_hoa", "families").setOnDeleteSetNull(true))
         .add(new JDBCColumn("pays_water", "families").setOnDeleteSetNull(true));
   }

   @Override
   public Object newState(Class<?> state_class, String name, Request request)
      throws InstantiationException, IllegalAccessException {
      // Only calendar states are built here; every other state class goes to the base Site.
      if (state_class != CalendarState.class)
         return super.newState(state_class, name, request);
      ArrayList<String> event_providers = new ArrayList<String>();
      Person user = (Person)request.getUser();
      event_providers.add("Birthdays");
      if (m_has_common_meals)
         event_providers.add("Common Meals");
      // Group calendars are listed only for a logged-in user. A group is included when the user is
      // a member or its calendar is public, and slashes are stripped from its name, e.g.
      // "Garden/Grounds" becomes "GardenGrounds".
      if (user != null) {
         Groups groups = (Groups)request.site.getModule("Groups");
         ResultSet rs = request.db.select("SELECT id,name,calendar_public FROM groups WHERE active AND calendar");
         try {
            while (rs.next()) {
               if (groups.isMember(rs.getInt(1), user.getId(), request.db) || rs.getBoolean(3))
                  event_providers.add(rs.getString(2).replaceAll("/", ""));
            }
            rs.getStatement().close();
         }
         catch (SQLException e) {
            throw new RuntimeException(e);
         }
      }
      // Sorting happens before the family name is appended, so the family calendar always comes
      // after the sorted shared calendars.
      Collections.sort(event_providers);
      // For "today" and "upcoming", every listed provider is added to a Main Calendar based state
      // with the flag true, and check boxes are hidden.
      if (name.equals("today") || name.equals("upcoming")) {
         if (user != null && user.getFamily() != null)
            event_providers.add(user.getFamily().getName());
         CalendarState state = new CalendarState(
            name, EventProvider.getInstance("Main Calendar", this), request);
         for (String event_provider_name : event_providers)
            state.addEventProvider(
               EventProvider.getInstance(event_provider_name, this), true);
         state.setShowCheckBoxes(false);
         return state;
      }
      else {
         // Sorted again because addCalendars appends names such as "Guest Room" after the first
         // sort.
         addCalendars(event_providers, request);
         Collections.sort(event_providers);
         if (user != null && user.getFamily() != null)
            event_providers.add(user.getFamily().getName());
         // The state's base provider is the one named by the requested state name. The other
         // providers are attached to it only when that name is "Main Calendar".
         CalendarState state = new CalendarState(
            name, EventProvider.getInstance(name, this), request);
         // Names are collected first and removed after the loop, because removing from
         // event_providers while iterating it would throw ConcurrentModificationException.
         ArrayList<String> to_delete = new ArrayList<String>();
         for (String event_provider_name : event_providers) {
            EventProvider event_provider =
               EventProvider.getInstance(event_provider_name, this);
            if (name.equals("Main Calendar"))
               state.addEventProvider(event_provider, false);
            if (!event_provider.showOnMenu())
               to_delete.add(event_provider_name);
         }
         for (String event_provider_name : to_delete)
            event_providers.remove(event_provider_name);
         // Main Calendar always heads the menu. E.g. [Birthdays, Common Meals, GardenGrounds,
         // Guest Room, Smith] becomes [Main Calendar, Birthdays, ...], minus any provider whose
         // showOnMenu is false.
         event_providers.add(0, "Main Calendar");
         state.setMenu("calendars", event_providers.toArray(new String[event_providers.size()]));
         return state;
      }
   }

   /**
    * {@inheritDoc}
    *
    * @return new Person(request)
    */
   public db.Person newUser(Request request) {
      return new Person(request);
   }

   @Override
   public View newView(String name, Request request) {
      View view = super.newView(name, request);
      // The "pictures tags" definition selects from a join that includes pictures, so its id and
      // tag columns are table-qualified here to avoid clashing with pictures.id.
      if (name.equals("pictures tags"))
         view.setSelectColumns("pictures_tags.id,pictures_tags.tag");
      return view;
   }

   @Override
   public ViewDef newViewDef(String name) {
      if (name.equals("account"))
         return new PeopleViewDef(name, new AccessPolicy(false, false, true, false), this);
      if (name.equals("additional_emails"))
         return new ViewDef(name)
            .setRecordName("additional email")
            .setShowColumnHeads(false);
      if (name.equals("decisions")) {
         ViewDef view_def = new ViewDef(name)
            .setDefaultOrderBy("title")
            .setRecordName("Decision")
            .setColumnNamesForm(new String[] {"date", "title", "filename"})
            .setColumnNamesTable(new String[] {"filename"});
         view_def.setColumn(new FileColumn("filename", view_def, "decisions")
            .setTitleColumn("title"));
         return view_def;
      }
      if (name.equals("discussions"))
         return super.newViewDef(name)
            .addColumnNameForm("coho")
            .addColumnNameForm("family")
            .setColumn(new Column("coho").setDefaultValue("true").setIsHidden(true))
            .setColumn(new Column("family").setDefaultValue("false").setIsHidden(true));
      // A read-only version of documents with all four access flags false, laid out as separator
      // rows per groups_id, with "Community" as the label when groups_id is null.
      if (name.equals("docs"))
         return newViewDef("documents")
            .setAccessPolicy(new AccessPolicy(false, false, false, false))
            .setName("docs")
            .setNullTabLabel("Community")
            .setSectionDef(new SectionDef("groups_id", SectionDef.Type.SEPARATOR_ROWS, new OrderBy("groups_id", false, true)))
            .setShowColumnHeads(false)
            .setShowDoneLink(false);
      // Starts from the Documents module's definition. groups_id is hidden and filled from a
      // session attribute, so new documents land in the group currently being viewed.
      if (name.equals("documents"))
         return getModule("Documents")
            .newViewDef(name, this)
            .setAccessPolicy(new GroupAccessPolicy(null, true, true, true, false))
            .setColumn(new Column("coho").setDefaultValue("true").setIsHidden(true))
            .setColumn(new Column("family").setDefaultValue("false").setIsHidden(true))
            .setColumn(new LookupColumn("groups_id", "groups", "name")
               .setDefaultToSessionAttribute().setIsHidden(true));
      if (name.equals("edit documents"))
         return newViewDef("documents")
            .setName("edit documents")
            .setAccessPolicy(new RoleAccessPolicy("docs", true, true, true, false))
            .setDefaultOrderBy("groups_id,title")
            .setShowDoneLink(false)
            .setColumnNamesTable(new String[] {"groups_id", "filename", "type"})
            .setColumn(new Column("coho").setDefaultValue("true").setIsHidden(true))
            .setColumn(new Column("family").setDefaultValue("false").setIsHidden(true))
            .setColumn(new LookupColumn("groups_id", "groups", "name")
               .setAllowNoSelection(true).setDisplayName("Group"));
      // The payer lookups allow no selection, matching the set-null columns in newHomesTable.
      if (name.equals("homes"))
         return new ViewDef(name)
            .setDefaultOrderBy("number")
            .setDialogModes(new View.Mode[] {View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM})
            .setRecordName("Home")
            .setColumnNamesForm(new String[] {"number", "units_id", "pays_hoa", "pays_water"})
            .setColumnNamesTable(new String[] {"number", "units_id"})
            .setColumn(new LookupColumn("pays_hoa", "families", "name").setAllowNoSelection(true))
            .setColumn(new LookupColumn("pays_water", "families", "name").setAllowNoSelection(true))
            .setColumn(new LookupColumn("units_id", "units", "unit").setAllowEditing().setDisplayName("unit"));
      if (name.equals("lostfound"))
         return new ViewDef(name)
            .setRecordName("Item")
            .setColumn(new Column("what").setInputRenderer(new SelectRenderer(new String[] {"lost", "found"})));
      // One renderer instance serves both on_loan_to and owner. It lists every person's trimmed
      // "first last" name in first,last order and allows no selection.
      if (name.equals("movies")) {
         SelectRenderer select_renderer = new SelectRenderer(
            new Query(
               "trim(first) || ' ' || trim(last)",
               "people", null, "first,last"), null, null).setAllowNoSelection(true);
         return new ViewDef(name)
            .setDefaultOrderBy("title")
            .setRecordName("Movie")
            .setColumn(new Column("format").setInputRenderer(new SelectRenderer(new String[] {"DVD", "VHS"})))
            .setColumn(new Column("genre").setInputRenderer(new SelectRenderer(new String[] {
               "Action/Adventure", "Classic", "Comedy", "Drama", "Hong Kong",
               "Horror/Suspense", "Japanese Animation",
               "Kids/Family", "Romance", "SciFi/Fantasy", "Thriller", "Other/Misc"})))
            .setColumn(new Column("on_loan_to").setInputRenderer(select_renderer))
            .setColumn(new Column("owner").setInputRenderer(select_renderer));
      }
      // "people" is read-only with all access flags false. "people edit" gets add, edit and delete
      // rights through the "people" role and reads from the people table.
      if (name.equals("people"))
         return new PeopleViewDef(name, new AccessPolicy(false, false, false, false), this);
      if (name.equals("people edit"))
         return new PeopleViewDef(name, new RoleAccessPolicy("people", true, true, true, false), this)
            .setFrom("people");
      if (name.equals("people_bio_pictures")) {
         ViewDef view_def = new ViewDef(name)
            .setDialogModes(new View.Mode[] {View.Mode.ADD_FORM, View.Mode.EDIT_FORM})
            .setRecordName("Picture");
         view_def.setColumn(
            new PictureColumn("filename", view_def, "people", 200, 1024)
               .setDirColumn("people_id"));
         return view_def;
      }
      if (name.equals("pictures"))
         return super.newViewDef(name)
            .addColumnNameForm("coho")
            .setColumn(new Column("coho").setDefaultValue("true").setIsHidden(true));
      if (name.equals("pictures tags"))
         return super.newViewDef(name)
            .setSelectFrom("pictures_tags JOIN pictures_pictures_tags ON pictures_tags.id=pictures_pictures_tags.pictures_tags_id JOIN pictures ON pictures.id=pictures_pictures_tags.pictures_id");
      if (name.equals("recommendations"))
         return new ViewDef(name).setRecordName("Recommendation");
      // Uses endsWith, so any view name ending in "suggestions" gets this definition. The
      // suggester defaults to the current user and cannot be edited.
      if (name.endsWith("suggestions"))
         return new ViewDef(name)
            .setDefaultOrderBy("date")
            .setRecordName("Suggestion")
            .setColumn(new Column("date").setDefaultToShortDate().setIsSortable(true))
            .setColumn(
               new LookupColumn("people_id", "people", "first,last")
                  .setDisplayName("suggested by").setDefaultToUserId().setIsReadOnly(true));
      if (name.equals("surveys"))
         return super.newViewDef(name)
            .setRowTemplate(new String[] {
               "<p><div class=\"survey_block\"><div class=\"survey_title\">$(title)</div>",
               "<p style=\"width:600px\">$(description)</p>" +
               "<span style=\"font-size:9pt\">", "$(take)", " - $(show_answers)",
               "</span>" +
               "<div style=\"padding:5px;text-align:right\">$(@buttons)</div>",
               "</div></p>"});
      if (name.equals("tasks"))
         return new ViewDef(name)
            .setRecordName("Task")
            .setColumnNamesForm(new String[] {"description", "num_people_needed", "workers", "notes", "_owner_"})
            .setColumnNamesTable(new String[] {"description", "num_people_needed", "workers", "notes", "_owner_"})
            .setColumn(new LookupColumn("_owner_", "people", "first,last", "coho", "first,last")
               .setDisplayName("posted by").setDefaultToUserId().setIsReadOnly(true));
      if (name.equals("units"))
         return new ViewDef(name)
            .setAccessPolicy(new RoleAccessPolicy("people", true, true, true, false))
            .setRecordName("Unit")
            .setDefaultOrderBy("unit")
            .setColumn(new CurrencyColumn("hoa_dues"));
      if (name.equals("values"))
         return new ViewDef(name)
            .setAccessPolicy(new AccessPolicy(false, false, false, false))
            .setCenter(false)
            .setRecordName("value")
            .setShowColumnHeads(false)
            .setShowHead(false);
      // "values" shows the values table read-only. "values edit" opens the same table to the
      // "docs" role, and the mission statement page embeds it.
      if (name.equals("values edit"))
         return new ViewDef(name)
            .setAccessPolicy(new RoleAccessPolicy("docs", true, true, true, true))
            .setFrom("values")
            .setRecordName("value");
      return super.newViewDef(name);
   }

   @Override
   public void nightly() {
      int dom = getSettings().getInt("hoa invoice date");
      Calendar today = Calendar.getInstance();
      if (dom == today.get(Calendar.DAY_OF_MONTH)) {
         // The nightly job has no request, so it opens and closes its own connection.
         DBConnection db = new DBConnection(this);
         today.add(Calendar.MONTH, 1);
         today.set(Calendar.DAY_OF_MONTH, 1);
         String date = DBConnection.formatDate(today);
         addHOAInvoices(date, this, db);
         db.close();
      }
      super.nightly();
   }

   @AdminTask
   public static void searchPeople(int id, Request request) {
      for (String table : request.db.getTableNames(false)) {
         JDBCTable t = request.db.getTable(table);
         try {
            if (t.getColumn("_owner_") != null && request.db.rowExists(table, "_owner_=" + id))
               request.writer.write(table);
            if (t.getColumn("people_id") != null && request.db.rowExists(table, "people_id=" + id))
               request.writer.write(table);
         }
         catch (IOException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * Builds tabs from the sorted, de-duplicated set of document types plus "Mandates" and "Other".
    * A type literally named "Other" merges with the Other tab. Each tab's panel is opened only
    * when it has content, and the same docs View is reused with a new where clause for each tab.
    */
   public static void writeDocumentsPageGroupDocs(Request request) throws IOException {
      View documents = request.site.newView("docs", request);
      ViewState.setBaseFilter("documents", null, request);
      TreeSet<String> labels = new TreeSet<String>();
      List<String> types = request.db.readValues("SELECT text FROM documents_types");
      labels.addAll(types);
      labels.add("Mandates");
      labels.add("Other");
      Tabs tabs = new Tabs("documents", request.writer).open();
      for (String label : labels) {
         if (label.equals("Mandates")) {
            List<String[]> mandates = request.db.readRows(
               "SELECT id,name FROM groups WHERE active AND NOT mandate IS NULL ORDER BY name");
            if (mandates.size() > 0) {
               tabs.panel(label);
               NavList nav_list = new NavList(request.writer).setVerticalPadding(1).open();
               // Each link opens a dialog showing that group's mandate column. The group name is
               // escaped with HTMLWriter.js because it is embedded in a quoted JavaScript string.
               for (String[] mandate : mandates)
                  nav_list.aOnClick(
                     mandate[1],
                     "new Dialog({url:context+'/Views/groups/value?column=mandate&db_key_value=" + mandate[0] +
                     "',title:'" + HTMLWriter.js(mandate[1]) + " Mandate'})");
               nav_list.close();
            }
         }
         else if (label.equals("Other")) {
            // Other covers documents that belong to a group, have no type and are flagged for the
            // main docs page.
            documents.setWhere("show_on_main_docs_page AND type IS NULL AND groups_id IS NOT NULL");
            documents.select();
            if (documents.next()) {
               tabs.panel(label);
               documents.write();
            }
         }
         else {
            // The label is escaped before being placed in the SQL string; type tabs get pluralized
            // labels.
            documents.setWhere("type='" + DBConnection.escape(label) + "'");
            documents.select();
            if (documents.next()) {
               tabs.panel(Util.pluralize(label));
               documents.write();
            }
         }
      }
      tabs.close();
   }

   public static void writeDocumentsPageMainDocs(NavList nav_list, Request request) throws IOException {
      // Main documents are those flagged for the main page with no group and no type, ordered by
      // title ignoring case.
      ResultSet rs = request.db.select(
       "SELECT id,filename,title,url FROM documents WHERE show_on_main_docs_page AND groups_id IS NULL AND type IS NULL ORDER BY lower(title)");
      try {
         // isBeforeFirst is true only when rows exist, so the rule and list are written only when
         // there is at least one document.
         if (rs.isBeforeFirst()) {
            request.writer.write("<hr class=\"documents_line\" />");
            nav_list.open();
            while (rs.next()) {
               String filename = rs.getString(2);
               if (filename == null)
                  continue;
               String title = rs.getString(3);
               Tag li = nav_list.liOpen(title);
               // URL-style filenames, or rows whose url flag is set, open directly in a new
               // browser tab. Stored files are linked through FileColumn under the "documents/"
               // directory with the row id.
               if (filename.startsWith("http") || rs.getBoolean(4)) {
                  request.writer.setAttribute("target", "_blank");
                  request.writer.a(title, filename);
               }
               else {
                  filename = "documents/" + filename;
                  FileColumn.writeLink(title, filename, "/Documents?db_key_value=", rs.getString(1), request);
               }
               li.close();
            }
            nav_list.close();
         }
         rs.getStatement().close();
      }
      catch (SQLException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void writePageOpen(String current_page, Head head, Request request) throws IOException {
      // Closes the head, writes the spacer above the menu, then draws the site menu. On the
      // "family" page, the logged-in user's family name is passed in place of the page name, so
      // this page expects a user who has a family.
      head.close();
      request.writer.write("<div class=\"above_menu\"></div>");
      ((SiteMenu)getModule("SiteMenu")).write("family".equals(current_page) ? ((Person)request.getUser()).getFamily().getName() : current_page, request);
   }

   @Override
   public void writeUserDropdownItems(NavBar nav_bar, Request request) throws IOException {
      // A user with a family gets a link to family.jsp labeled with the family name, followed by a
      // divider, ahead of the base items.
      Person person = (Person)request.getUser();
      if (person != null && person.getFamily() != null) {
         nav_bar.a(person.getFamily().getName(), request.getContext() + "/family.jsp");
         nav_bar.divider();
      }
      super.writeUserDropdownItems(nav_bar, request);
   }

   @Override
   protected void writeUserDropdownSettings(NavBar nav_bar, Request request) throws IOException {
      // Adds "Edit Tabs" after the base settings. The dialog lists menu_items in LIST mode and
      // reloads the page on done or close, so tab changes show right away.
      super.writeUserDropdownSettings(nav_bar, request);
      nav_bar.aOnClick("Edit Tabs",
         "new Dialog({ok:{text:'done',click:function(){document.location=document.location}},on_close:function(){document.location=document.location},title:'Edit Tabs',url:context+'/Views/menu_items/component?db_mode=" +
            View.Mode.LIST + "',owner:c_(this),width:'auto'})");
   }
}
