/*
 * Base for SQLite tables whose rows map to Timestamped entities. Subclasses supply the table name
 * and the mapping from entity to ContentValues, and insert, update and delete use both. Update and
 * delete match the row whose _id equals the entity's getTimestamp().
 */
package com.elnovik.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

abstract class DatabaseTable<T extends Timestamped> {
    SQLiteDatabase database;

    DatabaseTable(SQLiteDatabase database) {
        this.database = database;
    }

    abstract String getTableName();

    abstract ContentValues toContentValues(T entity);

    long insert(T entity) {
        ContentValues values = toContentValues(entity);
        // Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
        return database.insert(getTableName(), null, values);
    }

    int update(T entity) {
        ContentValues values = toContentValues(entity);
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(entity.getTimestamp())};
        // Returns how many rows changed, which is 0 when no row has that _id.
        return database.update(getTableName(), values, where, whereArgs);
    }


    int delete(T entity) {
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(entity.getTimestamp())};
        return database.delete(getTableName(), where, whereArgs);
    }


    int getInt(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    long getLong(Cursor cursor, String key) {
        return cursor.getLong(cursor.getColumnIndex(key));
    }

    String getString(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

}
