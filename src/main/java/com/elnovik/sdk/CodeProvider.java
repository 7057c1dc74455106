/*
 * Contract for types that report a fixed integer code via getCode.
 */
package com.elnovik.sdk;

interface CodeProvider {
    int getCode();
}
