package com.elnovik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The SDK keeps process-wide singletons, and Robolectric keeps static state between tests: this
 * clears them from the test side so that each test starts the SDK as an app starts it once.
 */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    static void resetSdk() throws Exception {
        for (Class<?> singleton : new Class<?>[] {Database.class, Preferences.class, Bootstrap.class,
                TokenSyncManager.class, SessionManager.class}) {
            setStatic(singleton, "instance", null);
        }
        setStatic(OBTSDK.class, "scanning", false);
    }

    /** Resets the singletons and runs OBTSDK.initialize as the app does at start. */
    static Application initializeSdk() throws Exception {
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        OBTSDK.initialize(app);
        renewBrushManager();
        return app;
    }

    /**
     * The host's part for the Bluetooth jobs: a device with Bluetooth LE and the adapter on, the
     * SDK started, and a bearer token stored by the test itself (the licence gate is not passed).
     */
    static Application startWithBluetooth(OBTBrushListener listener) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        initializeSdk();
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "test-bearer");
        OBTSDK.setOBTBrushListener(listener);
        return app;
    }

    /** Runs the main looper's work due within the next ms milliseconds. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** BrushManager is made once per class loader; a new one joins the Bootstrap made now. */
    static void renewBrushManager() throws Exception {
        Constructor<BrushManager> constructor = BrushManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        BrushManager brushManager = constructor.newInstance();
        setStatic(BrushManager.class, "instance", brushManager);
        setStatic(OBTSDK.class, "brushManager", brushManager);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
