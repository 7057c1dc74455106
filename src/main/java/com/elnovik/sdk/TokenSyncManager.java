/*
 * Uploads locally stored brushing sessions once the network and both stored tokens are available,
 * then deletes the uploaded sessions. It is a singleton: initialize must run once before
 * getInstance. trySync loads every session, converts each to a SessionRecord and passes them to
 * ApiClient. The syncing flag blocks a second upload until the callback returns. On failure the
 * sessions stay in the database, so a later trySync sends them again.
 */
package com.elnovik.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class TokenSyncManager {

    private static TokenSyncManager instance;

    static void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Instance was already initialized. Call getInstance to get it.");
        }
        instance = new TokenSyncManager(context);
    }

    static TokenSyncManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Instance wasn't initialized yet. Call createInstance first.");
        }
        return instance;
    }


    private Context context;
    /**
     * Set just before an upload and cleared in both callbacks, so only one upload is in flight at
     * a time.
     */
    private boolean syncing = false;

    private TokenSyncManager(Context context) {
        this.context = context;
    }

    void trySync() {
        boolean connected = NetworkUtil.isNetworkConnected(context);
        // Every condition is checked before the database is touched. An empty or null token counts
        // as missing.
        if (syncing || !connected || !hasBearerToken() || !hasUserToken()) {
            // won't be able to sync anything.
            return;
        }
        final Preferences preferences = Preferences.getInstance();
        final String bearerToken = preferences.getString(PreferenceKey.BEARER_TOKEN);
        final String userToken = preferences.getString(PreferenceKey.USER_TOKEN);

        final List<Session> allData = Database.getSessionDao().loadAll();
        // An empty table sends no request and leaves syncing false.
        if (allData.size() > 0) {
            uploadSessions(bearerToken, userToken, allData);
        }
    }

    private boolean hasBearerToken() {
        String bearerToken = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        return bearerToken != null && bearerToken.length() > 0;
    }

    private boolean hasUserToken() {
        String userToken = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
        return userToken != null && userToken.length() > 0;
    }

    private void uploadSessions(String bearerToken, String userToken, final List<Session> sessions) {

        syncing = true;
        final List<SessionRecord> records = toSessionRecords(sessions);
        ApiClient.getInstance().uploadSessions(bearerToken, userToken, records, new ApiClient.ApiCallback<List<Long>>() {
            @Override
            public void onSuccess(List<Long> body) {
                syncing = false;
                // Only the sessions passed to this upload are deleted, so rows stored while the
                // request was running stay for the next sync.
                markUploaded(sessions);
            }

            @Override
            public void onFailure(int code, String message) {
                // Clearing the flag without deleting anything leaves every session stored, so the
                // next trySync retries the whole set.
                syncing = false;
            }
        });
    }

    private void markUploaded(List<Session> sessions) {
        for (Session data : sessions) {
            Database.getSessionDao().delete(data);
        }
    }

    private List<SessionRecord> toSessionRecords(List<Session> sessions) {

        List<SessionRecord> records = new ArrayList<>(sessions.size());
        for (Session session : sessions) {
            SessionRecord record = new SessionRecord();
            record.setHandleId(session.getHandleId());
            record.setHandleSessionId(session.getHandleSessionId());
            record.setTimeStart(session.getTimeStart());
            record.setTimeEnd(session.getTimeEnd());
            // Integer division drops the remainder. For example, 2999 becomes 2. The cast then
            // narrows the result to int.
            record.setPressureTime((int) (session.getPressureTime() / 1000));
            record.setBrushingDuration((int) (session.getBrushingDuration() / 1000));
            record.setPressureCount(session.getPressureCount());
            record.setPreferredBrushMode(session.getPreferredBrushMode());
            records.add(record);
        }
        return records;
    }

}
