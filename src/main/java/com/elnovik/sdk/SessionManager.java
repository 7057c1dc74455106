/*
 * Links local Handle rows with server handle ids and hands out one-byte local ids to brushes.
 * create must run before getInstance, and each call to it replaces the instance. refreshSession
 * finds a stored handle's server id, registering the handle through uploadHandle when no server
 * entry matches, then records that id. assignHandleId keeps a nonzero id already on the brush, or
 * picks a random one that is in neither the server nor the local list and writes it to the brush.
 * Each branch, including both API outcomes, finishes by calling the caller's callback once.
 */
package com.elnovik.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class SessionManager {

    private static SessionManager instance;
    private Context context;

    static SessionManager create(Context context){
        instance = new SessionManager(context);
        return instance;
    }

    static SessionManager getInstance(){
        if(instance == null){
            throw new IllegalStateException("No Instance found! Please be sure to call createInstance before");
        }

        return instance;
    }

    private SessionManager(Context context) {
        this.context = context;
    }

    void refreshSession(final long id, final CompletionCallback callback) {
        final HandleRecord handle = Database.getHandleDao().findById(id);
        // Nothing is done when the row is gone, already has a server id, carries the local id "0"
        // that storeHandleId writes when no ids could be loaded, or the device is offline.
        if (handle == null
                || handle.getHandleSessionId() != 0
                || handle.getLocalHandleId().equals(String.valueOf(0))
                || !NetworkUtil.isNetworkConnected(context)) {
            callback.onComplete();
            return;
        }

        final String bearerToken = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        final String userToken = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);

        // Without both tokens the server cannot be asked, so the caller is released at once.
        if (bearerToken.equals("") || userToken.equals("")) {
            callback.onComplete();
            return;
        }

        final String localId = handle.getLocalHandleId();

        ApiClient.getInstance().fetchHandles(bearerToken, userToken, new ApiClient.ApiCallback<List<HandleInfo>>() {
            @Override
            public void onSuccess(List<HandleInfo> handles) {

                // The first server entry whose local id equals this handle's, ignoring case,
                // supplies the server id. It is saved on the Handle row and passed with the row id
                // to updateHandleIdByDaoId.
                for (HandleInfo currentInfo : handles) {
                    if (currentInfo.getLocalHandleId() != null 
                        && currentInfo.getLocalHandleId().equalsIgnoreCase(localId)) {

                        handle.setHandleSessionId(currentInfo.getId());
                        Database.getHandleDao().update(handle);
                        Database.getSessionDao().updateHandleIdByDaoId(handle.getTimestamp(), currentInfo.getId());

                        callback.onComplete();
                        return;
                    }
                }

                // No server entry matched, so the handle is described from the local row and
                // uploaded, and the id the server returns is stored the same way.
                HandleInfo info = new HandleInfo();
                info.setType(handle.getHandleType());
                info.setFirmwareVersion(handle.getFirmwareVersion());
                info.setLocalHandleId(handle.getLocalHandleId());
                info.setProtocolVersion(handle.getProtocolVersion());

                ApiClient.getInstance().uploadHandle(bearerToken, userToken, info, new ApiClient.ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer sessionId) {
                        handle.setHandleSessionId((long) sessionId.intValue());
                        Database.getHandleDao().update(handle);
                        Database.getSessionDao().updateHandleIdByDaoId(handle.getTimestamp(), sessionId.intValue());

                        callback.onComplete();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // A failed upload leaves the server id at 0, so a later refreshSession
                        // tries again.
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onComplete();
            }
        });
    }

    void assignHandleId(final GattConnection brush, final IdCallback callback) {
        // Masking turns the signed byte into 0..255, so byte -2 becomes 254; 0 means the brush has
        // no id yet.
        int currentId = brush.getHandleId().getValue() & 0xff;
        if (currentId != 0) {
            // The row is found by address. A new one is inserted, or an existing one has its local
            // id overwritten with the brush's byte, and either way the callback receives the row
            // id.
            HandleRecord handle = Database.getHandleDao().findByLocalHandleId(brush.getAddress());
            long handleId;
            if (handle == null) {
                handle = new HandleRecord(brush);
                handle.setLocalHandleId(String.valueOf(brush.getHandleId().getValue() & 0xff));
                handleId = Database.getHandleDao().insert(handle);
            } else {
                handleId = handle.getTimestamp();
                handle.setLocalHandleId(String.valueOf(brush.getHandleId().getValue() & 0xff));
                Database.getHandleDao().update(handle);
            }
            callback.onId(handleId);
        } else {
            loadRemoteHandleIds(new ListCallback() {
                @Override
                public void onList(List<String> handleIds) {
                    if (handleIds != null) {
                        // Pick a random id in 1..254 that no known handle uses yet.
                        final Random random = new Random();
                        // nextInt(0xFE) yields 0..253, so adding 1 gives 1..254; 0 and 255 are
                        // never chosen, and the loop draws again until the value is in neither
                        // list.
                        int nextId = random.nextInt(0xFE) + 0x01;
                        while (handleIds.contains(String.valueOf(nextId))) {
                            nextId = random.nextInt(0xFE) + 0x01;
                        }

                        // The new id is queued for writing to the brush before the local row
                        // records it.
                        brush.enqueueWriteCommands(new SettingData((byte) nextId));
                        storeHandleId(brush, nextId, callback);
                    } else {
                        // Without the id lists, no id is written to the brush and the row is
                        // stored with "0".
                        storeHandleId(brush, 0, callback);
                    }
                }
            });
        }
    }

    /**
     * Inserts or updates the row matched by the brush's address with the given local id, and
     * passes the row id to the callback.
     */
    private void storeHandleId(GattConnection brush, int value, IdCallback callback) {
        HandleRecord handle = Database.getHandleDao().findByLocalHandleId(brush.getAddress());
        long handleId;
        if (handle == null) {
            handle = new HandleRecord(brush);
            handle.setLocalHandleId(String.valueOf(value));
            handleId = Database.getHandleDao().insert(handle);
            callback.onId(handleId);
        } else {
            handle.setLocalHandleId(String.valueOf(value));
            Database.getHandleDao().update(handle);
            handleId = handle.getTimestamp();
            callback.onId(handleId);
        }
    }

    /**
     * Delivers null when offline, without tokens or when the fetch fails; otherwise it delivers
     * the server's local ids merged with the local table's.
     */
    void loadRemoteHandleIds(final ListCallback callback) {
        if (!NetworkUtil.isNetworkConnected(context)) {
            callback.onList(null);
            return;
        }

        final String bearerToken = Preferences.getInstance().getString(PreferenceKey.BEARER_TOKEN);
        final String userToken = Preferences.getInstance().getString(PreferenceKey.USER_TOKEN);
        if (bearerToken.equals("") || userToken.equals("")) {
            callback.onList(null);
            return;
        }

        ApiClient.getInstance().fetchHandles(bearerToken, userToken, new ApiClient.ApiCallback<List<HandleInfo>>() {
            @Override
            public void onSuccess(List<HandleInfo> handles) {
                List<String> handleIds = new ArrayList<>();
                for (HandleInfo handle : handles) {
                    handleIds.add(handle.getLocalHandleId());
                }
                addLocalHandleIds(handleIds, callback);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onList(null);
            }
        });
    }

    /**
     * Local ids are appended only when absent, so the result holds every server id plus each new
     * local one.
     */
    private void addLocalHandleIds(List<String> handleIds, ListCallback callback) {
        List<HandleRecord> handles = Database.getHandleDao().getAll();
        for (HandleRecord currentHandle : handles) {
            if (!handleIds.contains(currentHandle.getLocalHandleId())) {
                handleIds.add(currentHandle.getLocalHandleId());
            }
        }
        callback.onList(handleIds);
    }

    interface ListCallback {
        void onList(List<String> handleIds);
    }

    /**
     * Receives the Handle table row id.
     */
    interface IdCallback {
        void onId(long handleSessionId);
    }

    interface CompletionCallback {
        void onComplete();
    }
}
