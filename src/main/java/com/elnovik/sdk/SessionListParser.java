/*
 * Parses a JSON object whose "sessions" array lists session objects into SessionRecord values.
 * Top-level keys other than "sessions" are skipped, and each session object is read field by field
 * into a fresh SessionRecord. The two time fields arrive as text and are converted to epoch
 * milliseconds, while createDate is kept as its raw string.
 */
package com.elnovik.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class SessionListParser implements ResponseParser {
    public List<SessionRecord> parseSessions(InputStream responseStream) throws IOException {
        final JsonReader reader = new JsonReader(new InputStreamReader(responseStream));
        // When the response has no "sessions" key, this immutable empty list is returned, so
        // callers cannot add to it.
        List<SessionRecord> sessions = Collections.emptyList();

        reader.beginObject();

        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("sessions".equals(name)) {
                // If the key appeared twice, the later array would replace the earlier one.
                sessions = readSessions(reader);
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        // Closing the reader also closes the response stream.
        reader.close();

        return sessions;

    }

    private List<SessionRecord> readSessions(JsonReader reader) throws IOException {
        final List<SessionRecord> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Sessions keep the order of the array; an empty array gives an empty, mutable list.
            list.add(readSession(reader));
        }
        reader.endArray();
        return list;
    }

    private SessionRecord readSession(JsonReader reader) throws IOException {
        final SessionRecord session = new SessionRecord();
        // SimpleDateFormat is not thread-safe, so each session gets its own instance. The pattern
        // must match the one SessionListRequest sends, read in the Gregorian calendar.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case "id":
                    session.setId(reader.nextLong());
                    break;
                case "handleSessionId":
                    session.setHandleSessionId(reader.nextLong());
                    break;
                case "pressureCount":
                    session.setPressureCount(reader.nextInt());
                    break;
                case "pressureTime":
                    session.setPressureTime(reader.nextInt());
                    break;
                case "brushingDuration":
                    session.setBrushingDuration(reader.nextInt());
                    break;
                case "preferredBrushMode":
                    session.setPreferredBrushMode(reader.nextInt());
                    break;
                case "timeStart":
                    final String dateStartString = reader.nextString();
                    try {
                        // The parsed Date gives epoch milliseconds. Text the pattern cannot parse
                        // is logged and stored as 0 rather than failing the whole response.
                        Date dateStart = dateFormat.parse(dateStartString);
                        session.setTimeStart(dateStart.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        session.setTimeStart(0L);
                    }
                    break;
                case "timeEnd":
                    final String dateEndString = reader.nextString();
                    try {
                        Date dateEnd = dateFormat.parse(dateEndString);
                        session.setTimeEnd(dateEnd.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        session.setTimeEnd(0L);
                    }
                    break;
                case "createDate":
                    session.setCreateDate(reader.nextString());
                    break;
                case "handleId":
                    session.setHandleId(reader.nextLong());
                    break;
                default:
                    // Unlisted fields, including nested objects or arrays, are skipped whole, so
                    // the reader stays aligned on the next name.
                    reader.skipValue();
            }

        }
        reader.endObject();

        return session;
    }

    @Override
    public Object parse(InputStream responseStream) throws IOException {
        return parseSessions(responseStream);
    }
}
