/*
 * Records every OBTBrushListener call as one string in arrival order, so tests can compare exact
 * sequences or look for single entries; the latest nearby list is also kept so its brushes can be
 * inspected.
 */
package com.elnovik.sdk;

import java.util.ArrayList;
import java.util.List;

/** An app's OBTBrushListener that writes down what it hears, one "name value" string each. */
class BrushEvents implements OBTBrushListener {
    final List<String> events = new ArrayList<>();
    /**
     * Replaced, not merged, on each nearby report.
     */
    List<OBTBrush> nearby = new ArrayList<>();

    boolean has(String event) {
        // Matches whole strings only, so a check for a time must include its value, as in "time
        // 30000".
        return events.contains(event);
    }

    int count(String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    @Override public void onNearbyBrushesFoundOrUpdated(List<OBTBrush> brushes) {
        nearby = brushes;
        events.add("nearby " + brushes.size());
    }
    @Override public void onBluetoothError() { events.add("bluetoothError"); }
    @Override public void onBrushDisconnected() { events.add("disconnected"); }
    @Override public void onBrushConnecting() { events.add("connecting"); }
    @Override public void onBrushConnected() { events.add("connected"); }
    @Override public void onBrushingTimeChanged(long time) { events.add("time " + time); }
    @Override public void onBrushingModeChanged(int brushMode) { events.add("mode " + brushMode); }
    @Override public void onBrushStateChanged(int brushState) { events.add("state " + brushState); }
    @Override public void onRSSIChanged(int rssi) { events.add("rssi " + rssi); }
    /**
     * The float is cut to an int, so 80.0 is written as "battery 80" and 55.9 would be written as
     * "battery 55".
     */
    @Override public void onBatteryLevelChanged(float batteryLevel) { events.add("battery " + (int) batteryLevel); }
    @Override public void onSectorChanged(int brushSector) { events.add("sector " + brushSector); }
    @Override public void onHighPressureChanged(boolean highPressure) { events.add("pressure " + highPressure); }
}
