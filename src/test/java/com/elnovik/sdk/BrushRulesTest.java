/*
 * Checks, piece by piece and mostly below the public calls, the rules the brush jobs rest on.
 * These are which adverts the scan accepts, what each characteristic parser reads from its bytes
 * and the order of GATT steps a command list runs. They also cover which adverts count as paired,
 * how connection states follow errors, timeouts and link loss, the adapter reset after repeated
 * GATT errors, and how raw codes map to OBTBrush values. Tests either build bytes and parsers
 * directly or call into the scan callback the SDK registered, then advance the main looper with
 * idle.
 */
package com.elnovik.sdk;

import static com.elnovik.sdk.BrushJobsTest.MAC;
import static com.elnovik.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The rules the Bluetooth jobs rest on: filters, parsers, queue order, pairing, states, mappings. */
@RunWith(RobolectricTestRunner.class)
public class BrushRulesTest {

    BrushEvents events = new BrushEvents();
    Application app;

    @Before
    public void start() throws Exception {
        app = SdkTestSupport.startWithBluetooth(events);
    }

    /**
     * Each int is cut to its low 8 bits. The bytes go into a bare characteristic with the given
     * UUID, and the registry chooses the parser; for an unknown UUID it returns null.
     */
    static CodeProvider parse(GattDataRegistry registry, UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(value);
        return registry.parse(characteristic);
    }

    @Test
    public void advertFilterDropsForeignAdverts() {
        OBTSDK.startScanning();
        // The callback the SDK registered; calling it directly feeds hand-made adverts.
        BluetoothAdapter.LeScanCallback scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 8);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Each row is a byte offset and a value written there. Each change on its own must make
        // the advert foreign.
        int[][] foreign = {{0, 0x03}, {3, 0x0D}, {5, 0xDD}, {6, 0x01}, {8, 0x03}, {8, 0x47}};
        for (int[] change : foreign) {
            byte[] advert = brush.advert();
            advert[change[0]] = (byte) change[1];
            scanner.onLeScan(device, -50, advert);
        }
        // A valid advert cut to 15 bytes is dropped too.
        scanner.onLeScan(device, -50, Arrays.copyOf(brush.advert(), 15));
        idle(50);
        // None of the seven altered adverts reached the listener.
        assertTrue(events.events.isEmpty());

