package com.elnovik.sdk;

import java.util.List;

/**
 * This listener is called on changes of the brush status.
 *
 */
public interface OBTBrushListener {

    /**
     * Is fired while scanning for nearby ble devices, when brushes are found or updated
     *
     * @param brushes the list of available brushes
     */
    void onNearbyBrushesFoundOrUpdated(List<OBTBrush> brushes);

    /**
     * Bluetooth error occurred
     */
    void onBluetoothError();

    /**
     * Is fired when the brush is disconnected
     */
    void onBrushDisconnected();

    /**
     * Is fired when the sdk is trying to connect to the brush
     */
    void onBrushConnecting();

    /**
     * Is fired when the brush is connected
     */
    void onBrushConnected();

    /**
     * Is fired when the brush brushing time changed
     *
     * @param time the new brushing time
     */
    void onBrushingTimeChanged(long time);

    /**
     * Is fired when the brushing mode is changed
     *
     * @param brushMode the new brush program (see {@link com.elnovik.sdk.OBTBrush.Mode})
     */
    void onBrushingModeChanged(int brushMode);

    /**
     * Is fired when the brush state is changed
     *
     * @param brushState the new brush state (see {@link com.elnovik.sdk.OBTBrush.State})
     */
    void onBrushStateChanged(int brushState);

    /**
     * Is fired when the RSSI value is changed
     *
     * @param rssi the new RSSI value
     */
    void onRSSIChanged(int rssi);

    /**
     * Is fired when the battery level of the brush is changed
     *
     * @param batteryLevel the new battery level
     */
    void onBatteryLevelChanged(float batteryLevel);

    /**
     * Is fired when the brush position is changed
     *
     * @param brushSector the new brush location (see {@link com.elnovik.sdk.OBTBrush.Sector})
     */
    void onSectorChanged(int brushSector);

    /**
     * Is fired when the pressure sensor value is changed
     *
     * @param highPressure true if pressure is high
     */
    void onHighPressureChanged(boolean highPressure);


}
