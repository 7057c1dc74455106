package com.elnovik.sdk;

/**
 * This is the callback interface for OBTSDK.authorizeSdk function.
 * The app developer should implement it in order to receive the result of
 * the request.
 */
public interface OBTSdkAuthorizationListener {
    /**
     * Indicates an unauthorized request for underlying application.
     */
    int UNAUTHORIZED = 1;

    /**
     * Indicates an internet connection failed
     */
    int NO_INTERNET = 2;

    /**
     * Is called when the request was successful.
     */
    void onSdkAuthorizationSuccess();

    /**
     * Is called when the request failed.
     */
    void onSdkAuthorizationFailed(int failureCode);
}
