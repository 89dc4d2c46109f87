package com.ixtafen.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

/**
 * DAO for table "PAPER_SPACE".
*/
public class PaperSpaceDao extends de.greenrobot.dao.AbstractDao<PaperSpace, Long> {

    /**
     * Table name also hard-coded in the create and drop SQL below; all three must change together.
     */
    public static final String TABLENAME = "PAPER_SPACE";

    /**
     * Properties of entity PaperSpace.<br/>
     * Can be used for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's ordinal; it must match both the bind slot minus one
         * and the cursor offset used below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Spaceid = new Property(1, String.class, "spaceid", false, "SPACEID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property IsWork = new Property(3, int.class, "isWork", false, "IS_WORK");
        public final static Property CoverPath = new Property(4, String.class, "coverPath", false, "COVER_PATH");
        public final static Property Cover = new Property(5, String.class, "cover", false, "COVER");
    };


    public PaperSpaceDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating over an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PAPER_SPACE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SPACEID' TEXT NOT NULL ," + // 1: spaceid
                "'NAME' TEXT NOT NULL ," + // 2: name
                "'IS_WORK' INTEGER NOT NULL ," + // 3: isWork
                "'COVER_PATH' TEXT," + // 4: coverPath
                "'COVER' TEXT);"); // 5: cover
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PAPER_SPACE'";
        db.execSQL(sql);
    }

    /** Binds the entity's values to the statement. */
    @Override
    protected void bindValues(SQLiteStatement stmt, PaperSpace entity) {
        // Clearing first matters because null fields are skipped, not bound; a reused statement
        // would otherwise keep the previous entity's value in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 unbound, so SQLite assigns the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SPACEID and NAME are NOT NULL; bindString throws on a null value here rather than
        // letting the insert fail.
        stmt.bindString(2, entity.getSpaceid());
        stmt.bindString(3, entity.getName());
        stmt.bindLong(4, entity.getIsWork());
 
        String coverPath = entity.getCoverPath();
        if (coverPath != null) {
            stmt.bindString(5, coverPath);
        }
 
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(6, cover);
        }
    }

    /** Reads the primary key at the given cursor offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset 0 is the primary key column, so a row read with offset 3 takes its id from column
        // 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Reads an entity from the cursor row starting at the given offset. */
    @Override
    public PaperSpace readEntity(Cursor cursor, int offset) {
        // Column order here must stay in step with the constructor's parameter order and the
        // CREATE TABLE order.
        PaperSpace entity = new PaperSpace(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // spaceid
            cursor.getString(offset + 2), // name
            cursor.getInt(offset + 3), // isWork
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverPath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // cover
        );
        return entity;
    }

    /** Fills the given entity from the cursor row starting at the given offset. */
    @Override
    public void readEntity(Cursor cursor, PaperSpace entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSpaceid(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setIsWork(cursor.getInt(offset + 3));
        entity.setCoverPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCover(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }
    
    /** Stores the row id assigned on insert as the entity's id. */
    @Override
    protected Long updateKeyAfterInsert(PaperSpace entity, long rowId) {
        // Writes the generated rowid back so the same instance can be updated or deleted
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Returns the entity's primary key, or null for a null entity. */
    @Override
    public Long getKey(PaperSpace entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
