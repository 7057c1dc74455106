/*
 * Maps Session objects to and from rows of the Session SQLite table. createTable and dropTable
 * manage the schema. fromCursor and toContentValues convert in each direction by column name.
 * loadAll reads every row and returns the sessions linked to a handle. Rows without a Handle_Id
 * are filled in from matching handle records and written back before they are returned. The
 * database field and the getLong, getInt and update helpers come from DatabaseTable.
 */
package com.elnovik.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class SessionDao extends DatabaseTable {

    SessionDao(SQLiteDatabase database) {
        super(database);
    }

    static void createTable(SQLiteDatabase db) {
        // Handle_Dao_Id holds the session's daoId. loadAll matches it against handle record
        // timestamps, and updateHandleIdByDaoId uses it as its key.
        db.execSQL("CREATE TABLE IF NOT EXISTS Session(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Handle_Id INTEGER, " +
                "Handle_Session_Id TEXT, " +
                "Handle_Dao_Id INTEGER, " +
                "Time_Start INTEGER, " +
                "Time_End INTEGER, " +
                "Pressure_Time INTEGER, " +
                "Brushing_Duration INTEGER, " +
                "Pressure_Count INTEGER, " +
                "Preferred_Brush_Mode INTEGER" +
                ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Session");
    }

    @Override
    String getTableName() {
        return "Session";
    }

    Session fromCursor(Cursor cursor) {
        Session ret = new Session();
        // Each column is fetched by name, so the order of columns in the table doesn't matter
        // here.
        ret.setId(getLong(cursor, "_id"));
        ret.setHandleId(getLong(cursor, "Handle_Id"));
        ret.setHandleSessionId(getLong(cursor, "Handle_Session_Id"));
        ret.setDaoId(getLong(cursor, "Handle_Dao_Id"));
        ret.setTimeStart(getLong(cursor, "Time_Start"));
        ret.setTimeEnd(getLong(cursor, "Time_End"));
        ret.setPressureTime(getInt(cursor, "Pressure_Time"));
        ret.setBrushingDuration(getInt(cursor, "Brushing_Duration"));
        ret.setPressureCount(getInt(cursor, "Pressure_Count"));
        ret.setPreferredBrushMode(getInt(cursor, "Preferred_Brush_Mode"));

        return ret;
    }

    ContentValues toContentValues(Session session) {
        ContentValues values = new ContentValues();
        // _id is left out, so an insert receives a fresh autoincrement id.
        values.put("Handle_Id", session.getHandleId());
        values.put("Handle_Session_Id", session.getHandleSessionId());
        values.put("Handle_Dao_Id", session.getDaoId());
        values.put("Time_Start", session.getTimeStart());
        values.put("Time_End", session.getTimeEnd());
        values.put("Pressure_Time", session.getPressureTime());
        values.put("Brushing_Duration", session.getBrushingDuration());
        values.put("Pressure_Count", session.getPressureCount());
        values.put("Preferred_Brush_Mode", session.getPreferredBrushMode());

        return values;
    }

    public List<Session> loadAll() {
        List<Session> sessions = new ArrayList<>();

        List<HandleRecord> records = Database.getHandleDao().getAll();

        // A distinct query with no selection returns every row of the table.
        Cursor cursor = database.query(true, "Session", null, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                Session session = fromCursor(cursor);

                // Rows that already have a positive Handle_Id are kept as read.
                if (session.getHandleId() > 0) {
                    sessions.add(session);
                } else {
                    // Otherwise, a handle record whose timestamp equals the row's daoId and whose
                    // handle session id is positive supplies Handle_Id. The row is then saved
                    // through the shared session DAO and returned. A row with no such record is
                    // not returned.
                    for (HandleRecord record : records) {
                        if (record.getTimestamp() == session.getDaoId() && record.getHandleSessionId() > 0) {
                            session.setHandleId(record.getHandleSessionId());
                            Database.getSessionDao().update(session);
                            sessions.add(session);
                        }
                    }
                }
            } while(cursor.moveToNext());
        }
        cursor.close();

        return sessions;
    }

    /**
     * Sets Handle_Id on every row whose Handle_Dao_Id equals daoId. Returns the number of rows
     * changed, as SQLiteDatabase.update reports it.
     */
    long updateHandleIdByDaoId(long daoId, long handleId) {
        ContentValues newHandleIdValue = new ContentValues(1);
        newHandleIdValue.put("Handle_Id", handleId);

        return database.update("Session", newHandleIdValue, "Handle_Dao_Id=?", new String[] {String.valueOf(daoId)});
    }

    @Override
    ContentValues toContentValues(Timestamped item) {
        // Bridge for DatabaseTable's generic form; an item that isn't a Session makes the cast
        // throw ClassCastException.
        return toContentValues((Session) item);
    }

}
