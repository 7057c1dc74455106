package com.elnovik.sdk;

import android.app.Application;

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
    }

    /** Resets the singletons and runs OBTSDK.initialize as the app does at start. */
    static Application initializeSdk() throws Exception {
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        OBTSDK.initialize(app);
        renewBrushManager();
        return app;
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
