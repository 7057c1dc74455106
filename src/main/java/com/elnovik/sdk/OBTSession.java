package com.elnovik.sdk;

/**
 * Represents a brushing session. If user sessions are downloaded with
 * {@link OBTSDK#fetchUserSessions}, a list of OBTSession entities will be provided.
 * OBTSession is created from a received record and holds the corresponding fields.
 */
public class OBTSession {

    /*
     * The fields represent the result
     * fields provided by the API.
     */
    private long id;

    private long brushingTime;

    private long start;

    private long end;

    private float batteryLevel;

    private int pressureEventCount;

    private long pressureDuration;

    private long sessionDuration;

    private int preferredBrushMode;

    /**
     * This is kept as the string taken from the record label, not as a parsed date.
     */
    private String createDate;

    private long handleId;

    private long handleSessionId;

    /**
     * Every field stays at zero and createDate stays null.
     */
    OBTSession() { }

    OBTSession(SessionRecord dbSession) {
        // Fields are taken from the record getters as they stand. batteryLevel is not among them
        // and keeps its default of zero. No setters exist, so a session never changes after
        // construction.
        brushingTime = dbSession.getBrushingDuration();
        start = dbSession.getTimeStart();
        end = dbSession.getTimeEnd();
        pressureEventCount = dbSession.getPressureCount();
        preferredBrushMode = dbSession.getPreferredBrushMode();
        pressureDuration = dbSession.getPressureTime();
        id = dbSession.getId();
        createDate = dbSession.getCreateDate();
        handleId = dbSession.getHandleId();
        handleSessionId = dbSession.getHandleSessionId();
    }

    /**
     * Get the session's brushing time.
     *
     * @return the session's brushing time
     */
    public long getBrushingTime() {
        return brushingTime;
    }

    /**
     * Returns the timestamp when the brushing has started.
     *
     * @return the session's timestamp when brushing has started
     */
    public long getStart() {
        return start;
    }

    /**
     * Get the timestamp when brushing has ended.
     *
     * @return the session's timestamp when brushing has ended
     */
    public long getEnd() {
        return end;
    }

    /**
     * Get the battery level of the toothbrush for this session.
     *
     * @return the battery level
     */
    public float getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Get the session's id.
     *
     * @return the session's id
     */
    public long getId() {
        return id;
    }

    /**
     * Get the session's pressure event count.
     *
     * @return the session's pressure event count
     */
    public int getPressureEventCount() {
        return pressureEventCount;
    }

    /**
     * Get the session's pressure duration.
     * @return the session's pressure duration
     */
    public long getPressureDuration() {
        return pressureDuration;
    }

    /**
     * Get the session's preferred brush mode.
     *
     * @return the session's preferred brush mode
     */
    public int getPreferredBrushMode() {
        return preferredBrushMode;
    }

    /**
     * Get the session's created date.
     *
     * @return the session's created date
     */
    public String getCreateDate() {
        return createDate;
    }

    /**
     * Returns the handle Id that corresponds to the toothbrush of this session.
     *
     * @return the handle Id of this session
     */
    public long getHandleId() {
        return handleId;
    }

    /**
     * Returns the handle session Id.
     *
     * @return the handle session Id
     */
    public long getHandleSessionId() {
        return handleSessionId;
    }

}
