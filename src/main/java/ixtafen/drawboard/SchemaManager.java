/*
 * Rebuilds each given DAO's table so that existing rows survive a schema change. Each table that
 * already exists is renamed to a _TEMP copy, and DaoMaster then creates the tables anew. The
 * copy's rows are inserted into the new table, and the copy is dropped. A table that did not exist
 * before is simply created empty.
 */
package ixtafen.drawboard;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixtafen.greendao.DaoMaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Carries the DAOs' tables over to the current schema: the rows keep every column both versions
 * have, columns the new schema adds are created (NOT NULL ones start at 0 or '').
 */
public class SchemaManager {
    private static SchemaManager sInstance;

    public static SchemaManager getInstance() {
        if (sInstance == null) {
            sInstance = new SchemaManager();
        }
        return sInstance;
    }

    public void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{table}) > 0) {
                // The rename comes before createAllTables so the new table can take the old name;
                // the true flag makes createAllTables create only the tables that are missing.
                db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + table + "_TEMP\"");
                tables.add(table);
            }
        }
        DaoMaster.createAllTables(db, true);
        for (String table : tables) {
            // LIMIT 0 reads the column names without fetching any rows.
            Cursor old = db.rawQuery("SELECT * FROM \"" + table + "_TEMP\" LIMIT 0", null);
            List<String> oldColumns = Arrays.asList(old.getColumnNames());
            old.close();
            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            List<Object> args = new ArrayList<>();
            // Each table_info row gives the column name at index 1, the declared type at 2, the
            // NOT NULL flag at 3 and the default value at 4.
            Cursor info = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            while (info.moveToNext()) {
                String column = info.getString(1);
                String value = "\"" + column + "\"";
                if (!oldColumns.contains(column)) {
                    // A new column that is nullable or has a default is left out of the insert and
                    // gets NULL or its default; only NOT NULL columns without a default need a
                    // bound value.
                    if (info.getInt(3) == 0 || !info.isNull(4)) {
                        continue;
                    }
                    value = "?";
                    // Example: a new INTEGER NOT NULL column gets 0, and a TEXT NOT NULL one gets
                    // ''.
                    args.add(info.getString(2).toUpperCase().contains("TEXT") ? "" : (Object) 0);
                }
                columns.append(columns.length() == 0 ? "" : ",").append("\"").append(column).append("\"");
                values.append(values.length() == 0 ? "" : ",").append(value);
            }
            info.close();
            // Columns that exist only in the old table are not listed, so their data goes when the
            // copy is dropped.
            db.execSQL("INSERT INTO \"" + table + "\" (" + columns + ") SELECT " + values
                    + " FROM \"" + table + "_TEMP\"", args.toArray());
            db.execSQL("DROP TABLE \"" + table + "_TEMP\"");
        }
    }
}
