package com.elnovik.sdk;

import android.bluetooth.BluetoothAdapter;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Represents a manager to operate with Brush devices.
 * It handles BLE connection validations and expose Brush API.
 *
 */
class BrushManager implements GattClient {

    /** Singleton-related variable.*/
    private static BrushManager instance = new BrushManager();
    private Bootstrap bleManager;
    private Map<String, GattConnection> nearbyBrushes;
    private GattConnection connectedBrush;
    private BrushControllerListener stateListener;
    private OBTBrushListener brushListener;

    private boolean connecting;
    private boolean authenticating;
    private boolean autoReconnect;
    private boolean waitingForServices;
    private int retryCount;
    private boolean retried;

    /**
     * Retrieves the singleton instance.
     *
     * @return BrushManager instance.
     */
    synchronized static BrushManager getInstance() {
        return instance;
    }

    /** Private constructor for singleton pattern. */
    private BrushManager() {
        // Runs during class initialization, so Bootstrap.initialize must already have been called.
        // Otherwise getInstance throws and BrushManager cannot load.
        bleManager = Bootstrap.getInstance();
        // Registers this as Bootstrap's only client, replacing any earlier listener.
        bleManager.setListener(this);
        this.nearbyBrushes = new HashMap<>();
    }

    void setStateListener(BrushControllerListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Stops scanning BLE devices.
     */
    void stopScan() {
        if (bleManager != null && bleManager.isSupported() && bleManager.isScanning()) {
            bleManager.stopScan();
        }
    }

    /**
     * Starts scanning BLE devices.
     */
    void startScan() {
        if (bleManager != null && bleManager.isSupported() && !bleManager.isScanning()) {
            // A fresh map per scan forgets brushes seen in earlier scans. Nothing happens while a
            // scan is already running.
            nearbyBrushes = new HashMap<>();
            bleManager.restartScan();
        }
    }

    /**
     * Requests the handle type from the connected brush.
     * Used to identify the current connected brush model.
     *
     * @return the brush's handle type or UNKNOWN if brush is not connected.
     */
    ProgramData getHandleType() {
        return connectedBrush == null ? ProgramData.INSTANCE : connectedBrush.getHandleType();
    }

    /**
     * Requests the handle type from a brush with specified address.
     * Returns UNKNOWN if the specified brush wasn't found.
     *
     * @param address the key string that uniquely identifies a brush.
     * @return the brush's handle type or UNKNOWN if it doesn't exist.
     */
    ProgramData getHandleTypeByAddress(String address) {
        GattConnection brush = nearbyBrushes.get(address);
        return brush != null ? brush.getHandleType() : ProgramData.INSTANCE;
    }

    /**
     * Requests the connection brush.
     *
     * @param brush the wrapped model which specifies the brush device.
     * @return device with given model.
     */
    GattConnection getBrush(OBTBrush brush) {
        return brush.getBrush();
    }

    void setBrushListener(OBTBrushListener listener) {
        this.brushListener = listener;
    }

    /**
     * Initiates connection to the given brush.
     *
     * @param obtModel the wrapped model object value which needs to be connected.
     */
    void connectBrush(OBTBrush obtModel) {
        GattConnection model = getBrush(obtModel);
        if (model != null) {
            connect(model, false);
        }
    }

    /**
     * Initiates brush connection, and specifies whether connection should be performed in "auto-reconnect" mode.
     *
     * @param brush         - identifier pointing to brush.
     * @param autoReconnect auto reconnect flag.
     */
    void connect(GattConnection brush, boolean autoReconnect) {
        // Unpaired brushes are ignored without any callback. The state below is reset only for
        // paired ones.
        if (brush.isPaired()) {
            this.autoReconnect = autoReconnect;
            bleManager.connect(brush);
            connecting = true;
            if (brushListener != null) {
                brushListener.onBrushConnecting();
            }
            authenticating = false;
            waitingForServices = true;
            retried = false;
            retryCount = 0;
            connectedBrush = brush;
        }
    }

    /**
     * Initiates brush connection via BLE-address.
     *
     * @param address brush address.
     * @param autoReconnect auto reconnect flag.
     * */
    boolean connectByAddress(String address, boolean autoReconnect) {
        GattConnection brush = nearbyBrushes.get(address);
        if (brush == null) {
            return false;
        }
        connect(brush, autoReconnect);
        return true;
    }

    private void writeInitialData() {
        if (connectedBrush == null) {
            return;
        }
        // The clock value is taken when the command is queued, not when it is sent.
        connectedBrush.enqueueWriteCommands(new ClockCharacteristic(System.currentTimeMillis()));
        connectedBrush.enqueueReadCommands(new SettingData());
        connectedBrush.enqueueReadCommands(new BrushMode());
        connectedBrush.enqueueReadCommands(new BrushingTime());
        connectedBrush.enqueueReadCommands(new DeviceState());
        connectedBrush.enqueueReadCommands(new StatusCharacteristic());
        connectedBrush.enqueueReadCommands(new ModeData());
        connectedBrush.enqueueReadCommands(new SectorCharacteristic());
    }

    void requestBrushData() {
        if (connectedBrush == null || connectedBrush.getProtocolVersion() == null) {
            return;
        }
        // Queues a fresh clock write, then one CycleData read per stored record.
        int numRecords = connectedBrush.getProtocolVersion().getDurationSeconds();
        connectedBrush.enqueueWriteCommands(new ClockCharacteristic(System.currentTimeMillis()));
        for (byte i = 0; i < numRecords; i++) {
            connectedBrush.enqueueReadCommands(new CycleData(i));
        }
    }

    /**
     * Checks whether brush is connected or not.
     *
     * @return boolean value that indicates whether brush is connected or not.
     */
    boolean isBrushConnected() {
        return bleManager.getStrategy().getBrush() != null;
    }

    /**
     * Checks if BrushManager is scanning.
     * @return true if BrushManager is scanning, otherwise false.
     */
    boolean isScanning() {
        return bleManager.isScanning();
    }

    /**
     * Initiates the disconnection process for connected brush.
     */
    void disconnect() {
        bleManager.resetState();
        connectedBrush = null;
    }

    GattConnection getBleDevice() {
        return bleManager.getConnectedBrush();
    }

    boolean isBluetoothSupported() {
        return bleManager.isSupported();
    }

    boolean isBluetoothEnabled() {
        return bleManager.isBluetoothEnabled();
    }

    void enableBluetooth() {
        bleManager.requestEnable();
    }

    List<OBTBrush> getNearbyBrushes() {
        List<OBTBrush> result = new ArrayList<>(nearbyBrushes.size());

        for (GattConnection model : nearbyBrushes.values()) {
            result.add(new OBTBrush(model));
        }

        return result;
    }

    private void stopWait() {
        TokenSyncManager.getInstance().trySync();
    }


    @Override
    public void onDataReceived(CodeProvider model) {
        if (stateListener != null) {
            stateListener.onDataReceived(model);
        }
        if (brushListener == null) {
            return;
        }

        // Each code is assumed to belong to one model class. A model reporting another class's
        // code makes the cast throw ClassCastException.
        switch (model.getCode()) {
            case 16:
                DeviceState state = (DeviceState) model;
                brushListener.onBrushStateChanged(OBTBrush.mapStateCode(state));
                break;

            case 17:
                ModeData modeData = (ModeData) model;
                brushListener.onBatteryLevelChanged(modeData.getValue());
                break;

            case 22:
                BrushMode modeCode = (BrushMode) model;
                brushListener.onBrushingModeChanged(OBTBrush.mapModeCode(modeCode));
                break;

            case 21:
                // Brushing time and pressure are forwarded only while the device state is
                // 3; otherwise they are dropped.
                if (connectedBrush != null && connectedBrush.getDeviceState().getState() == 3) {
                    BrushingTime time = (BrushingTime) model;
                    brushListener.onBrushingTimeChanged(TimeUnit.SECONDS.toMillis(time.getTime()));
                }
                break;

            case 19:
                if (connectedBrush != null && connectedBrush.getDeviceState().getState() == 3) {
                    StatusCharacteristic status = (StatusCharacteristic) model;
                    brushListener.onHighPressureChanged(status.isHighPressure());
                }
                break;

            case 24:
                SectorCharacteristic info = (SectorCharacteristic) model;
                brushListener.onSectorChanged(OBTBrush.mapSector(info.getSector()));
                break;

            case 32:
                // Sessions shorter than 30 seconds are not stored
                if (((CycleData) model).getDuration() < 30) {
                    break;
                }
                Session session = new Session((CycleData) model);
                // Sessions are stored only for brushes already in the store. For an unknown brush,
                // or once disconnect has cleared the brush, the session is discarded.
                HandleRecord brush = connectedBrush == null ? null
                        : Database.getHandleDao().findByLocalHandleId(connectedBrush.getAddress());
                if (brush == null) {
                    return;
                }
                // The session is linked to the known brush by its timestamp and handle id.
                session.setDaoId(brush.getTimestamp());
                session.setHandleId(brush.getHandleSessionId());
                Database.getSessionDao().insert(session);
                break;

            case 3:
                if (connectedBrush != null) {
                    brushListener.onRSSIChanged(connectedBrush.getRssi());
                }
                break;

            default:
        }
    }

    @Override
    public void onBrushFound(GattConnection device) {
        if (stateListener != null) {
            stateListener.onBrushFound(device);
        }
        // Only the first sighting of an address is stored and reported, while stateListener hears
        // every sighting.
        if (nearbyBrushes.containsKey(device.getAddress())) {
            return;
        }

        nearbyBrushes.put(device.getAddress(), device);
        if (brushListener != null) {
            brushListener.onNearbyBrushesFoundOrUpdated(getNearbyBrushes());
        }
    }

    @Override
    public void onBrushLost(String address) {
        if (stateListener != null) {
            stateListener.onBrushLost(address);
        }
        nearbyBrushes.remove(address);
        if (brushListener != null) {
            brushListener.onNearbyBrushesFoundOrUpdated(getNearbyBrushes());
        }
    }

    @Override
    public void onConnectionStep(int connectionStatus) {
        if (stateListener != null) {
            stateListener.onConnectionStep(connectionStatus);
        }
        // Only steps 1, 3 and 4 act here. Every step still reaches stateListener first.
        switch (connectionStatus) {
            case 1:
                onConnecting();
                break;

            case 4:
                onDisconnected();
                break;

            case 3:
                checkReconnect();
                break;

            default:
        }
    }

    private void onDisconnected() {
        connecting = false;
        authenticating = false;
        if (connectedBrush != null) {
            connectedBrush.disconnect();
        }
        stopWait();
        if (brushListener != null) {
            brushListener.onBrushDisconnected();
        }
    }

    private void checkReconnect() {
        // Reconnects only brushes already in the store, and not while authentication is in
        // progress.
        if (isKnownBrush(connectedBrush) && !authenticating) {
            beginConnection();
        }
    }

    static boolean isKnownBrush(@NonNull GattConnection brush) {
        return brush != null && Database.getHandleDao().findByLocalHandleId(brush.getAddress()) != null;
    }

    private void onConnecting() {
        writeInitialData();
        // When connecting is true, connect has already sent onBrushConnecting, so it is not sent
        // twice.
        if (!connecting && brushListener != null) {
            brushListener.onBrushConnecting();
        }
    }

    @Override
    public void onConnectionResult(int result) {
        if (stateListener != null) {
            stateListener.onConnectionResult(result);
        }
        // The first result 0 after a connect retries once and turns auto-reconnect off. A second 0
        // stops waiting. connect clears retried again.
        if (result == 0 && !retried) {
            beginConnection();
            retried = true;
            autoReconnect = false;
        } else if (result == 0) {
            stopWait();
        }
    }

    @Override
    public void onBluetoothError() {
        if (stateListener != null) {
            stateListener.onBluetoothError();
        }
        if (brushListener != null) {
           brushListener.onBluetoothError();
        }
    }

    @Override
    public void onBluetoothFailure() {
        // Failures reach only brushListener, through the same onBluetoothError used for errors.
        if (brushListener != null) {
            brushListener.onBluetoothError();
        }
    }

    void beginConnection() {
        // These flags are set even without a brush, which blocks checkReconnect until connect or
        // onDisconnected clears authenticating.
        authenticating = true;
        connecting = false;
        if (connectedBrush == null) {
            return;
        }
        final SessionManager.CompletionCallback callback = new SessionManager.CompletionCallback() {
            @Override
            public void onComplete() {
                onConnected();
            }
        };

        // A protocol version below 3 first obtains a new handle id. Otherwise the stored brush
        // is used, inserted first if missing, and its timestamp serves as the session id.
        if (connectedBrush.getProtocolVersion().getValue() < 3) {
            SessionManager.getInstance().assignHandleId(connectedBrush, new SessionManager.IdCallback() {
                @Override
                public void onId(final long sessionId) {
                    SessionManager.getInstance().refreshSession(sessionId, callback);
                }
            });
        } else {
            HandleRecord brush = Database.getHandleDao().findByLocalHandleId(connectedBrush.getAddress());
            if (brush == null) {
                brush = new HandleRecord(connectedBrush);
                // The value returned by the insert becomes the new brush's timestamp.
                brush.setHandleId(Database.getHandleDao().insert(brush));
            }
            SessionManager.getInstance().refreshSession(brush.getTimestamp(), callback);

        }
    }

    /**
     * Reached from the session completion callback. It requests records, then notifies
     * stateListener before brushListener.
     */
    void onConnected() {
        requestBrushData();
        if (stateListener != null) {
            stateListener.onReady();
        }
        if (brushListener != null) {
            brushListener.onBrushConnected();
        }
    }

    boolean turnOnBluetooth() {
        // enable only starts turning the adapter on; true means the request was accepted, not that
        // it is on yet.
        return isBluetoothSupported() && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().enable();
    }

    boolean turnOffBluetooth() {
        return isBluetoothSupported() && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().disable();
    }


    interface BrushControllerListener extends GattClient {
        void onReady();
    }
}
