/*
 * Checks OBTSDK.initialize against the app's requested permissions. With only BLUETOOTH and
 * INTERNET declared, it must throw SecurityException. With the declared list put back, a normal
 * initialization yields a BrushManager with neither the SDK nor the user authorized yet. The
 * permission list is edited on Robolectric's live package info.
 */
package com.elnovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OBTSDKInitializeTest {

    @Test
    public void initializeNeedsThePermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] declared = packageInfo.requestedPermissions;
        packageInfo.requestedPermissions = new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.INTERNET};
        try {
            SdkTestSupport.resetSdk();
            OBTSDK.initialize(app);
            fail("initialize passed without permissions");
        } catch (SecurityException expected) {
            // BLUETOOTH_ADMIN is missing
        }

        // Restored before initializing again, so the second call sees the manifest's own
        // permissions.
        packageInfo.requestedPermissions = declared;
        SdkTestSupport.initializeSdk();
        assertNotNull(BrushManager.getInstance());
        assertFalse(OBTSDK.isSdkAuthorized());
        assertFalse(OBTSDK.isAppAuthorizedByUser());
    }
}
