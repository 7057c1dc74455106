package com.elnovik.sdk;

/**
 * This is the callback interface for OBTSDK.authorizeApplication functions.
 * The app developer should implement it in order to receive the result of
 * the request.
 */
public interface OBTUserAuthorizationListener {
    /**
     * Indicates an unauthorized request for underlying application.
     */
    int SDK_UNAUTHORIZED = 1;

    /**
     * Indicates an internet connection failed
     */
    int NO_INTERNET = 2;

    /**
     * Indicates that the application was not authorized
     */
    int APPLICATION_UNAUTHORIZED = 3;

    /**
     * Is called when the request was successful.
     */
    void onUserAuthorizationSuccess();

    /**
     * Is called when the request failed.
     */
    void onUserAuthorizationFailed(int failureCode);
}
