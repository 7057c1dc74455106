/*
 * Process-wide wrapper around a private SharedPreferences file. init must be called once with a
 * Context before getInstance. Calling getInstance first, or init twice, throws
 * IllegalStateException. Values are read and written by PreferenceKey, and only keys declared with
 * String values are accepted.
 */
package com.elnovik.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class Preferences {

    private static Preferences instance;

    static Preferences getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Preferences not initialized");
        }
        return instance;
    }

    static Preferences init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Preferences already initialized");
        }
        instance = new Preferences(context);
        return instance;
    }

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        this.preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    String getString(PreferenceKey key) {
        if (key.valueClass != String.class) {
            throw new IllegalArgumentException("wrong value class type");
        }
        // A key that was never stored reads as the empty string.
        return preferences.getString(key.key, "");
    }

    void putString(PreferenceKey key, String value) {
        if (key.valueClass != String.class) {
            throw new IllegalArgumentException("wrong value class type");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key.key, value);
        // commit() writes synchronously, so the value is persisted by the time putString returns.
        editor.commit();
    }

}
