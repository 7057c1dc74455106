package com.elnovik.sdk;

/**
 * One state of the connection flow, installed through ConnectionController.attachSession.
 */
interface GattSession extends GattEventListener {
    void start();

    GattConnection getState();

    int getTimeout();

    void setCallback(GattClient brushEventListener);

    boolean handleResult(GattConnection brush);
}
