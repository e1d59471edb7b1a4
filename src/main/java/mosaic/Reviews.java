/*
 * Supplies "reviews" as a news item type. init declares the reviews table columns, syncs the
 * database table to them and then initialises the base provider. newViewDef builds the reviews
 * screens, in tabs by category and owned by the poster, for the "reviews" name only.
 */
package mosaic;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.OrderBy;
import db.RecordOwnerAccessPolicy;
import db.SectionDef;
import db.Site;
import db.ViewDef;
import db.column.Column;

import java.sql.Types;

import social.NewsProvider;

public class Reviews extends NewsProvider {
    
    // CONSTRUCTOR
    
    public Reviews() {
        super("reviews", "posted a review");
    }

    // PUBLIC METHODS
    
    @Override
    public void init(Site site, DBConnection db) {
        JDBCTable table_def = new JDBCTable()
            .add(new JDBCColumn("title", Types.VARCHAR, 60))
            .add(new JDBCColumn("category", Types.VARCHAR, 30))
            .add(new JDBCColumn("review", Types.VARCHAR))
            .add(new JDBCColumn("_owner_", "people"));
        addColumns(table_def);
        // As with recipes, columns are added where missing, and any column not in table_def is
        // dropped each time init runs.
        db.getTable("reviews", true)
            .createMissingColumns(table_def, db)
            .dropExtraColumns(table_def, db);
        super.init(site, db);
    }
    
    @Override
    public ViewDef newViewDef(String name, Site site) {
        // Any other name returns null, so this provider only builds the "reviews" definition.
        if (name.equals("reviews")) {
            return addHooks(
                new ViewDef(name)
                    .setAccessPolicy(new RecordOwnerAccessPolicy(true, true, true, true))
                    .setDefaultOrderBy("title")
                    .setFormWidth("520px")
                    .setSectionDef(new SectionDef("category", SectionDef.Type.TABS, new OrderBy("category")))
                    .setRecordName("Review")
                    .setColumnNamesTable(new String [] {"title"})
                    .setColumn(new Column("category").setShowPreviousValuesDropdown(true))
                    .setColumn(new Column("coho").setDefaultValue("true").setIsHidden(true))
                    .setColumn(new Column("family").setDefaultValue("false").setIsHidden(true)));
        }
        return null;
    }

}
