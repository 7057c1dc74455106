/*
 * Runs the SDK's HTTP calls away from the caller's thread and hands each result back through a
 * Handler. Every public call wraps its arguments in a request object and passes it to execute.
 * execute runs the request on one background thread, so requests run one at a time in the order
 * they were submitted. It then posts onSuccess for status 200, and onFailure for any other status
 * or an IOException. The single shared instance also holds an optional authorization listener,
 * which other code notifies.
 */
package com.elnovik.sdk;

import android.os.Handler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ApiClient {

    /**
     * The instance is built during class initialization, so the Handler below binds to the Looper
     * of the first thread that touches this class. That thread must have a Looper, or Handler
     * construction throws.
     */
    private static ApiClient INSTANCE = new ApiClient();
    /**
     * A single worker thread runs every request, so a slow call delays all the calls queued behind
     * it.
     */
    Executor executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler();
    /**
     * Holds at most one listener, and setListener replaces any earlier one.
     */
    private OBTUserAuthorizationListener listener;

    private ApiClient() {

    }

    void setListener(OBTUserAuthorizationListener listener) {
        this.listener = listener;
    }

    void clearListener() {
        this.listener = null;
    }

    /**
     * Both notify methods do nothing while no listener is set, so events after clearListener are
     * dropped.
     */
    void notifyAuthorizationSuccess() {
        if (listener != null) {
            listener.onUserAuthorizationSuccess();
        }
    }

    void notifyAuthorizationFailed(int reason) {
        if (listener != null) {
            listener.onUserAuthorizationFailed(reason);
        }
    }

    static ApiClient getInstance() {
        return INSTANCE;
    }

    void login(String clientId, String encodedToken, ApiCallback<DeviceRecord> callback) {
        execute(new BearerTokenRequest(clientId, encodedToken), handler, callback);
    }

    void fetchAuthorizationUrl(String bearerToken, ApiCallback<String> callback) {
        execute(new AuthorizeRequest(bearerToken), handler, callback);
    }

    void fetchSessions(String bearerToken, String userToken, long startTime, Long endTime, ApiCallback<List<SessionRecord>> callback) {
        execute(new SessionListRequest(bearerToken, userToken, startTime, endTime), handler, callback);
    }

    void uploadSessions(String bearerToken, String userToken, List<SessionRecord> sessions, ApiCallback<List<Long>> callback) {
        execute(new SessionsRequest(bearerToken, userToken, sessions), handler, callback);
    }

    void fetchHandles(String bearerToken, String userToken, ApiCallback<List<HandleInfo>> callback) {
        execute(new HandleListRequest(bearerToken, userToken), handler, callback);
    }

    void uploadHandle(String bearerToken, String userToken, HandleInfo handle, ApiCallback<Integer> callback) {
        execute(new HandleRequest(bearerToken, userToken, handle), handler, callback);
    }

    /**
     * Only a code of exactly 200 counts as success. For example, 201 or 404 reaches onFailure with
     * that code and the response message.
     */
    private <T> void execute(final HttpRequest<T> request, final Handler handler, final ApiCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks the worker thread. Each callback this method makes is
                    // posted to the handler's thread rather than run here.
                    final HttpResponse<T> response = request.execute();
                    if (response.getCode() == 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(response.getBody());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(response.getCode(), response.getMessage());
                            }
                        });
                    }
                } catch (IOException e) {
                    // An IOException is reported as error code -1, with e.toString() as the
                    // message.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(-1, e.toString());
                        }
                    });
                }
            }
        });
    }

    interface ApiCallback<T> {
        void onSuccess(T body);

        void onFailure(int errorCode, String message);
    }

}
