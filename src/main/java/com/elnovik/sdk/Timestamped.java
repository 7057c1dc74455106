/*
 * Anything that can report a single long timestamp.
 */
package com.elnovik.sdk;

interface Timestamped {
    long getTimestamp();
}
