package com.elnovik.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elnovik.sdk.CloudStandIn;
import com.elnovik.sdk.OBTSDK;
import com.elnovik.sdk.OBTSdkAuthorizationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, played under Robolectric: the app's manifest (example/AndroidManifest.xml)
 * declares the permissions and carries the app id and key; the app starts the SDK and asks it,
 * with the cloud played by the stand-in (stubs/). It prints what each call returned and checks
 * nothing.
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

        CloudStandIn cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        final String[] answer = new String[1];
        OBTSDK.authorizeSdk(new OBTSdkAuthorizationListener() {
            @Override
            public void onSdkAuthorizationSuccess() {
                answer[0] = "authorized";
            }

            @Override
            public void onSdkAuthorizationFailed(int failureCode) {
                answer[0] = failureCode == UNAUTHORIZED ? "UNAUTHORIZED" : "NO_INTERNET";
            }
        });
        // The answer comes from the SDK's request thread through the main looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (answer[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        cloud.stop();
        System.out.println("authorizeSdk (cloud stand-in at " + cloud.baseUrl() + "): " + answer[0]);
        System.out.println("isSdkAuthorized: " + OBTSDK.isSdkAuthorized());
    }
}
