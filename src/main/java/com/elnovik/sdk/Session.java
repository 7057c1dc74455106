/*
 * Record of one brushing session. It is built either from a CycleData or, field by field, from a
 * table row by SessionDao.fromCursor. The CycleData constructor scales both durations by 1000 and
 * derives timeEnd from them. The setters let the DAO fill in the row id, the handle id and the dao
 * id. The Timestamped value is the row id, not a time.
 */
package com.elnovik.sdk;

class Session implements Timestamped {
    /**
     * id is set only by SessionDao.fromCursor, so it stays 0 for sessions built from CycleData.
     */
    private long id, handleId, daoId, handleSessionId, timeStart, timeEnd, pressureTime, brushingDuration;
    private int pressureCount, preferredBrushMode;

    Session() {
    }

    Session(CycleData cycleData) {
        this.handleSessionId = cycleData.getSessionId();
        this.timeStart = cycleData.getStartTime();
        // Both durations are seconds on the brush and milliseconds here, so timeEnd is timeStart
        // plus brushingDuration.
        this.pressureTime = cycleData.getHighPressureTime() * 1000;
        this.brushingDuration = cycleData.getDuration() * 1000;
        this.pressureCount = cycleData.getPressureCount();
        this.preferredBrushMode = cycleData.getMode();
        // For example, a start of 1000 and a duration of 120 give brushingDuration 120000 and
        // timeEnd 121000.
        this.timeEnd = this.timeStart + this.brushingDuration;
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

    long getPressureTime() {
        return pressureTime;
    }

    void setPressureTime(long pressureTime) {
        this.pressureTime = pressureTime;
    }

    long getBrushingDuration() {
        return brushingDuration;
    }

    void setBrushingDuration(int brushingDuration) {
        this.brushingDuration = brushingDuration;
    }

    int getPressureCount() {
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

    @Override
    public long getTimestamp() {
        // Returns the row id, so this is 0 until the session has been loaded from the table.
        return id;
    }

    long getDaoId() {
        return daoId;
    }

    void setDaoId(long daoId) {
        this.daoId = daoId;
    }
}
