/*
 * Supplies "recipes" as a news item type. init declares the recipes table columns and brings the
 * database table in line with them before the base provider initialises. newViewDef builds the
 * recipes add/edit/read-only screens, grouped in tabs by category and owned by the poster.
 * writeItem renders a news entry as the recipe's title, which opens the read-only form in a
 * dialog.
 */
package mosaic;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.OrderBy;
import db.RecordOwnerAccessPolicy;
import db.Request;
import db.SectionDef;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;
import db.column.LookupColumn;
import db.column.TextAreaColumn;

import java.io.IOException;
import java.sql.Types;

import social.NewsProvider;

import web.HTMLWriter;

public class Recipes extends NewsProvider {
    
    // CONSTRUCTOR
    
    public Recipes() {
        super("recipes", "posted a recipe");
    }

    // PUBLIC METHODS
    
    @Override
    public void init(Site site, DBConnection db) {
        JDBCTable table_def = new JDBCTable()
            .add(new JDBCColumn("families_id", "families"))
            .add(new JDBCColumn("title", Types.VARCHAR, 60))
            .add(new JDBCColumn("ingredients", Types.VARCHAR))
            .add(new JDBCColumn("directions", Types.VARCHAR))
            .add(new JDBCColumn("category", Types.VARCHAR, 30))
            .add(new JDBCColumn("_owner_", Types.INTEGER));
        // addColumns runs before the table is synced, so any columns it adds to table_def are
        // created and not dropped.
        addColumns(table_def);
        // The table is made to match table_def exactly: missing columns are created, and columns
        // not in table_def are dropped on every init.
        db.getTable("recipes", true)
            .createMissingColumns(table_def, db)
            .dropExtraColumns(table_def, db);
        super.init(site, db);
    }
    
    @Override
    public ViewDef newViewDef(String name, Site site) {
        // Only the "recipes" name is built here; any other name returns null.
        if (name.equals("recipes")) {
            return addHooks(
                new ViewDef(name)
                    .setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, true))
                    .setDefaultOrderBy("title")
                    .setDialogModes(new View.Mode [] {
                        View.Mode.ADD_FORM,
                        View.Mode.EDIT_FORM,
                        View.Mode.READ_ONLY_FORM})
                    .setRecordName("Recipe")
                    .setSectionDef(
                        new SectionDef("category", SectionDef.Type.TABS, new OrderBy("category")))
                    .setColumnNamesForm(new String [] {
                        "families_id", "title", "ingredients", "directions", "category", "coho",
                        "_owner_"})
                    .setColumnNamesTable(new String [] {"title"})
                    .setColumn(new Column("category").setShowPreviousValuesDropdown(true))
                    .setColumn(
                        new Column("coho")
                            .setDisplayName("share with community")
                            .setShowOnReadOnlyForm(false))
                    .setColumn(new TextAreaColumn("directions").setIsExpanding(true))
                    .setColumn(new FamiliesIdColumn())
                    .setColumn(new TextAreaColumn("ingredients").setIsExpanding(true))
                    .setColumn(
                        new LookupColumn("_owner_", "people", "first,last", "coho", "first,last")
                            .setDefaultToUserId()
                            .setDisplayName("posted by")
                            .setIsReadOnly(true)));
        }
        return null;
    }

    @Override
    public void writeAddButton(Request request) throws IOException {
        writeAddButton("apple", "recipes", request);
    }

    @Override
    public void writeItem(int item_id, Request request) throws IOException {
        // The link's onclick opens a dialog that loads this recipe's read-only form, and returns
        // false so the "#" href is not followed. The '&' between URL parameters is written as
        // "&amp;" because it sits inside an HTML attribute.
        request.writer
            .write("<a onclick=" +
                "\"new Dialog({" +
                    "cancel:true," +
                    "ok:{text:'done',click:function(){Dialog.top().close()}}," +
                    "cancel:false," +
                    "title:'View Recipe'," +
                    "url:context+'/Views/recipes?db_key_value=")
            .write(item_id)
            .write("&amp;db_mode=READ_ONLY_FORM'," +
                "owner:c_(this)," +
                "width:'auto'" +
            "});return false;\"" +
                " href=\"#\">")
            .write(HTMLWriter.encode(request.db.lookupString("SELECT title FROM recipes WHERE id=" + item_id)))
            .write("</a>");
    }

}
