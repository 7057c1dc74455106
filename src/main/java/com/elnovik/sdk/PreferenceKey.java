/*
 * Keys for stored strings. Each key's stored name is its constant name, and Preferences checks its
 * value class before reads and writes.
 */
package com.elnovik.sdk;

enum PreferenceKey {

    AUTHORIZED_USER_TOKEN(String.class, ""),
    BEARER_TOKEN(String.class, ""),
    USER_TOKEN(String.class, "");

    protected final String key;
    protected final Class<?> valueClass;
    protected final Object defaultValue;

    PreferenceKey(Class<?> valueClass, Object defaultValue) {
        this.key = name();
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
    }

}
