package com.elnovik.sdk;

import static com.elnovik.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 9 through OBTSDK, with the brush played by BrushStandIn. */
@RunWith(RobolectricTestRunner.class)
public class BrushJobsTest {

    static final String MAC = "00:11:22:33:44:55";

    BrushEvents events = new BrushEvents();
    Application app;

    @Before
    public void start() throws Exception {
        app = SdkTestSupport.startWithBluetooth(events);
    }

    /** Scans, then connects as the pairing screen does for a brush the SDK does not know yet. */
    static BrushStandIn connected(BrushStandIn brush) {
        OBTSDK.startScanning();
        brush.advertise();
        idle(50);
        // Connecting by address with this flag skips the pairing screen that connectToothbrush
        // opens for an unknown brush.
        BrushManager.getInstance().connectByAddress(brush.address, true);
        // Three seconds of looper time, which in these tests lets the connection and the reads
        // that follow it finish.
        idle(3000);
        return brush;
    }

    static List<Session> storedSessions() {
        // Reads the Session table directly in _id order, so index 0 is the first row stored.
        Cursor cursor = Database.getSessionDao().database.query("Session", null, null, null, null, null, "_id");
        List<Session> sessions = new ArrayList<>();
        while (cursor.moveToNext()) {
            sessions.add(Database.getSessionDao().fromCursor(cursor));
        }
        cursor.close();
        return sessions;
    }

    private void adapterBroadcast(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(10);
    }

