/*
 * Keeps one Bluetooth LE link to a device and runs its read and write commands one at a time from
 * a queue. Values decoded from scan records and characteristic results are cached in a table keyed
 * by code and passed on to a listener. The decoder is picked once, from the brush mode in the
 * constructor's scan record. Commands are sent only once setGatt supplies a connected GATT, and
 * each completion through handleCharacteristic or handleDescriptor lets the next one go.
 * setHandler must be called before connect, disconnect or any queue processing, since each of them
 * posts to that handler.
 */
package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.LinkedList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GattConnection {

    /**
     * Pending commands in FIFO order; the enqueue methods append to it and processQueue takes one
     * from the front per completion.
     */
    private LinkedList<GattCommand> commandQueue;
    /**
     * Latest value for each code, seeded with defaults and overwritten by every scan or read
     * result; the typed getters read from here.
     */
    private SparseArray<CodeProvider> commandHandlers;
    private BluetoothDevice device;
    /**
     * Set when a command is sent and cleared by handleCharacteristic, handleDescriptor or
     * disconnect; while it is set, processQueue sends nothing.
     */
    private boolean busy;
    private Handler handler;
    private GattDataRegistry packetDecoder;
    private GattClient listener;
    private int rssi;
    /**
     * An expect flag makes the very next characteristic result a raw typed string; an arm flag is
     * set by a control write and becomes an expect flag when the following command is sent.
     */
    private boolean expectStringB;
    private boolean expectStringA;
    private boolean armStringB;
    private boolean armStringA;
    /**
     * Commands use gatt; pendingGatt holds what connectGatt returned until setGatt takes over, so
     * disconnect can close whichever one exists.
     */
    private BluetoothGatt gatt;
    private Context context;
    private GattEventHandler gattCallback;
    private BluetoothGatt pendingGatt;

    GattConnection(@NonNull DeviceEvent state) {
        BrushModeCharacteristic brushMode = (BrushModeCharacteristic) new BrushModeCharacteristic.BrushModeParser().parseBrushMode(state.getScanRecord());

        // Brush mode 2 and 3 each get their own registry, and any other value falls back to the
        // basic one.
        switch (brushMode.getValue()) {

            case 2:
                packetDecoder = new ModernDataRegistry();
                break;
            case 3:
                packetDecoder = new FullDataRegistry();
                break;
            default:
                packetDecoder = new BasicDataRegistry();
                break;
        }


        commandHandlers = new SparseArray<>();
        // Defaults go in first so every getter finds an entry even for a code that has not been
        // decoded yet.
        registerCommandHandlers();

        commandQueue = new LinkedList<>();
        device = state.getDevice();
        // No listener can be set yet, so these first results are cached but not reported.
        applyScanResult(state);
    }

    private void registerCommandHandlers() {
        // The getters cast the entry under a code to the type placed here, so a parsed result
        // stored under the same code must have that type or the getter's cast fails.
        commandHandlers.put(17, ModeData.instance);
        commandHandlers.put(22, BrushMode.INSTANCE);
        commandHandlers.put(21, BrushingTime.INSTANCE);
        commandHandlers.put(28, BrushModes.DISABLED);
        commandHandlers.put(27, BrushTimerSettings.DEFAULT);
        commandHandlers.put(18, IntData.INSTANCE);
        commandHandlers.put(10, ShortValueData.INSTANCE);
        commandHandlers.put(16, DeviceState.INSTANCE);
        commandHandlers.put(14, ProgramData.INSTANCE);
        commandHandlers.put(7, ByteFlagData.INSTANCE);
        commandHandlers.put(8, ByteValueData.INSTANCE);
        commandHandlers.put(33, FlagCharacteristic.DEFAULT);
        commandHandlers.put(19, StatusCharacteristic.INSTANCE);
        commandHandlers.put(31, BrushStateCharacteristic.INSTANCE);
        commandHandlers.put(12, BrushModeCharacteristic.INSTANCE);
        commandHandlers.put(24, SectorCharacteristic.INSTANCE);
        commandHandlers.put(34, ZoneCharacteristic.INSTANCE);
        commandHandlers.put(35, LevelCharacteristic.INSTANCE);
        commandHandlers.put(29, SectionCharacteristic.INSTANCE);
        commandHandlers.put(25, ClockCharacteristic.INSTANCE);
        commandHandlers.put(23, BrushModeData.instance);
        commandHandlers.put(13, StatusData.instance);
        commandHandlers.put(20, FlagData.instance);
        commandHandlers.put(26, SettingData.instance);
        commandHandlers.put(30, ConfigData.instance);
        commandHandlers.put(11, ProductInfoData.instance);
        commandHandlers.put(9, AdvertisementType.DEFAULT_TYPE);
        commandHandlers.put(15, BatteryLevelData.instance);
        commandHandlers.put(2, ControlData.DEFAULT);
        commandHandlers.put(36, TypedStringA.EMPTY);
        commandHandlers.put(37, TypedStringB.EMPTY);
        commandHandlers.put(38, ConnectableState.INSTANCE);
        commandHandlers.put(39, AccelerometerBatch.instance);
    }

    /**
     * Establishes the device connection.
     */
    void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // autoConnect is true, so the platform keeps trying in the background; the outcome
                // arrives in gattCallback, and this instance is kept only so disconnect can close
                // it before setGatt runs.
                pendingGatt = device.connectGatt(
                        context,
                        true,
                        gattCallback);
            }
        });
    }

    /**
     * Sets the GATT instance to be used for communication. The GATT should be connected
     * at this point.
     *
     * @param gatt A GATT instance on a connected GATT server.
     */
    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        this.pendingGatt = null;

        //Process next item in queue in case items are already enqueued.
        processQueue();
    }

    /**
     * Disconnects the gatt instance and closes it.
     */
    void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                } else if (pendingGatt != null) {
                    pendingGatt.disconnect();
                    pendingGatt.close();
                }

                // Both references are cleared, so a second disconnect does nothing. A command still
                // waiting for its answer no longer holds the queue, and no typed-string flag carries
                // over to the next link.
                pendingGatt = null;
                gatt = null;
                busy = false;
                armStringB = armStringA = expectStringB = expectStringA = false;
            }
        });
    }

    /**
     * Returns the entry under code 17 cast to ModeData; the other typed getters work the same way
     * with their own codes.
     */
    public ModeData getBatteryLevel() {
        return (ModeData) commandHandlers.get(17);
    }

    BluetoothDevice getDevice() {
        return device;
    }

    public BrushMode getBrushMode() {
        return (BrushMode) commandHandlers.get(22);
    }

    public BrushingTime getBrushingTime() {
        return (BrushingTime) commandHandlers.get(21);
    }

    public DeviceState getDeviceState() {
        return (DeviceState) commandHandlers.get(16);
    }

    public ProgramData getHandleType() {
        return (ProgramData) commandHandlers.get(14);
    }


    public void setListener(GattClient listener) {
        this.listener = listener;
    }

    /**
     * Sets the handler on which connection work and listener callbacks are run.
     *
     * @param handler The handler to post to.
     */
    void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Gets the device address for this instance.
     *
     * @return The MAC address of the device.
     */
    public String getAddress() {
        return device.getAddress();
    }



    public StatusCharacteristic getPressure() {
        return (StatusCharacteristic) commandHandlers.get(19);
    }


    public BrushModeCharacteristic getProtocolVersion() {
        return (BrushModeCharacteristic) commandHandlers.get(12);
    }

    public SectorCharacteristic getSector() {
        return (SectorCharacteristic) commandHandlers.get(24);
    }

    public StatusData getFirmwareVersion() {
        return (StatusData) commandHandlers.get(13);
    }


    public SettingData getHandleId() {
        return (SettingData) commandHandlers.get(26);
    }

    int getRssi() {
        return rssi;
    }

    void applyScanResult(DeviceEvent state) {
        rssi = state.getRssi();
        CodeProvider[] readResults =
                packetDecoder.parseAll(state);


        // Each decoded record replaces the cached value for its code and is reported to the
        // listener.
        for (CodeProvider command : readResults) {
            commandHandlers.put(command.getCode(), command);
            notifyDataReceived(command);
        }
    }

    void handleCharacteristic(final BluetoothGattCharacteristic characteristic) {
        CodeProvider parseResult;
        // A pending typed-string flag bypasses the decoder and is consumed, so only one result is
        // treated this way; the bytes are decoded with the platform default charset. If both flags
        // are set, A is taken first and B waits for the next result.
        if (expectStringA) {
            parseResult = new TypedStringA(new String(characteristic.getValue()));
            expectStringA = false;
        } else if (expectStringB) {
            parseResult = new TypedStringB(new String(characteristic.getValue()));
            expectStringB = false;
        } else {
            parseResult = packetDecoder.parse(characteristic);
        }
        // A null from the decoder skips caching and reporting, but the queue still moves on.
        if (parseResult != null) {
            commandHandlers.put(parseResult.getCode(), parseResult);
            notifyDataReceived(parseResult);
        }


        // Clearing busy before processQueue lets the next command go out; without it the queue
        // stalls.
        busy = false;
        processQueue();
    }

    /**
     * A descriptor result only releases the queue; its value is not decoded.
     */
    void handleDescriptor(final BluetoothGattDescriptor descriptor) {
        busy = false;
        processQueue();
    }

    public void enqueueReadCommands(IGattData.Readable readable) {
        readable.getReadCommands(commandQueue);

        //Processes next item in queue.
        this.processQueue();
    }

    public void enqueueWriteCommands(IGattData.Writable writable) {
        writable.getWriteCommands(commandQueue);
        //Process next item in queue.
        this.processQueue();
    }

    /**
     * Schedules one attempt, 20 ms later on the handler, to send the head of the queue. It does
     * nothing without a connected GATT, with an empty queue or while a command is in flight, so
     * extra calls are harmless.
     */
    private synchronized void processQueue() {
        final int delayBetweenCommands = 20;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null && commandQueue.size() > 0 && !busy) {
                    busy = true;
                    GattCommand command = commandQueue.pollFirst();

                    // A flag armed by the previous command marks the next read as a typed string.
                    if (armStringB) {
                        expectStringB = true;
                        armStringB = false;
                    }

                    if (armStringA) {
                        expectStringA = true;
                        armStringA = false;
                    }

                    // A two-byte control write starting with 0x02 arms a flag from its second
                    // byte: 0xFE arms B and 0xFF arms A. Arming happens after the conversion
                    // above, so for a write of 02 FF it is the result of the next command that
                    // becomes a TypedStringA, not this write's own result.
                    if (command.characteristicUuid.toString().equals(ControlData.CHARACTERISTIC_UUID.toString())) {
                        if (command.payload != null && command.payload.length == 2 && command.payload[0] == 0x02) {
                            if (command.payload[1] == (byte) 0xFE) {
                                armStringB = true;
                            } else if (command.payload[1] == (byte) 0xFF) {
                                armStringA = true;
                            }
                        }
                    }

                    command.execute(gatt);
                    // Reports how many commands are still waiting after this one was taken.
                    notifyProgress(commandQueue.size());
                }
            }
        }, delayBetweenCommands);
    }

    /**
     * The listener is checked again inside the post because setListener may change it before the
     * post runs.
     */
    private void notifyDataReceived(final CodeProvider data) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDataReceived(data);
                    }
                }
            });
        }
    }

    private void notifyProgress(final int queueDepth) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectionResult(queueDepth);
                    }
                }
            });
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setGattCallback(GattEventHandler gattEventHandler) {
        this.gattCallback = gattEventHandler;
    }

    /**
     * Reads the entries under codes 12 and 13. Value 1 pairs only with 5, and value 2 with
     * anything from 0x06 to 0x0A; for example 2 with 0x08 is true, while 1 with 0x08 is false.
     */
    boolean isPaired() {
        int connectMode = getProtocolVersion().getValue();
        byte brushState = getFirmwareVersion().getValue();

        return (connectMode == 1 && brushState == 5) ||
                (connectMode == 2 && (brushState == 0x0A || brushState == 0x08 || brushState == 0x06 || brushState == 0x07 || brushState == 0x09));

    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing rest on the device address alone, so two instances for the same
        // device are equal whatever their queues or cached values hold.
        if (other instanceof GattConnection) {
            return this.getAddress().equals(((GattConnection) other).getAddress());
        }
        return false;

    }

    @Override
    public int hashCode() {
        return this.getAddress().hashCode();
    }

}
