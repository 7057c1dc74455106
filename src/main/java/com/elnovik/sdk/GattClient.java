package com.elnovik.sdk;

/**
 * Receives scan, connection and data events. Step and result values are plain int codes
 * interpreted by the implementer.
 */
interface GattClient {
    void onDataReceived(GattData model);

    void onBrushFound(ConnectedBrush brush);

    void onBrushLost(String address);

    void onConnectionStep(int step);

    void onConnectionResult(int result);

    void onBluetoothError();

    void onBluetoothFailure();
}
