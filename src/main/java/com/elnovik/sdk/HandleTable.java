/*
 * Persists HandleRecord in the Handle table and reads it back. toRecord and toContentValues mirror
 * one column mapping, so a change to one must be made in the other. There are three lookups: by
 * _id with a bound selection, by address through a full scan, and all rows. Each closes its cursor
 * before returning.
 */
package com.elnovik.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class HandleTable extends DatabaseTable {

    static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS Handle (_id INTEGER PRIMARY KEY AUTOINCREMENT, Firmware_Version INTEGER, Handle_Type TEXT, Protocol_Version INTEGER, Handle_Id INTEGER, Mac_Address TEXT COLLATE NOCASE, Local_Handle_Id TEXT COLLATE NOCASE, Preferred INTEGER);");
    }

    static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS Handle");
    }

    HandleTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String getTableName() {
        return "Handle";
    }

    HandleRecord toRecord(Cursor cursor) {
        final HandleRecord handleRecord = new HandleRecord();
        // _id becomes the record's handleId and Handle_Id becomes its handleSessionId; the names
        // cross, so keep the pairs as written.
        handleRecord.setHandleId(getLong(cursor, "_id"));
        handleRecord.setFirmwareVersion(getInt(cursor, "Firmware_Version"));
        handleRecord.setHandleType(getInt(cursor, "Handle_Type"));
        handleRecord.setProtocolVersion(getInt(cursor, "Protocol_Version"));
        handleRecord.setLocalHandleId(getString(cursor, "Local_Handle_Id"));
        handleRecord.setHandleSessionId(getLong(cursor, "Handle_Id"));
        // Only a stored 1 counts as preferred; 0 or any other number reads as false.
        boolean preferred = getInt(cursor, "Preferred") == 1;
        handleRecord.setPreferred(preferred);
        handleRecord.setMacAddress(getString(cursor, "Mac_Address"));
        return handleRecord;
    }

    @Override
    ContentValues toContentValues(Timestamped record) {
        return toContentValues((HandleRecord) record);
    }

    ContentValues toContentValues(HandleRecord handleRecord) {
        // _id is not put, so SQLite assigns it on insert.
        final ContentValues result = new ContentValues();
        result.put("Firmware_Version", handleRecord.getFirmwareVersion());
        result.put("Handle_Type", handleRecord.getHandleType());
        result.put("Protocol_Version", handleRecord.getProtocolVersion());
        result.put("Handle_Id", handleRecord.getHandleSessionId());
        result.put("Local_Handle_Id", handleRecord.getLocalHandleId());
        result.put("Preferred", handleRecord.isPreferred() ? 1 : 0);
        result.put("Mac_Address", handleRecord.getMacAddress());
        return result;
    }

    /**
     * The match is on Mac_Address, not Local_Handle_Id, and ignores case, so "AA:BB" finds a row
     * stored as "aa:bb". A null address returns null without querying. Otherwise rows are scanned
     * in query order and the first match wins, or null comes back when none matches.
     */
    HandleRecord findByLocalHandleId(String address) {
        if (address == null) {
            return null;
        }
        final Cursor cursor = database.query("Handle", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                HandleRecord handle = toRecord(cursor);
                if (handle.getMacAddress().equalsIgnoreCase(address)) {
                    // The cursor is closed before the early return as well as after the loop.
                    cursor.close();
                    return handle;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return null;
    }

    HandleRecord findById(long handleRecordId) {
        HandleRecord handleRecord = null;
        final String selection = "_id=?";
        final String[] selectionArgs = {String.valueOf(handleRecordId)};
        // The id is bound as a selection argument; only the first row is used, and a missing id
        // gives null.
        final Cursor cursor = database.query("Handle", null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            handleRecord = toRecord(cursor);
        }

        cursor.close();
        return handleRecord;
    }

    List<HandleRecord> getAll() {
        List<HandleRecord> handleRecordList = new ArrayList<>();

        final Cursor cursor = database.query("Handle", null, null, null, null, null, null);

        // An empty table gives an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                HandleRecord handle = toRecord(cursor);
                handleRecordList.add(handle);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return handleRecordList;
    }
}
