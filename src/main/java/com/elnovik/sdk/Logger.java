/*
 * Writes debug and error messages to the Android log under one tag, only while the enabled flag is
 * set.
 */
package com.elnovik.sdk;

import android.util.Log;

class Logger {

    /**
     * Starts false, and nothing shown here changes it.
     */
    private static boolean enabled = false;

    static void logDebug(String message) {
        if (enabled) {
            Log.d("ICM:LOG", message);
        }
    }

    static void logError(String message) {
        if (enabled) {
            Log.e("ICM:LOG", message);
        }
    }
}
