/*
 * A connection-lifecycle state that also receives every GattEventListener event and reports a
 * numeric step.
 */
package com.elnovik.sdk;

interface GattSession extends GattEventListener {
    void start();

    GattConnection getBrush();

    int getStep();

    void setCallback(GattClient brushEventListener);

    boolean connect(GattConnection brush);
}
