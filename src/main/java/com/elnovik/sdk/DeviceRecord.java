/*
 * Plain holder for a device's name, address and time stamp, of which only the name has a getter.
 */
package com.elnovik.sdk;

class DeviceRecord {
    private String name;
    private String address;
    private long timestamp;

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    void setAddress(String address) {
        this.address = address;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
