/*
 * Opens the SDK's SQLite database once and exposes its tables through static getters. initialize
 * must be called exactly once before any getter. A second call, or a getter called before it,
 * throws IllegalArgumentException. All three tables share one writable connection, opened in the
 * private constructor.
 */
package com.elnovik.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class Database {

    private static Database instance;

    /**
     * Not synchronized, so concurrent first calls are not guarded by this check.
     */
    static void initialize(Context context) {
        if (instance != null) {
            throw new IllegalArgumentException("Dao already initialised. Please use particular dao getter instead.");
        }
        instance = new Database(context);
    }

    static HandleTable getHandleDao() {
        if (instance == null) {
            throw new IllegalArgumentException("Dao wasn't initialised yet. Please call Dao.createDao(Context) first");
        }
        return instance.handleDao;
    }

    static SessionDao getSessionDao() {
        if (instance == null) {
            throw new IllegalArgumentException("Dao wasn't initialised yet. Please call Dao.createDao(Context) first");
        }
        return instance.sessionDao;
    }

    private final EventTable eventDao;
    private final HandleTable handleDao;
    private final SessionDao sessionDao;

    private Database(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // Opening the writable database runs DatabaseHelper.onCreate on first creation, which
        // builds all three tables before the table objects are made.
        SQLiteDatabase sdb = helper.getWritableDatabase();
        eventDao = new EventTable(sdb);
        handleDao = new HandleTable(sdb);
        sessionDao = new SessionDao(sdb);
    }

    /**
     * Schema version 1. onCreate creates the three tables, and onUpgrade drops the same three.
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "ORAL_B_SDK_DATABASE", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            HandleTable.createTable(database);
            SessionDao.createTable(database);
            EventTable.createTable(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            HandleTable.dropTable(db);
            SessionDao.dropTable(db);
            EventTable.dropTable(db);
        }
    }
}
