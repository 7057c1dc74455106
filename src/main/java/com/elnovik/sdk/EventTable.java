/*
 * Maps EventRecord onto the Event table. The static helpers create and drop the schema, and an
 * instance names the table and converts records to column values for the inherited DatabaseTable.
 */
package com.elnovik.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

class EventTable extends DatabaseTable {

    static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS Event(_id INTEGER PRIMARY KEY AUTOINCREMENT, Session_Id INTEGER, Key TEXT, Value TEXT, Category TEXT, Label TEXT, Event_Time INTEGER);");
    }

    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Event");
    }

    EventTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String getTableName() {
        return "Event";
    }

    ContentValues toContentValues(EventRecord event) {
        // _id is left out, so SQLite's AUTOINCREMENT assigns it.
        final ContentValues result = new ContentValues();
        result.put("Session_Id", event.getSessionId());
        result.put("Key", event.getKey());
        result.put("Value", event.getValue());
        result.put("Category", event.getCategory());
        result.put("Label", event.getLabel());
        result.put("Event_Time", event.getEventTime());
        return result;
    }

    @Override
    ContentValues toContentValues(Timestamped record) {
        // Any record that is not an EventRecord fails here with a ClassCastException.
        return toContentValues((EventRecord) record);
    }
}
