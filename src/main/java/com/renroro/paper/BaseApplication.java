/*
 * Opens the database and one DaoSession on it lazily, the first time each is asked for.
 * getDaoSession goes through getDatabase, and both are synchronized, so concurrent first calls
 * still create just one of each.
 */
package com.renroro.paper;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ixtafen.greendao.DaoMaster;
import com.ixtafen.greendao.DaoSession;

/**
 * The app's Application: holds the greenDAO database, opened (created or upgraded) on first use.
 */
public class BaseApplication extends Application {
    public static final String DB_NAME = "paper-db";

    private SQLiteDatabase database;
    private DaoSession daoSession;

    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            // The helper creates the file named DB_NAME on first open; the null argument selects
            // the default cursor factory.
            database = new DaoMaster.DevOpenHelper(this, DB_NAME, null).getWritableDatabase();
        }
        return database;
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            daoSession = new DaoMaster(getDatabase()).newSession();
        }
        return daoSession;
    }
}
