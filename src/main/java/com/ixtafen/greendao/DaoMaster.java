/*
 * Declares schema version 2 and the two tables it holds, PAPER_SPACE and PICAURE_ENTITY, and
 * creates or drops both through their DAOs' static helpers. The nested open helpers connect
 * Android's SQLiteOpenHelper lifecycle to this schema: onCreate builds every table, and onUpgrade
 * passes migration to SchemaManager. A DaoMaster wraps an open database and registers both DAO
 * classes, which fills the config map. Every DaoSession is built from that map, so the constructor
 * must run before newSession.
 */
package com.ixtafen.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import ixtafen.drawboard.SchemaManager;

/** 
 * Master of DAO (schema version 2): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper. A database stored with a lower version gets onUpgrade when it is
     * opened, so raising this number is what starts a migration.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Both DAOs get the same ifNotExists flag. With false, a table that already exists makes
        // the CREATE fail.
        PaperSpaceDao.createTable(db, ifNotExists);
        PicaureEntityDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        PaperSpaceDao.dropTable(db, ifExists);
        PicaureEntityDao.dropTable(db, ifExists);
    }
    
    /**
     * Supplies only onCreate and leaves onUpgrade to subclasses, so a concrete helper has to
     * decide how upgrades work.
     */
    public static abstract class DaoOpenHelper extends SQLiteOpenHelper {

        public DaoOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a database with no stored version. A
            // table left over from before would make the CREATE throw instead of being skipped
            // silently.
            createAllTables(db, false);
        }
    }
    
    public static class DevOpenHelper extends DaoOpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Neither oldVersion nor newVersion is passed on. SchemaManager gets only the database
            // and both DAO classes, so every upgrade path is handled by that one call.
            SchemaManager.getInstance().migrate(db, PaperSpaceDao.class,PicaureEntityDao.class);
        }
    }

    /**
     * The registered DAO classes fill daoConfigMap, which each newSession later clones.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(PaperSpaceDao.class);
        registerDaoClass(PicaureEntityDao.class);
    }
    
    /**
     * Session identity scope: within one session, a row with a given key loads to one shared
     * object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
