package com.elnovik.sdk;

/**
 * Server-side view of a handle, filled by HandleListParser and sent by uploadHandle. SessionManager
 * stores its id as the handle session id.
 */
class HandleInfo {
    private long id;
    private int firmwareVersion;
    private int type;
    private int protocolVersion;
    private String localHandleId;

    HandleInfo() {

    }

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    int getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    int getProtocolVersion() {
        return protocolVersion;
    }

    void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    String getLocalHandleId() {
        return localHandleId;
    }

    void setLocalHandleId(String localHandleId) {
        this.localHandleId = localHandleId;
    }
}
