package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

/**
 * Represents the main wrapper-manager for BLE communication.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Bootstrap implements GattEventListener, ConnectionController {
    /**
     * One instance per process. initialize must run exactly once before getInstance; a second call
     * throws.
     */
    private static Bootstrap instance;
    private final boolean bleSupported;
    private Context context;
    private GattEventHandler scanner;
    private GattClient listener;
    private GattSession strategy;
    private Handler handler;
    private boolean scanning;
    private boolean resetPending;
    private int failureCount;
    private int resetCount;
    private boolean connected = false;

    GattSession getStrategy() {
        return strategy;
    }


    private Bootstrap(final Context context) {
        this.context = context;
        // Checked once. connect, restartScan and stopScan throw UnsupportedOperationException when
        // this is false.
        bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Runnables posted here run strategy code on the main thread. onAdapterOff,
        // onAdapterTurningOff, onAdapterTurningOn and onAdapterUnexpectedBehavior call the strategy
        // directly on the caller's thread instead.
        handler = new Handler(context.getMainLooper());
        // The starting state follows the adapter: ConnectionState when enabled, BondingState
        // otherwise.
        if (isBluetoothEnabled()) {
            strategy = new ConnectionState(this);
        } else {
            strategy = new BondingState(this);
        }
    }

    static void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("BrushManager already initialized.");
        }
        instance = new Bootstrap(context);
    }

    static Bootstrap getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BrushManger not initialized yet. Please invoke BrushManager.createInstance(Context) first.");
        }
        return instance;
    }

    public void post(final Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long ms) {
        handler.postDelayed(runnable, ms);
    }

    @Override
    public void cancel(Runnable runnable){
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    void setListener(GattClient listener) {
        this.listener = listener;
        // The listener is pushed to the current strategy as well. attachSession repeats this for
        // every later strategy.
        strategy.setCallback(listener);
    }

    boolean connect(final GattConnection brush) {
        if (!bleSupported) throw new UnsupportedOperationException("Device doesn't support Bluetooth Low Energy");
        // Restarts the current strategy and clears both error counters before the brush is handed
        // over.
        resetState();
        brush.setListener(listener);
        brush.setContext(context);
        brush.setHandler(handler);
        brush.setGattCallback(scanner);
        return strategy.connect(brush);
    }

    void resetState() {
        strategy.start();
        failureCount = 0;
        resetCount = 0;
    }


    GattConnection getConnectedBrush() {
        return strategy.getBrush();
    }


    @Override
    public void attachSession(final GattSession strategy) {
        // The new strategy gets the listener at once. The step notice is posted, so it arrives
        // after this call returns and carries the strategy's step.
        this.strategy = strategy;
        this.strategy.setCallback(listener);
        // A brush counts as connected while ConnectedState is the current strategy.
        connected = strategy instanceof ConnectedState;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionStep(strategy.getStep());
                }
            }
        });

    }

    @Override
    public void onAdapterOff() {
        // The current strategy hears the adapter go off first and may be replaced right after by
        // the branch below.
        strategy.onAdapterOff();
        // Turns the adapter back on after resetAdapter() switched it off
        if (resetPending) {
            resetPending = false;
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            // Without a pending reset, the adapter going off switches to a BondingState.
            attachSession(new BondingState(this));
        }
    }

    @Override
    public void onAdapterOn() {
        // Waits 3000 ms, then rescans and tells whichever strategy is current at that moment, not
        // the one current when the adapter came on.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                restartScan();
                strategy.onAdapterOn();
            }
        }, 3000);
    }

    @Override
    public void onAdapterTurningOff() {
        strategy.onAdapterTurningOff();
    }

    @Override
    public void onAdapterTurningOn() {
        strategy.onAdapterTurningOn();
    }

    @Override
    public void onAdapterUnexpectedBehavior() {
        strategy.onAdapterUnexpectedBehavior();
    }

    @Override
    public void onGattCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattCharacteristicChanged(characteristic);
            }
        });
    }

    @Override
    public void onGattCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattCharacteristicRead(characteristic);
            }
        });
    }

    @Override
    public void onGattCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattCharacteristicWrite(characteristic);
            }
        });
    }

    @Override
    public void onGattConnectionStarted(final BluetoothGatt gatt) {
        // A ready GATT clears both counters, so a reset needs five errors with no successful
        // connection in between.
        failureCount = 0;
        resetCount = 0;

        post(new Runnable() {
            @Override
            public void run() {
            strategy.onGattConnectionStarted(gatt);
            }
        });
    }

    @Override
    public void onGattConnectionStopped() {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattConnectionStopped();
            }
        });
    }

    @Override
    public void onGattDescriptorRead(final BluetoothGattDescriptor descriptor) {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattDescriptorRead(descriptor);
            }
        });
    }

    @Override
    public void onGattDescriptorWrite(final BluetoothGattDescriptor descriptor) {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattDescriptorWrite(descriptor);
            }
        });
    }

    @Override
    public void onGattError(final int errorCode,final String errorMessage) {
        post(new Runnable() {
            @Override
            public void run() {
                strategy.onGattError(errorCode, errorMessage);
            }
        });
        // Counted on the calling thread while the strategy sees the error later. The fifth error
        // since the last clear triggers resetAdapter and restarts the count.
        failureCount++;
        if (failureCount > 4) {
           resetAdapter();
           failureCount = 0;
        }
    }

    @Override
    public void onGattServiceDiscovered(final BluetoothGatt gatt) {
        post(new Runnable() {
            @Override
            public void run() {
            strategy.onGattServiceDiscovered(gatt);
            }
        });
    }

    @Override
    public void onLeScan(final DeviceEvent result) {
        post(new Runnable() {
            @Override
            public void run() {
            strategy.onLeScan(result);
            }
        });
    }

    void restartScan() throws UnsupportedOperationException {
        if (!bleSupported) {
            throw new UnsupportedOperationException("Device doesn't support Bluetooth Low Energy");
        }
        // The old scanner is stopped and reset before it is replaced, so only one scanner stays
        // registered.
        if (scanner != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scanner);
            scanner.reset(context);
        }

        scanner = new GattEventHandler(this);
        scanner.registerStateReceiver(context);
        if (isBluetoothEnabled()) {
            // startLeScan returns false when the scan cannot start, and that is reported as
            // onBluetoothError.
            scanning = BluetoothAdapter.getDefaultAdapter().startLeScan(scanner);
            if (!scanning) {
              listener.onBluetoothError();
            } else if (strategy.getStep() == 8) {
              // The adapter came on before any state receiver was registered: the bonding state
              // gets the adapter-on event it missed.
              strategy.onAdapterOn();
            }
        } else if (strategy.getStep() != 8) {
            attachSession(new BondingState(this));
        }
    }

    void stopScan() throws UnsupportedOperationException {
        if (!bleSupported) {
            throw new UnsupportedOperationException("Device doesn't support Bluetooth Low Energy");
        }
        scanning = false;
        // Precondition: restartScan has run, because scanner is dereferenced here.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanner);
        scanner.unregisterStateReceiver(context);
        attachSession(new ConnectionState(this));
    }

    boolean isScanning() {
        return scanning;
    }

    boolean isSupported() {
        return bleSupported;
    }

    boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    void requestEnable() {
        if (!isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
    }

    // Switches the adapter off to recover from repeated errors; gives up after three attempts
    void resetAdapter() {
        // Resets 1 to 3 disable the adapter and set resetPending so onAdapterOff re-enables it. The
        // fourth reports onBluetoothError, resets the scanner and restarts the count.
        resetCount++;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanner);
        scanning = false;
        if (resetCount > 3) {
            resetCount = 0;
            listener.onBluetoothError();
            scanner.reset(context);
        } else {
            resetPending = true;
            // AdapterOffState is attached before disable so it is in place for the events that
            // follow.
            attachSession(new AdapterOffState(this));
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }
}
