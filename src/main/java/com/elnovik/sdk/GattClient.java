/*
 * Callback interface that receives decoded data, brush discovery and loss, connection step and
 * result, and Bluetooth error events.
 */
package com.elnovik.sdk;

interface GattClient {
    void onDataReceived(CodeProvider model);

    void onBrushFound(GattConnection brush);

    void onBrushLost(String address);

    void onConnectionStep(int step);

    void onConnectionResult(int result);

    void onBluetoothError();

    void onBluetoothFailure();
}
