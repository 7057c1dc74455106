/*
 * Services a session state needs from its owner: swapping the active session, scheduling and
 * cancelling delayed runnables, and reporting connection status.
 */
package com.elnovik.sdk;

interface ConnectionController {

    void attachSession(GattSession session);

    void postDelayed(Runnable runnable, long delayed);

    void cancel(Runnable runnable);

    boolean isConnected();
}
