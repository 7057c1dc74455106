package com.elnovik.sdk;

/**
 * Mutable holder for one session as sent to or received from the session API. Fields not set stay
 * 0 or null.
 */
class SessionRecord {

    private long startTime;
    private long endTime;
    private long cycleStart;
    private long cycleEnd;
    private long updatedAt;
    private int durationSeconds;
    private int pauseSeconds;
    private int pressureCount;
    private int score;
    private String label;

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    long getCycleStart() {
        return cycleStart;
    }

    void setCycleStart(long cycleStart) {
        this.cycleStart = cycleStart;
    }

    long getCycleEnd() {
        return cycleEnd;
    }

    void setCycleEnd(long cycleEnd) {
        this.cycleEnd = cycleEnd;
    }

    long getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Whole seconds. When built from a Session, the millisecond value is truncated by integer
     * division.
     */
    int getDurationSeconds() {
        return durationSeconds;
    }

    void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    int getPauseSeconds() {
        return pauseSeconds;
    }

    void setPauseSeconds(int pauseSeconds) {
        this.pauseSeconds = pauseSeconds;
    }

    int getPressureCount () {
        return pressureCount;
    }

    void setPressureCount(int pressureCount) {
        this.pressureCount = pressureCount;
    }

    int getScore() {
        return score;
    }

    void setScore(int score) {
        this.score = score;
    }

    /**
     * toSessionRecords never sets startTime or label, so uploaded records carry 0 and null there.
     */
    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }
}
