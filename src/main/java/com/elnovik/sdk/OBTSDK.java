package com.elnovik.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The main SDK class. This is the single point of all operations for developers.
 */
public final class OBTSDK {

    private static Preferences tokenStore;

    private static BrushManager brushManager;

    private static boolean scanning;

    private static Context appContext;

    private static String applicationKey;

    private static String applicationId;

    private OBTSDK() {}

    /**
     * The initialization method. Every developer is required to setup a Manifest.xml file,
     * which should contain two meta-data attributes:
     *
     * {@code <meta-data android:name="com.obt.sdk.ApplicationId" android:value="YOUR-APP-ID"/>}
     * {@code <meta-data android:name="com.obt.sdk.ApplicationKey" android:value="YOUR-APP-KEY"/>}
     *
     * These strings should be filled with the Application ID and Application Key generated for the
     * developer.
     *
     * @param context The application context
     */
    public static void initialize(@NonNull Context context)
            throws SecurityException, NameNotFoundException, IllegalStateException {
        // Only the application context is kept, so the static fields never hold an activity. Every
        // subsystem below is initialized with it.
        appContext = context.getApplicationContext();
        Database.initialize(appContext);
        Preferences.init(appContext);
        Bootstrap.initialize(appContext);
        TokenSyncManager.initialize(appContext);
        SessionManager.create(appContext);

        brushManager = BrushManager.getInstance();
        tokenStore = Preferences.getInstance();

        // Permissions are checked only after the subsystems are set up, so a SecurityException
        // still leaves them initialized. BLUETOOTH, BLUETOOTH_ADMIN and INTERNET must all be
        // granted.
        boolean bluetooth = appContext.getPackageManager()
                .checkPermission(Manifest.permission.BLUETOOTH, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean bluetoothAdmin = appContext.getPackageManager()
                .checkPermission(Manifest.permission.BLUETOOTH_ADMIN, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean internet = appContext.getPackageManager()
                .checkPermission(Manifest.permission.INTERNET, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (!bluetooth || !bluetoothAdmin || !internet) {
            throw new SecurityException("Missing Permission! Maybe you forgot to add all needed Permissions to the manifest?");
        }

        try {
            ApplicationInfo appInfo =
                    appContext.getPackageManager().getApplicationInfo(
                            appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // A missing meta-data key yields null here. initialize does not fail in that case;
            // authorizeSdk throws IllegalStateException instead.
            applicationId = metaData.getString("com.obt.sdk.ApplicationId");
            applicationKey = metaData.getString("com.obt.sdk.ApplicationKey");
        } catch (NameNotFoundException e) {
            Logger.logError("OTTO : App ID or App Key not available in Manifest");
            // The exception is re-thrown with a message pointing at the manifest. The original
            // exception is not chained.
            throw new NameNotFoundException("App ID or App Key not found in AndroidManifest. " +
                    "Please see documentation for more details.");
        }
    }

    /**
     * Requests an authorization that allows the application to use the functions of this SDK.
     * The call should be done after the initialization.
     * This function will internally request an access token that is stored and used for
     * subsequent SDK usage.
     * @param listener A SdkAuthorizationListener Interface to be notified about the result
     */
    public static void authorizeSdk(final OBTSdkAuthorizationListener listener)
    throws IllegalStateException {
        // Both manifest values must be present. Otherwise this throws instead of calling the
        // listener.
        if (applicationKey != null && applicationId != null) {
            ApiClient.getInstance().login(applicationKey, applicationId,
                    new ApiClient.ApiCallback<DeviceRecord>() {
                        @Override
                        public void onSuccess(DeviceRecord token) {
                            // The token is stored before the listener runs, so isSdkAuthorized is
                            // already true inside onSdkAuthorizationSuccess. The name field of the
                            // returned record is what gets stored.
                            tokenStore.putString(PreferenceKey.BEARER_TOKEN, token.getName());

                            if (listener != null) {
                                listener.onSdkAuthorizationSuccess();
                            }

                            Logger.logDebug("OTTO : bearer token obtained");
                        }

                        @Override
                        public void onFailure(int error, String message) {
                            Logger.logDebug("OTTO : bearer token error " + message);
                            if (listener != null) {
                                // Error -1 is reported as NO_INTERNET and any other error as
                                // UNAUTHORIZED. A null listener simply drops the result.
                                if (error == -1) {
                                    listener.onSdkAuthorizationFailed(OBTSdkAuthorizationListener.NO_INTERNET);
                                } else {
                                    listener.onSdkAuthorizationFailed(OBTSdkAuthorizationListener.UNAUTHORIZED);
                                }
                            }
                        }
                    });
        } else {
            throw new IllegalStateException("App ID or App Key not set. Have you forgot to call " +
                    "initialize first? Please see documentation for more details.");
        }
    }

    /**
     * This method is used to link a user to your application and receive a user token.
     * <br><br>
     * <b>Behaviour/Flow:</b><br>
     * When this method is called a new activity is launched in which the user can authorize
     * the application. The result is delivered to the given listener.
     *
     * @param listener A UserAuthorizationListener Interface to be notified about the result
     */
    public static void authorizeApplication(OBTUserAuthorizationListener listener)
            throws IllegalStateException {
        if (!isSdkAuthorized()) {
            throw new IllegalStateException("SDK authorization not found. Have you forgot to call " +
                    "authorizeSdk?");
        }

        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);
        // The listener is registered before the activity starts, because OBTActivity reports
        // failures through ApiClient.
        ApiClient.getInstance().setListener(listener);
        Intent intent = new Intent(appContext, OBTActivity.class);
        // Type 75 makes OBTActivity run the cloud authorization, with the bearer token as payload.
        intent.putExtra("com.elnovik.sdk.extra_obt_type", 75);
        intent.putExtra("com.elnovik.sdk.extra_obt_payload", bearerToken);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);

    }

    /**
     * Returns if the app is authorized by the current user.
     * @return boolean true if the user already authorized your app
     */
    public static boolean isAppAuthorizedByUser() {
        String userToken = tokenStore.getString(PreferenceKey.USER_TOKEN);
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);
        // Both tokens must be non-null and non-empty.
        return bearerToken != null && bearerToken.length() > 0
                && userToken != null && userToken.length() > 0;
    }

    /**
     * Returns if the app is authorized to use the SDK.
     * @return boolean true if the SDK authorization was obtained
     */
    public static boolean isSdkAuthorized() {
        // An empty stored token counts as not authorized.
        return tokenStore.getString(PreferenceKey.BEARER_TOKEN) != null
                && tokenStore.getString(PreferenceKey.BEARER_TOKEN).length() > 0;
    }

    /**
     * Removes a previously set OBTUserAuthorizationListener.
     */
    public static void removeOBTUserAuthorizationListener() {
        ApiClient.getInstance().clearListener();
    }

    /**
     * Returns if the device supports Bluetooth Low Energy.
     *
     * @return true if Bluetooth Low Energy is supported on this device.
     */
    public static boolean isBluetoothLowEnergySupported() {
        return brushManager.isBluetoothSupported();
    }

    /**
     * Returns if Bluetooth is turned on on the device.
     *
     * @return true if Bluetooth is turned on
     */
    public static boolean isBluetoothEnabled() {
        return brushManager.isBluetoothEnabled();
    }

    /**
     * Requests the activation of Bluetooth on the device.
     * <br><br>
     * Please verify with the function isBluetoothEnabled if Bluetooth was activated.
     *
     */
    public static void requestBluetoothActivation() {
        brushManager.enableBluetooth();
    }

    /**
     * Checks if Bluetooth is supported and turned on.
     */
    public static boolean isBluetoothAvailableAndEnabled() {
        return brushManager.isBluetoothSupported() && brushManager.isBluetoothEnabled();
    }

    /**
     * Tries to turn on Bluetooth.
     */
    public static void enableBluetooth() {
        brushManager.turnOnBluetooth();
    }

    /**
     * Tries to turn off Bluetooth.
     */
    public static void disableBluetooth() {
        brushManager.turnOffBluetooth();
    }

    /**
     * Starts scanning for nearby toothbrushes. Found brushes will be returned in
     * onNearbyBrushesFoundOrUpdated of the OBTBrushListener.
     * @throws IllegalStateException if the SDK is not authorized
     */
    public static void startScanning() throws IllegalStateException{
        if (!isSdkAuthorized()) {
            throw new IllegalStateException("SDK usage not authorized. Have you forgot to call " +
                    "authorizeSdk");
        }
        // The flag keeps repeated calls from restarting the scan. stopScanning always resets it
        // and calls stopScan, even when no scan runs.
        if (!scanning) {
            scanning = true;
            brushManager.startScan();
        }
    }

    /**
     * Stops the scan process.
     */
    public static void stopScanning() {
        scanning = false;
        brushManager.stopScan();
    }

    /**
     * This function will start the connection process to a toothbrush. The developer should
     * search for all toothbrushes by making use of the scanning functions.
     * If the developer selects a certain toothbrush, the selected one can simply be passed to this
     * function. The developer has to provide an implementation of OBTBrushListener in order to
     * be notified about the toothbrush changes.
     *
     * @param brush the brush to connect  to
     * @param forceUi if the UI should be forced to display
     * @throws IllegalStateException if try connect when not authorized to use this SDK
     */
    public static void connectToothbrush(@NonNull final OBTBrush brush, boolean forceUi)
            throws IllegalStateException {
        // Authorization is checked first, so an unauthorized call throws even for a null brush. A
        // null brush is then ignored.
        if (!isSdkAuthorized()) {
            throw new IllegalStateException("SDK usage not authorized. Have you forgot to call " +
                    "authorizeSdk?");
        }

        if (brush == null) {
            return;
        }

        // A brush with no stored record for its MAC address, or a forced UI, goes through
        // OBTActivity. Otherwise it connects directly.
        if (!isBrushKnown(brush) || forceUi) {
            startBrushActivity(brush);
        } else {
            connectKnownBrush(brush);
        }
    }

    /**
     * Sets the {@link OBTBrushListener} that is notified about toothbrush changes.
     *
     * @param listener the listener to be notified
     */
    public static void setOBTBrushListener(OBTBrushListener listener) {
        brushManager.setBrushListener(listener);
    }

    /**
     * Checks if a brush is already known by the SDK.
     *
     * @param brush the brush to be checked
     * @return {@literal true} if the brush is known, {@literal false} otherwise
     */
    public static boolean isBrushKnown(@NonNull OBTBrush brush) {
        return brush != null &&
                Database.getHandleDao().findByLocalHandleId(brush.getMacAddress()) != null;
    }

    private static void startBrushActivity(@NonNull OBTBrush brush) {
        Intent intent = new Intent(appContext, OBTActivity.class);
        // Type 41 makes OBTActivity show the connection fragment, with the MAC address as payload.
        intent.putExtra("com.elnovik.sdk.extra_obt_type", 41);
        intent.putExtra("com.elnovik.sdk.extra_obt_payload", brush.getMacAddress());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private static void connectKnownBrush(@NonNull OBTBrush brush) {
        brushManager.connectBrush(brush);
    }

    /**
     * If a toothbrush is connected then this method will simply disconnect it.
     */
    public static void disconnectToothbrush() {
        brushManager.disconnect();
    }

    /**
     * Checks if a toothbrush is currently connected.
     */
    public static boolean isConnected() {
        return brushManager.isBrushConnected();
    }


    /**
     * Checks if the app is currently scanning.
     */
    public static boolean isScanning() {
        // This reads the controller state, not the scanning flag, so the result can differ from
        // the flag kept by startScanning and stopScanning.
        return brushManager.isScanning();
    }

    /**
     * Retrieves a list of all nearby toothbrushes. Make sure scanning was started before.
     */
    public static List<OBTBrush> getNearbyToothbrushes() {
        return brushManager.getNearbyBrushes();
    }

    /**
     * If a toothbrush is currently connected, an OBTBrush instance is returned,
     * otherwise null.
     */
    public static OBTBrush getConnectedToothbrush() {
        GattConnection brush = brushManager.getBleDevice();
        // Each call builds a new OBTBrush, with a database lookup. Compare results with equals,
        // not ==.
        return brush == null ? null : new OBTBrush(brush);
    }

    /**
     * Checks if a network connection is established.
     */
    public static boolean isOnline(Context context) {
        return NetworkUtil.isNetworkConnected(context);
    }

    /**
     * Fetches sessions of a user. If the user is authorized, meaning you called
     * 'authorizeApplication' and got onUserAuthorizationSuccess returned, this method lets you
     * download sessions for that user. You can specify a time interval for which the sessions
     * should be fetched.
     * Please be sure to check if the user is authorized before calling this method.
     *
     * @param from The start date from which the sessions should be fetched
     * @param to   The end date to which the sessions should be fetched
     * @param listener The callback notifying your app about the result of the request.
     * @throws IllegalStateException if the application or user token is missing
     */
    public static void fetchUserSessions(long from, long to,
                                         final OBTCloudListener listener) throws IllegalStateException {
        String userToken = tokenStore.getString(PreferenceKey.USER_TOKEN);
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);
        // Preferences gives an empty string for a token never stored.
        if (bearerToken.isEmpty()) {
            throw new IllegalStateException("Application not authorized! Forgot to call 'initialize'?");
        }
        if (userToken.isEmpty()) {
            throw new IllegalStateException("Not authorized by user! Forgot to call 'authorizeApplication'?");
        }
        ApiClient.getInstance().fetchSessions(bearerToken, userToken, from, to,
                new ApiClient.ApiCallback<List<SessionRecord>>() {
                    @Override
                    public void onSuccess(List<SessionRecord> response) {
                        // Each record becomes one OBTSession, in the same order. A null listener
                        // drops the result.
                        List<OBTSession> sessions = new ArrayList<>(response.size());
                        for (SessionRecord dbSession : response) {
                            sessions.add(new OBTSession(dbSession));
                        }
                        if (listener != null) {
                            listener.onSessionsLoaded(sessions);
                        }
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        if (listener != null) {
                            listener.onFailure(error);
                        }
                    }
                });
    }

    /**
     * Fetches sessions of a user.
     * @param from The start date from which the sessions should be fetched
     * @param listener The callback notifying your app about the result of the request.
     */
    public static void fetchUserSessions(long from,
                                         final OBTCloudListener listener) throws IllegalStateException {
        String userToken = tokenStore.getString(PreferenceKey.USER_TOKEN);
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);
        if (bearerToken.isEmpty()) {
            throw new IllegalStateException("Application not authorized! Forgot to call 'initialize'?");
        }
        if (userToken.isEmpty()) {
            throw new IllegalStateException("Not authorized by user! Forgot to call 'authorizeApplication'?");
        }
        // Null is passed as the end of the interval. The listener must not be null, because here
        // it is called without a check.
        ApiClient.getInstance().fetchSessions(bearerToken, userToken, from, null,
                new ApiClient.ApiCallback<List<SessionRecord>>() {
                    @Override
                    public void onSuccess(List<SessionRecord> response) {
                        List<OBTSession> sessions = new ArrayList<>(response.size());
                        for (SessionRecord dbSession : response) {
                            sessions.add(new OBTSession(dbSession));
                        }
                        listener.onSessionsLoaded(sessions);
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        listener.onFailure(error);
                    }
        });
    }

}
