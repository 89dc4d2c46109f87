/*
 * Maps PicaureEntity to the PICAURE_ENTITY table. It holds the column metadata, the SQL that
 * creates and drops the table, and the conversions each way between rows and objects. Every method
 * uses one column order: Properties ordinal n is CREATE column n, cursor position offset+n and
 * bind parameter n+1. The greenDAO base class drives the instance methods: bindValues for writes,
 * readKey and readEntity for reads, and updateKeyAfterInsert after an insert.
 */
package com.ixtafen.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

/**
 * DAO for table "PICAURE_ENTITY".
*/
public class PicaureEntityDao extends de.greenrobot.dao.AbstractDao<PicaureEntity, Long> {

    /**
     * Matches the name used in createTable and dropTable.
     */
    public static final String TABLENAME = "PICAURE_ENTITY";

    /**
     * Properties of entity PicaureEntity.<br/>
     * Can be used for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the ordinal, which is also the cursor offset that readEntity adds.
         * The true flag marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Spaceid = new Property(1, String.class, "spaceid", false, "SPACEID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        public final static Property Ishavebg = new Property(4, int.class, "ishavebg", false, "ISHAVEBG");
        public final static Property Text = new Property(5, String.class, "text", false, "TEXT");
        public final static Property BgUrl = new Property(6, String.class, "bg_url", false, "BG_URL");
        public final static Property BgX = new Property(7, Float.class, "bg_x", false, "BG_X");
        public final static Property BgY = new Property(8, Float.class, "bg_y", false, "BG_Y");
        public final static Property BgScale = new Property(9, Float.class, "bg_scale", false, "BG_SCALE");
        public final static Property BgAlpha = new Property(10, Float.class, "bg_alpha", false, "BG_ALPHA");
        public final static Property BgColor = new Property(11, String.class, "bg_color", false, "BG_COLOR");
    };


    public PicaureEntityDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true, the statement becomes CREATE TABLE IF NOT EXISTS and does nothing when the
        // table exists. With false, it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id, SPACEID, NAME and ISHAVEBG have constraints. Every other column accepts NULL,
        // which is why bindValues and readEntity test those columns for null.
        db.execSQL("CREATE TABLE " + constraint + "'PICAURE_ENTITY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SPACEID' TEXT NOT NULL ," + // 1: spaceid
                "'NAME' TEXT NOT NULL ," + // 2: name
                "'PATH' TEXT," + // 3: path
                "'ISHAVEBG' INTEGER NOT NULL ," + // 4: ishavebg
                "'TEXT' TEXT," + // 5: text
                "'BG_URL' TEXT," + // 6: bgUrl
                "'BG_X' REAL," + // 7: bgX
                "'BG_Y' REAL," + // 8: bgY
                "'BG_SCALE' REAL," + // 9: bgScale
                "'BG_ALPHA' REAL," + // 10: bgAlpha
                "'BG_COLOR' TEXT);"); // 11: bgColor
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is missing raises an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PICAURE_ENTITY'";
        db.execSQL(sql);
    }

    /** Binds the entity's values to the statement. */
    @Override
    protected void bindValues(SQLiteStatement stmt, PicaureEntity entity) {
        // Resets every parameter to NULL first, so a field skipped for being null stores NULL
        // instead of a value left over from an earlier bind of this statement.
        stmt.clearBindings();
 
        // Parameters are 1-based, one past the ordinal: id is ordinal 0 and parameter 1. A null id
        // stays NULL, so SQLite assigns the INTEGER PRIMARY KEY itself.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // spaceid and name are bound with no null check and must be set before a write. bindString
        // rejects null, and both columns are NOT NULL.
        stmt.bindString(2, entity.getSpaceid());
        stmt.bindString(3, entity.getName());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
        // Widens the int to long. There is no null check, since a primitive always has a value.
        stmt.bindLong(5, entity.getIshavebg());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }
 
        String bgUrl = entity.getBgUrl();
        if (bgUrl != null) {
            stmt.bindString(7, bgUrl);
        }
 
        // Floats are widened to double for the REAL column and narrowed back by getFloat on read.
        // For example, 0.1f is stored as 0.10000000149011612 and reads back as 0.1f.
        Float bgX = entity.getBgX();
        if (bgX != null) {
            stmt.bindDouble(8, bgX);
        }
 
        Float bgY = entity.getBgY();
        if (bgY != null) {
            stmt.bindDouble(9, bgY);
        }
 
        Float bgScale = entity.getBgScale();
        if (bgScale != null) {
            stmt.bindDouble(10, bgScale);
        }
 
        Float bgAlpha = entity.getBgAlpha();
        if (bgAlpha != null) {
            stmt.bindDouble(11, bgAlpha);
        }
 
        String bgColor = entity.getBgColor();
        if (bgColor != null) {
            stmt.bindString(12, bgColor);
        }
    }

    /** Reads the primary key at the given cursor offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0, so a query that starts this table's columns at offset 3
        // reads the id from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Reads an entity from the cursor row starting at the given offset. */
    @Override
    public PicaureEntity readEntity(Cursor cursor, int offset) {
        // Required columns 1, 2 and 4 are read directly. Every nullable column is tested with
        // isNull first, because getFloat or getInt on NULL would give 0 instead of null.
        PicaureEntity entity = new PicaureEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // spaceid
            cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.getInt(offset + 4), // ishavebg
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // bgUrl
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // bgX
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // bgY
            cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // bgScale
            cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10), // bgAlpha
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // bgColor
        );
        return entity;
    }

    /** Fills the given entity from the cursor row starting at the given offset. */
    @Override
    public void readEntity(Cursor cursor, PicaureEntity entity, int offset) {
        // Fills an existing instance with the same null handling as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSpaceid(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIshavebg(cursor.getInt(offset + 4));
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBgUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBgX(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setBgY(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setBgScale(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
        entity.setBgAlpha(cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10));
        entity.setBgColor(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }
    
    /** Stores the row id assigned on insert as the entity's id. */
    @Override
    protected Long updateKeyAfterInsert(PicaureEntity entity, long rowId) {
        // Gives the entity the row id SQLite assigned, and returns it as the key the base DAO uses
        // for identity tracking.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Returns the entity's primary key, or null for a null entity. */
    @Override
    public Long getKey(PicaureEntity entity) {
        // For a null entity, returns null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /**
     * Tells the base DAO that loaded instances can be changed. Every field of PicaureEntity has a
     * setter.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
