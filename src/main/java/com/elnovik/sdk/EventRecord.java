/*
 * Plain holder for one Event table row, with getters only.
 */
package com.elnovik.sdk;

class EventRecord implements Timestamped {
    private long id;
    private long sessionId;
    private String key;
    private String value;
    private String category;
    private String label;
    private long eventTime;

    long getSessionId() {
        return sessionId;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }

    String getCategory() {
        return category;
    }

    String getLabel() {
        return label;
    }

    long getEventTime() {
        return eventTime;
    }

    @Override
    public long getTimestamp() {
        // The row id serves as the Timestamped value, not eventTime, as in HandleRecord.
        return id;
    }
}