    @Test
    public void adapterCallsAndBroadcastsMoveTheStates() {
        assertTrue(OBTSDK.isBluetoothLowEnergySupported());
        assertTrue(OBTSDK.isBluetoothAvailableAndEnabled());
        OBTSDK.requestBluetoothActivation();
        // The adapter is already on, so no enable request is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        OBTSDK.startScanning();

        OBTSDK.disableBluetooth();
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_OFF);
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        assertFalse(OBTSDK.isBluetoothEnabled());
        // Once the adapter is off, the SDK's strategy is a BondingState.
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof BondingState);
        OBTSDK.requestBluetoothActivation();
        // With the adapter off, the same call now starts the system's enable request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

        OBTSDK.enableBluetooth();
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_ON);
        adapterBroadcast(BluetoothAdapter.STATE_ON);
        assertTrue(OBTSDK.isBluetoothAvailableAndEnabled());
        // After the adapter comes back on and 3 s pass, the scan started earlier runs again. There
        // is exactly one scan callback, so the restart did not add a second one.
        idle(3000);
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectionState);
        assertTrue(OBTSDK.isScanning());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void scanStartedAfterTheAdapterCameOnReportsTheBrush() throws Exception {
        // The adapter is off before the SDK is initialized again, so the scan below is the first
        // one started after the adapter came on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SdkTestSupport.initializeSdk();
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "test-bearer");
        OBTSDK.setOBTBrushListener(events);
        OBTSDK.requestBluetoothActivation();
        OBTSDK.enableBluetooth();
        adapterBroadcast(BluetoothAdapter.STATE_TURNING_ON);
        adapterBroadcast(BluetoothAdapter.STATE_ON);
        assertTrue(OBTSDK.isBluetoothEnabled());

        OBTSDK.startScanning();
        new BrushStandIn(MAC, 2, 0x41, 8).advertise();
        idle(50);
        assertTrue(events.has("nearby 1"));
        assertEquals(MAC, OBTSDK.getNearbyToothbrushes().get(0).getMacAddress());
    }

    @Test
    public void scanReportsEachBrushOnceWithItsValuesAndDropsSilentOnes() {
        // With an empty bearer token startScanning must throw IllegalStateException, and the catch
        // restores the token. fail throws an AssertionError, which this catch does not take.
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "");
        try {
            OBTSDK.startScanning();
            fail("scan started without authorization");
        } catch (IllegalStateException expected) {
            Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "test-bearer");
        }
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 8);
        brush.setState(3);
        brush.setMode(4);
        brush.setBrushingTime(75);
        brush.setSector(3);
        brush.setHighPressure(true);
        brush.rssi = -47;
        BrushStandIn other = new BrushStandIn("00:11:22:33:44:66", 1, 0x02, 5);

        OBTSDK.startScanning();
        assertTrue(OBTSDK.isScanning());
        // The first brush advertises twice, yet the listener hears one report per new brush:
        // "nearby 1", then "nearby 2".
        brush.advertise();
        brush.advertise();
        other.advertise();
        idle(600);
        assertEquals(Arrays.asList("nearby 1", "nearby 2"), events.events);
        OBTBrush found = events.nearby.get(0).getMacAddress().equals(MAC) ? events.nearby.get(0) : events.nearby.get(1);
        assertEquals("BRIGHTBRUSH SmartSeries (4 Modes)", found.getName());
        assertEquals(OBTBrush.Type.D21_4_MODE, found.getHandleType());
        // The available modes follow the handle type, in the order 1, 2, 4, 3.
        assertArrayEquals(new int[] {1, 2, 4, 3}, found.getAvailableModes());
        assertEquals(2, found.getProtocolVersion());
        assertEquals(8, found.getFirmwareVersion());
        assertEquals("0", found.getLocalHandleId());
        assertEquals(-47, found.getRSSI());
        assertEquals(OBTBrush.State.BRUSHING, found.getCurrentBrushState());
        assertEquals(OBTBrush.Mode.WHITENING, found.getCurrentBrushMode());
        // 75 s on the brush is reported as 75000 ms.
        assertEquals(75000, found.getBrushingTime());
        assertEquals(OBTBrush.Sector.SECTOR3, found.getCurrentSector());
        assertTrue(found.isHighPressure());
        assertFalse(found.isConnected());

        // Only the second brush advertises in these 600 ms; the silent first one is dropped and
        // the list shrinks to one.
        other.advertise();
        idle(600);
        assertEquals("nearby 1", events.events.get(events.events.size() - 1));
        assertEquals("00:11:22:33:44:66", OBTSDK.getNearbyToothbrushes().get(0).getMacAddress());
        OBTSDK.stopScanning();
        assertFalse(OBTSDK.isScanning());
    }

    @Test
    public void connectStoresTheHandleAndAKnownBrushConnectsWithoutTheScreen() {
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 8);
        OBTSDK.startScanning();
        brush.advertise();
        idle(50);
        OBTBrush scanned = OBTSDK.getNearbyToothbrushes().get(0);
        // Not known yet, so connectToothbrush opens the pairing screen instead of connecting.
        assertFalse(OBTSDK.isBrushKnown(scanned));
        OBTSDK.connectToothbrush(scanned, false);
        Intent screen = shadowOf(app).getNextStartedActivity();
        // The screen gets type code 41 and the brush's address as payload.
        assertEquals(41, screen.getIntExtra("com.elnovik.sdk.extra_obt_type", 0));
        assertEquals(MAC, screen.getStringExtra("com.elnovik.sdk.extra_obt_payload"));

        // The call the pairing screen makes to connect.
        BrushManager.getInstance().connectByAddress(MAC, true);
        idle(3000);
        assertTrue(brush.isConnected());
        int connecting = events.events.indexOf("connecting");
        // Between "connecting" and "connected" the listener gets mode, state, battery and sector,
        // in that order. The sector is -1 because the brush has none set.
        assertEquals(Arrays.asList("connecting", "mode 1", "state 2", "battery 80", "sector -1", "connected"),
                events.events.subList(connecting, connecting + 6));
        assertTrue(OBTSDK.isConnected());
        assertTrue(Bootstrap.getInstance().isConnected());
        // The connected brush equals the one the scan reported.
        assertEquals(scanned, OBTSDK.getConnectedToothbrush());
        assertEquals(80, (int) OBTSDK.getConnectedToothbrush().getBatteryLevel());
        assertTrue(OBTSDK.getConnectedToothbrush().isConnected());
        assertTrue(OBTSDK.isBrushKnown(scanned));
        HandleRecord handle = Database.getHandleDao().findByLocalHandleId(MAC);
        // The record is found by address, and its local handle id is the brush's 0.
        assertEquals("0", handle.getLocalHandleId());
        assertEquals(OBTBrush.Type.D21_4_MODE, handle.getHandleType());
        assertEquals(2, handle.getProtocolVersion());

        OBTSDK.disconnectToothbrush();
        idle(1000);
        events.events.clear();
        brush.advertise();
        OBTSDK.connectToothbrush(scanned, false);
        idle(3000);
        // Known now, so no screen opens and connectToothbrush connects directly.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(brush.isConnected());
        assertTrue(events.events.indexOf("connected") > events.events.indexOf("connecting"));
        // Reconnecting adds no second handle record.
        assertEquals(1, Database.getHandleDao().getAll().size());
    }

    @Test
    public void liveDataReachesTheListenerAndBrushingIsFollowedByAdverts() {
        BrushStandIn brush = connected(new BrushStandIn(MAC, 2, 0x41, 8));
        events.events.clear();
        brush.setBattery(55);
        brush.setMode(3);
        // Of the five changes, only battery, mode and sector reach the listener while the brush is
        // not brushing. LAST_SECTOR arrives as 0.
        brush.setSector(BrushStandIn.LAST_SECTOR);
        brush.setBrushingTime(20);
        brush.setHighPressure(true);
        idle(100);
        // Brushing time and pressure count only while brushing.
        assertEquals(Arrays.asList("battery 55", "mode 3", "sector 0"), events.events);

        // State 3 is BRUSHING. The brush then drops the link, yet the SDK still reports itself
        // connected and carries on from adverts.
        brush.setState(3);
        idle(100);
        assertEquals("state 3", events.events.get(3));
        assertFalse(brush.isConnected());
        assertTrue(OBTSDK.isConnected());
        brush.setBrushingTime(30);
        brush.setSector(2);
        // Two adverts 500 ms apart carry the new time, pressure and sector while the link stays
        // down.
        for (int i = 0; i < 2; i++) {
            brush.advertise();
            idle(500);
        }
        assertTrue(events.has("time 30000"));
        assertTrue(events.has("pressure true"));
        assertTrue(events.has("sector 2"));
        assertFalse(brush.isConnected());

        // Back in state 2 with the time at 0, one advert is enough for the SDK to connect again
        // within 3 s.
        brush.setBrushingTime(0);
        brush.setState(2);
        brush.advertise();
        idle(3000);
        assertTrue(events.has("state 2"));
        assertTrue(brush.isConnected());
    }

    @Test
    public void storedRecordsOfThirtySecondsOrMoreBecomeSessionsOfTheHandle() {
        // A protocol 1 brush, whose handle id is set to 12.
        BrushStandIn brush = new BrushStandIn(MAC, 1, 0x02, 5);
        brush.setHandleId(12);
        // Arguments are start seconds, brushing seconds, mode, pressure seconds and pressure
        // count. 30 s is kept as a session; 29 s is dropped.
        brush.addRecord(86400, 30, 2, 4, 3);
        brush.addRecord(90000, 29, 1, 0, 0);
        // Indices 2 to 20. Only 19 and 20 have brushing time (125 s each), and the zero-second
        // records are dropped, which leaves two sessions.
        for (int i = 2; i < 21; i++) {
            brush.addRecord(100000 + i * 1000, i == 19 || i == 20 ? 125 : 0, 1, 0, 0);
        }
        connected(brush);

        List<Session> sessions = storedSessions();
        assertEquals(2, sessions.size());
        HandleRecord handle = Database.getHandleDao().findByLocalHandleId(MAC);
        assertEquals("12", handle.getLocalHandleId());
        Session first = sessions.get(0);
        // The session's dao id is the handle record's timestamp, which ties the session to its
        // handle.
        assertEquals(handle.getTimestamp(), first.getDaoId());
        // Record seconds become milliseconds: brushing 30 becomes 30000, and pressure 4 becomes
        // 4000.
        assertEquals(30000, first.getBrushingDuration());
        assertEquals(4000, first.getPressureTime());
        assertEquals(3, first.getPressureCount());
        assertEquals(2, first.getPreferredBrushMode());
        // 86400 s is one day on from the record clock's zero, which lands at local midnight of the
        // day built here.
        java.util.Calendar day2 = java.util.Calendar.getInstance();
        day2.set(2000, 0, 2, 0, 0, 0);
        day2.set(java.util.Calendar.MILLISECOND, 0);
        assertEquals(day2.getTimeInMillis(), first.getTimeStart());
        // Protocol 1 keeps 20 records: the one at index 20 is not read.
        assertEquals(125000, sessions.get(1).getBrushingDuration());
    }

    @Test
    public void disconnectClosesTheLink() {
        BrushStandIn brush = connected(new BrushStandIn(MAC, 2, 0x41, 8));
        events.events.clear();
        // After the disconnect, the listener hears it, the brush's link is closed and the SDK
        // reports no connected brush.
        OBTSDK.disconnectToothbrush();
        idle(100);
        assertTrue(events.has("disconnected"));
        assertFalse(brush.isConnected());
        assertFalse(OBTSDK.isConnected());
        assertNull(OBTSDK.getConnectedToothbrush());
    }
}
