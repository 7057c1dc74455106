package com.elnovik.sdk.example;

import android.app.Application;

import com.elnovik.sdk.OBTSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, played under Robolectric: the app's manifest (example/AndroidManifest.xml)
 * declares the permissions and carries the app id and key; the app starts the SDK and asks it.
 * It prints what each call returned and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        OBTSDK.initialize(app);
        System.out.println("initialize: done");
        System.out.println("isBluetoothLowEnergySupported: " + OBTSDK.isBluetoothLowEnergySupported());
        System.out.println("isBluetoothEnabled: " + OBTSDK.isBluetoothEnabled());
        System.out.println("isOnline: " + OBTSDK.isOnline(app));
        System.out.println("isSdkAuthorized: " + OBTSDK.isSdkAuthorized());
    }
}
