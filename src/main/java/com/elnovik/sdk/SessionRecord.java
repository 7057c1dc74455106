/*
 * Plain holder for one brushing session in the shape sent to the server. Its fields are set
 * through setters and start at 0 or null. TokenSyncManager fills one record for each stored
 * session before uploading the list.
 */
package com.elnovik.sdk;

class SessionRecord {

    private long id;
    /**
     * Copied unchanged from the stored session's handle id.
     */
    private long handleId;
    /**
     * The session id as the handle reports it, kept apart from the record's own id.
     */
    private long handleSessionId;
    private long timeStart;
    private long timeEnd;
    /**
     * Filled by toSessionRecords as the stored value divided by 1000, dropping any remainder.
     */
    private int pressureTime;
    /**
     * Converted the same way as pressureTime. For example, a stored 125900 becomes 125.
     */
    private int brushingDuration;
    private int pressureCount;
    /**
     * Copied as an int from the stored session's preferred brush mode.
     */
    private int preferredBrushMode;
    private String createDate;

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    long getHandleId() {
        return handleId;
    }

    void setHandleId(long handleId) {
        this.handleId = handleId;
    }

    long getHandleSessionId() {
        return handleSessionId;
    }

    void setHandleSessionId(long handleSessionId) {
        this.handleSessionId = handleSessionId;
    }

    long getTimeStart() {
        return timeStart;
    }

    void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    long getTimeEnd() {
        return timeEnd;
    }

    void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    int getPressureTime() {
        return pressureTime;
    }

    void setPressureTime(int pressureTime) {
        this.pressureTime = pressureTime;
    }

    int getBrushingDuration() {
        return brushingDuration;
    }

    void setBrushingDuration(int brushingDuration) {
        this.brushingDuration = brushingDuration;
    }

    int getPressureCount () {
        return pressureCount;
    }

    void setPressureCount(int pressureCount) {
        this.pressureCount = pressureCount;
    }

    int getPreferredBrushMode() {
        return preferredBrushMode;
    }

    void setPreferredBrushMode(int preferredBrushMode) {
        this.preferredBrushMode = preferredBrushMode;
    }

    /**
     * toSessionRecords never sets id or createDate, so uploaded records carry 0 and null there.
     */
    String getCreateDate() {
        return createDate;
    }

    void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