        byte[] advert = brush.advert();
        // With these two bytes changed the advert is still accepted, but the brush is listed with
        // type UNKNOWN.
        advert[3] = 0x0C;
        advert[8] = 0x22;
        scanner.onLeScan(device, -50, advert);
        idle(50);
        assertEquals(OBTBrush.Type.UNKNOWN, events.nearby.get(0).getHandleType());
    }

    @Test
    public void characteristicParsersReadTheirBytes() {
        GattDataRegistry basic = new BasicDataRegistry();
        GattDataRegistry modern = new ModernDataRegistry();
        // The state comes from the first byte: 4, 1 gives 4.
        assertEquals(4, ((DeviceState) parse(basic, DeviceState.CHARACTERISTIC_UUID, 4, 1)).getState());
        // The two bytes give 135, which is 2 × 60 + 15.
        assertEquals(135, ((BrushingTime) parse(basic, BrushingTime.CHARACTERISTIC_UUID, 2, 15)).getTime());
        // 0x80 marks high pressure; 0x40 alone does not.
        assertTrue(((StatusCharacteristic) parse(basic, StatusCharacteristic.CHARACTERISTIC_UUID, 0x80)).isHighPressure());
        assertFalse(((StatusCharacteristic) parse(basic, StatusCharacteristic.CHARACTERISTIC_UUID, 0x40)).isHighPressure());
        assertEquals(100, ((ModeData) parse(basic, ModeData.characteristicUuid, 100)).getValue());
        assertEquals(6, ((BrushMode) parse(basic, BrushMode.CHARACTERISTIC_UUID, 6)).getMode());
        // 0xFE is held as the signed byte -2; masking with 0xFF gives back 254.
        assertEquals(254, ((SettingData) parse(basic, SettingData.uuid, 0xFE, 9)).getValue() & 0xFF);
        // 0xFF is the last sector, 7 is the eighth because sectors count from 0, and 8 is no
        // sector.
        assertEquals(SectorCharacteristic.Sector.LAST_SECTOR,
                ((SectorCharacteristic) parse(basic, SectorCharacteristic.CHARACTERISTIC_UUID, 0xFF)).getSector());
        assertEquals(SectorCharacteristic.Sector.SECTOR_8,
                ((SectorCharacteristic) parse(basic, SectorCharacteristic.CHARACTERISTIC_UUID, 7)).getSector());
        assertEquals(SectorCharacteristic.Sector.NO_SECTOR,
                ((SectorCharacteristic) parse(basic, SectorCharacteristic.CHARACTERISTIC_UUID, 8)).getSector());
        assertNull(parse(basic, UUID.randomUUID(), 1));

        // start 60 s, duration 0x012C = 300 s, mode 3, pressure 0x0010 s, 5 times; bytes 12-15 end
        // time (protocol 1) or two 13+3 bit fields, the session number in bytes 14-15 (later ones).
        int[] record = {60, 0, 0, 0, 0x2C, 0x01, 0, 3, 0x10, 0, 5, 0, 0x78, 0, 0x2A, 0xE0};
        // Little-endian: bytes 4-5 give 0x012C = 300, and bytes 8-9 give 0x0010 = 16.
        CycleData cycle = (CycleData) parse(basic, CycleData.CHARACTERISTIC_UUID, record);
        assertEquals(300, cycle.getDuration());
        assertEquals(3, cycle.getMode());
        assertEquals(16, cycle.getHighPressureTime());
        assertEquals(5, cycle.getPressureCount());
        // The basic registry reads no session number and gives -1.
        assertEquals(-1, cycle.getSessionId());
        CycleData extended = (CycleData) parse(modern, CycleData.CHARACTERISTIC_UUID, record);
        // Bytes 14-15 read 0xE02A; keeping the low 13 bits, 0xE02A & 0x1FFF = 0x2A = 42.
        assertEquals(42, extended.getSessionId());
        // Both registries read the start time the same way.
        assertEquals(cycle.getStartTime(), extended.getStartTime());
    }

    @Test
    public void commandsRunControlWriteBeforeValueAndReadBeforeNotify() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The shadow only needs some callback set; this one does nothing.
        shadow.setGattCallback(new BluetoothGattCallback() { });
        BluetoothGattService service = new BluetoothGattService(BrushStandIn.SERVICE_UUID, 0);
        java.util.Map<UUID, String> names = new java.util.HashMap<>();
        names.put(ControlData.CHARACTERISTIC_UUID, "control");
        names.put(CycleData.CHARACTERISTIC_UUID, "cycle");
        names.put(ClockCharacteristic.CHARACTERISTIC_UUID, "clock");
        names.put(BrushMode.CHARACTERISTIC_UUID, "mode");
        for (UUID uuid : names.keySet()) {
            // Properties 0x1A are read, write and notify (0x02 | 0x08 | 0x10); permissions 0x11
            // are read and write (0x01 | 0x10).
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0x1A, 0x11);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BrushStandIn.CLIENT_CONFIG_UUID, 0x11));
            characteristic.setValue(new byte[] {1});
            shadow.allowCharacteristicNotification(characteristic);
            service.addCharacteristic(characteristic);
        }
        shadow.addDiscoverableService(service);
        // The commands run only after discovery, once the service is known to the gatt.
        gatt.discoverServices();

        List<GattCommand> commands = new ArrayList<>();
        // Queues CycleData's read for record 7, then a clock write of 86400 s, then a mode read.
        new CycleData((byte) 7).getReadCommands(commands);
        new ClockCharacteristic(86400).getWriteCommands(commands);
        new BrushMode().getReadCommands(commands);
        // Expected: the record read sits between two control writes, and [2, 7] names record 7.
        // 86400 is 0x00015180, written little-endian as 0x80, 0x51, 0x01, 0x00, that is -128, 81,
        // 1, 0 as signed bytes.
        List<String> sent = new ArrayList<>();
        for (GattCommand command : commands) {
            // A read replaces the shadow's latest read bytes. If the reference is unchanged, the
            // step was a write and is named by its command's characteristic.
            byte[] read = shadow.getLatestReadBytes();
            // Every step must report that it was sent.
            assertTrue(command.execute(gatt));
            String name = names.get(command.characteristicUuid);
            sent.add(shadow.getLatestReadBytes() != read ? "read " + name
                    : "write " + name + " " + Arrays.toString(shadow.getLatestWrittenBytes()));
        }
        // The last write is the client-config descriptor's: notifications on.
        assertEquals(Arrays.asList("write control [2, 7]", "read cycle", "write control [55, 38]",
                "write clock [-128, 81, 1, 0]", "read mode", "write mode [1, 0]"), sent);
    }

    @Test
    public void pairedMeansProtocolOneStatusFiveOrProtocolTwoStatusSixToTen() {
        // Pairs of protocol and status: protocol 1 needs status 5, protocol 2 needs 6 to 10, and
        // protocol 3 is not paired at 8.
        int[][] paired = {{1, 5}, {2, 6}, {2, 8}, {2, 10}};
        int[][] notPaired = {{1, 4}, {1, 6}, {2, 5}, {2, 11}, {3, 8}};
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        for (int[] brush : paired) {
            byte[] advert = new BrushStandIn(MAC, brush[0], 0x41, brush[1]).advert();
            // Judged from the DeviceEvent's advert bytes.
            assertTrue(new GattConnection(new DeviceEvent(device, -50, advert)).isPaired());
        }
        for (int[] brush : notPaired) {
            byte[] advert = new BrushStandIn(MAC, brush[0], 0x41, brush[1]).advert();
            assertFalse(new GattConnection(new DeviceEvent(device, -50, advert)).isPaired());
        }
        OBTSDK.startScanning();
        // Status 5 on protocol 2 is not paired: the screen still opens, but connecting by address
        // never starts.
        BrushStandIn unpaired = new BrushStandIn(MAC, 2, 0x41, 5);
        unpaired.advertise();
        idle(50);
        OBTSDK.connectToothbrush(events.nearby.get(0), false);
        assertEquals(41, shadowOf(app).getNextStartedActivity().getIntExtra("com.elnovik.sdk.extra_obt_type", 0));
        BrushManager.getInstance().connectByAddress(MAC, true);
        idle(1000);
        assertFalse(events.has("connecting"));
        assertFalse(unpaired.isConnected());
    }

    @Test
    public void statesFollowTimeoutsLinkLossAndAdverts() {
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 8);
        // The brush does not answer GATT requests, so the attempt stays open until something ends
        // it.
        brush.answers = false;
        OBTSDK.startScanning();
        brush.advertise();
        idle(50);
        // A GATT error ends the attempt, and its 10 s timeout with it.
        BrushManager.getInstance().connectByAddress(MAC, true);
        GattSession attempt = Bootstrap.getInstance().getStrategy();
        // One second in, the scan callback object, cast, is also the GATT callback, and it gets
        // status 133 with a disconnect.
        idle(1000);
        ((BluetoothGattCallback) shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback())
                .onConnectionStateChange(null, 133, BluetoothGatt.STATE_DISCONNECTED);
        // 1 s plus 9.5 s passes the 10 s mark, yet no error is reported and the strategy object is
        // the same one.
        idle(9500);
        assertFalse(events.has("bluetoothError"));
        assertSame(attempt, Bootstrap.getInstance().getStrategy());

        brush.advertise();
        idle(50);
        BrushManager.getInstance().connectByAddress(MAC, true);
        // With no error to end it, the attempt times out between 9.9 s and 10.1 s, reports
        // bluetoothError and falls back to ConnectionState.
        idle(9900);
        assertFalse(events.has("bluetoothError"));
        idle(200);
        assertTrue(events.has("bluetoothError"));
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectionState);
        assertFalse(OBTSDK.isConnected());

        // The link drops while a command waits for its answer; the new link takes up the queue.
        brush.answers = true;
        brush.advertise();
        idle(50);
        BrushManager.getInstance().connectByAddress(MAC, true);
        // 10 ms of looper time is enough for an answering brush to link.
        idle(10);
        assertTrue(brush.isConnected());
        // The brush stops answering, so a queued command waits; then the link drops under it.
        brush.answers = false;
        idle(100);
        brush.dropLink();
        brush.answers = true;
        idle(50);
        // After the drop mid-command the strategy is ConnectTimeoutOperation. The next advert
        // moves it to ConnectingState, and the one after, given 3 s, moves it to ConnectedState.
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectTimeoutOperation);
        brush.advertise();
        idle(50);
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectingState);
        brush.advertise();
        idle(3000);
        assertTrue(brush.isConnected());
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectedState);
        assertTrue(events.has("connected"));

        events.events.clear();
        brush.dropLink();
        // A drop while connected is reported only after a delay between 2.9 s and 3.1 s.
        idle(2900);
        assertTrue(OBTSDK.isConnected());
        idle(200);
        assertFalse(OBTSDK.isConnected());
        assertTrue(events.has("disconnected"));
    }

    @Test
    public void fiveGattErrorsInARowResetTheAdapter() {
        OBTSDK.startScanning();
        BluetoothGattCallback stack = (BluetoothGattCallback)
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Four errors in a row leave the adapter on.
        for (int i = 0; i < 4; i++) {
            stack.onConnectionStateChange(null, 133, BluetoothGatt.STATE_DISCONNECTED);
        }
        assertTrue(OBTSDK.isBluetoothEnabled());
        // The fifth switches the adapter off, stops the scan and moves to AdapterOffState.
        stack.onConnectionStateChange(null, 133, BluetoothGatt.STATE_DISCONNECTED);
        idle(10);
        assertFalse(OBTSDK.isBluetoothEnabled());
        assertFalse(OBTSDK.isScanning());
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof AdapterOffState);

        // Switched off by the reset, the adapter is switched on again; on, the scan restarts.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(10);
        assertTrue(OBTSDK.isBluetoothEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // 3.1 s after the adapter is on, the scan runs again and the strategy is back at
        // ConnectionState.
        idle(3100);
        assertTrue(OBTSDK.isScanning());
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectionState);
    }

    @Test
    public void brushCodesMapToThePublicValues() {
        // Type codes 1, 0x42 and 0x46 map to known types and 0x21 does not; the other tests show
        // 0x41 as D21_4_MODE.
        assertEquals(OBTBrush.Type.D36_6_MODE, OBTBrush.mapTypeCode(new ProgramData((byte) 1)));
        assertEquals(OBTBrush.Type.D21_3_MODE, OBTBrush.mapTypeCode(new ProgramData((byte) 0x42)));
        assertEquals(OBTBrush.Type.D21_1_MODE, OBTBrush.mapTypeCode(new ProgramData((byte) 0x46)));
        assertEquals(OBTBrush.Type.UNKNOWN, OBTBrush.mapTypeCode(new ProgramData((byte) 0x21)));
        // Mode codes 0 and 6 map to named modes, 7 to UNKNOWN.
        assertEquals(OBTBrush.Mode.OFF, OBTBrush.mapModeCode(new BrushMode((byte) 0)));
        assertEquals(OBTBrush.Mode.TONGUE_CLEANING, OBTBrush.mapModeCode(new BrushMode((byte) 6)));
        assertEquals(OBTBrush.Mode.UNKNOWN, OBTBrush.mapModeCode(new BrushMode((byte) 7)));
        DeviceState.PairedStateParser state = new DeviceState.PairedStateParser();
        // The state is read from the first byte: 4 is CHARGER, 5 is UNKNOWN.
        assertEquals(OBTBrush.State.CHARGER, OBTBrush.mapStateCode(state.parse(new byte[] {4, 0})));
        assertEquals(OBTBrush.State.UNKNOWN, OBTBrush.mapStateCode(state.parse(new byte[] {5, 0})));
        SectorCharacteristic.SectorAltParser advertSector = new SectorCharacteristic.SectorAltParser();
        // An 18-byte advert with only byte 15 set; the alternate parser reads the sector from that
        // byte.
        byte[] advert = new byte[18];
        advert[15] = 0x3F;
        assertEquals(OBTBrush.Sector.LAST_SECTOR, OBTBrush.mapSector(advertSector.parseSectorAlt(advert).getSector()));
        advert[15] = 0x38;
        assertEquals(OBTBrush.Sector.NO_SECTOR, OBTBrush.mapSector(advertSector.parseSectorAlt(advert).getSector()));
        advert[15] = 0x0E;
        assertEquals(OBTBrush.Sector.SECTOR6, OBTBrush.mapSector(advertSector.parseSectorAlt(advert).getSector()));
        // Mode 1 gives 20 s; modes 2 and 3 give 30 s.
        assertEquals(20, new BrushModeCharacteristic(1).getDurationSeconds());
        assertEquals(30, new BrushModeCharacteristic(2).getDurationSeconds());
        assertEquals(30, new BrushModeCharacteristic(3).getDurationSeconds());
    }
}
