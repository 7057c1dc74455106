/*
 * POST to /sessions that serialises a list of session records into a JSON array. SessionIdsParser
 * turns the reply into a list of Long ids. Each record's start and end times are epoch
 * milliseconds, formatted as local timestamps with an offset. Every entry is sent with hidden set
 * to false.
 */
package com.elnovik.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionsRequest extends PostRequest<List<Long>> {

    private String bearerToken;
    private String userToken;
    private List<SessionRecord> sessions;

    SessionsRequest(String bearerToken, String userToken, List<SessionRecord> sessions) {
        super("/sessions", new SessionIdsParser());
        this.bearerToken = bearerToken;
        this.userToken = userToken;
        this.sessions = sessions;
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String buildBody() {
        JSONArray sessionsArray = new JSONArray();
        // Created per call because SimpleDateFormat is not thread-safe. Z writes the default
        // zone's offset without a colon, such as +0100; digits and calendar are the US ones.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        try {
            // An empty list yields the body [].
            for (SessionRecord session : sessions) {
                JSONObject jo = new JSONObject();
                jo.put("handleId", session.getHandleId());
                jo.put("handleSessionId", session.getHandleSessionId());
                // Date takes epoch milliseconds; the pattern keeps three millisecond digits after
                // the seconds.
                jo.put("timeStart", sdf.format(new Date(session.getTimeStart())));
                jo.put("timeEnd", sdf.format(new Date(session.getTimeEnd())));
                jo.put("brushingDuration", session.getBrushingDuration());
                jo.put("pressureTime", session.getPressureTime());
                jo.put("pressureCount", session.getPressureCount());
                jo.put("preferredBrushMode", session.getPreferredBrushMode());
                // Sent as false for every record, whatever the record holds.
                jo.put("hidden", false);
                sessionsArray.put(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionsArray.toString();
    }

}
