/*
 * Local record of one brush handle as kept in the Handle table. HandleTable fills it through the
 * setters. The brush constructor derives it from live values and carries over the row id, server
 * id and preferred flag of a stored row with the same address. getTimestamp returns the row id,
 * which is 0 until the record is inserted.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

class HandleRecord implements Timestamped {

    /**
     * Row id, from the _id column.
     */
    private long handleId;
    private int firmwareVersion;
    private int handleType;
    private int protocolVersion;
    private String localHandleId;
    /**
     * Stored as 1 or 0 in the Preferred column.
     */
    private boolean preferred;
    /**
     * Server-side id, stored in the Handle_Id column; SessionManager.refreshSession only contacts
     * the server while it is 0.
     */
    private long handleSessionId;
    private String macAddress;

    HandleRecord() {

    }

    /**
     * Builds a record from the brush's current values. The handle id byte is masked with 0xFF,
     * so the local id reads as 0..255 and is never negative.
     */
    HandleRecord(@NonNull GattConnection brush) {
        firmwareVersion = brush.getFirmwareVersion().getValue();
        handleType = OBTBrush.mapTypeCode(brush.getHandleType());
        protocolVersion = brush.getProtocolVersion().getValue();
        macAddress = brush.getAddress();

        // Below 3 the local id is the one-byte id stored on the brush, otherwise the address.
        localHandleId = protocolVersion < 3 ? String.valueOf(brush.getHandleId().getValue() & 0xFF) : brush.getAddress();

        // HandleTable matches this against the Mac_Address column, ignoring case; with no match
        // the row id, server id and preferred flag stay 0, 0 and false.
        HandleRecord handleRecord = Database.getHandleDao().findByLocalHandleId(macAddress);
        if (handleRecord != null) {
            handleId = handleRecord.getTimestamp();
            handleSessionId = handleRecord.getHandleSessionId();
            preferred = handleRecord.isPreferred();
        }
    }

    void setHandleId(long handleId) {
        this.handleId = handleId;
    }

    int getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    int getProtocolVersion() {
        return protocolVersion;
    }

    void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    int getHandleType() {
        return handleType;
    }

    void setHandleType(int handleType) {
        this.handleType = handleType;
    }

    String getLocalHandleId() {
        return localHandleId;
    }

    void setLocalHandleId(String localHandleId) {
        this.localHandleId = localHandleId;
    }

    @Override
    public long getTimestamp() {
        return this.handleId;
    }

    boolean isPreferred() {
        return preferred;
    }

    void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    long getHandleSessionId() {
        return handleSessionId;
    }

    void setHandleSessionId(long handleSessionId) {
        this.handleSessionId = handleSessionId;
    }

    String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
