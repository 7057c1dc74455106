package com.elnovik.sdk;

import java.util.List;

/**
 * This listener is called when the loading of the user sessions is ended or failure occurred
 */
public interface OBTCloudListener {
    /**
     * Is called when the sessions are loaded
     * @param sessions the list of available user sessions
     */
    void onSessionsLoaded(List<OBTSession> sessions);

    /**
     * Is called when loading of the user sessions failed
     * @param errorCode the returned error code
     */
    void onFailure(int errorCode);
}
