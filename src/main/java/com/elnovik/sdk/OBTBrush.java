package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Represents a toothbrush. Methods provided in this class allow retrieving information
 * about the toothbrush.
 */
public class OBTBrush {

    /**
     * An interface describing the possible handle types.
     * The handle types define the modes the user can run the handle in.
     */
    public interface Type {

        int UNKNOWN = -1;
        int D36_6_MODE = 1;
        int D36_5_MODE = 2;
        int D21_4_MODE = 41;
        int D21_3_MODE = 42;
        int D21_2A_MODE = 43;
        int D21_2B_MODE = 44;
        int D21_3_MODE_WHITENING = 45;
        int D21_1_MODE = 46;


    }

    /**
     * An interface describing the possible running modes.
     * It is mapped for all the brush types.
     */
    public interface Mode {

        int UNKNOWN = -1;
        int OFF = 0;
        int DAILY_CLEAN = 1;
        int SENSITIVE = 2;
        int MASSAGE = 3;
        int WHITENING = 4;
        int DEEP_CLEAN = 5;
        int TONGUE_CLEANING = 6;
    }

    /**
     * An interface describing the possible states a toothbrush can be in.
     */
    public interface State {

        int UNKNOWN = -1;

        int IDLE = 2;

        int BRUSHING = 3;

        int CHARGER = 4;

    }

    /**
     * An interface describing the sectors that can be reached during a brushing.
     */
    public interface Sector {

        int NO_SECTOR = -1;
        int LAST_SECTOR = 0;

        int SECTOR1 = 1;

        int SECTOR2 = 2;

        int SECTOR3 = 3;

        int SECTOR4 = 4;

        int SECTOR5 = 5;

        int SECTOR6 = 6;

        int SECTOR7 = 7;

        int SECTOR8 = 8;

    }

    private int handleType;

    private long handleId;

    private long knownHandleId;

    private String localHandleId;

    private String macAddress;

    private GattConnection brush;

    // Values kept for when no brush connection is available

    private int protocolVersion;

    private int firmwareVersion;

    /**
     * Raw state codes 2, 3 and 4 pass through unchanged. Any other value becomes State.UNKNOWN.
     */
    static int mapStateCode(DeviceState state) {
        switch (state.getState()) {
            case 2:
                return OBTBrush.State.IDLE;
            case 3:
                return OBTBrush.State.BRUSHING;
            case 4:
                return OBTBrush.State.CHARGER;
            default:
                return OBTBrush.State.UNKNOWN;
        }
    }

    /**
     * Raw type codes differ from the public Type values for the D21 handles: 65 to 70 map to 41 to
     * 46, so raw 65 becomes D21_4_MODE (41). Raw 1 and 2 keep their value, and anything else is
     * UNKNOWN.
     */
    static int mapTypeCode(ProgramData type) {
        switch (type.getValue()) {
            case 1:
                return OBTBrush.Type.D36_6_MODE;
            case 2:
                return OBTBrush.Type.D36_5_MODE;
            case 65:
                return OBTBrush.Type.D21_4_MODE;
            case 66:
                return OBTBrush.Type.D21_3_MODE;
            case 67:
                return OBTBrush.Type.D21_2A_MODE;
            case 68:
                return OBTBrush.Type.D21_2B_MODE;
            case 69:
                return Type.D21_3_MODE_WHITENING;
            case 70:
                return OBTBrush.Type.D21_1_MODE;
            default:
                return OBTBrush.Type.UNKNOWN;
        }
    }

    /**
     * Raw mode codes 0 to 6 match the public Mode values one to one. -1 and any other code give
     * Mode.UNKNOWN.
     */
    static int mapModeCode(BrushMode mode) {
        switch (mode.getMode()) {
            case 0:
                return OBTBrush.Mode.OFF;
            case 1:
                return OBTBrush.Mode.DAILY_CLEAN;
            case 2:
                return OBTBrush.Mode.SENSITIVE;
            case 3:
                return OBTBrush.Mode.MASSAGE;
            case 4:
                return OBTBrush.Mode.WHITENING;
            case 5:
                return OBTBrush.Mode.DEEP_CLEAN;
            case 6:
                return OBTBrush.Mode.TONGUE_CLEANING;
            case -1:
            default:
                return OBTBrush.Mode.UNKNOWN;
        }
    }

    /**
     * Without a connection nothing is known: versions and knownHandleId are -1, handleType is
     * UNKNOWN, macAddress stays null and handleId stays 0.
     */
    OBTBrush() {
        localHandleId = null;
        knownHandleId = -1L;
        brush = null;
        firmwareVersion = -1;
        protocolVersion = -1;
        handleType = Type.UNKNOWN;
    }

    OBTBrush(@NonNull GattConnection brush) {
        firmwareVersion = (int) brush.getFirmwareVersion().getValue();
        protocolVersion = brush.getProtocolVersion().getValue();
        macAddress = brush.getAddress();
        // Below protocol version 3 the handle is identified by the low byte of its handle id as a
        // decimal string, e.g. value 0x1A3 gives "163". From version 3 on, the MAC address is
        // used.
        localHandleId = protocolVersion < 3
                ? String.valueOf(brush.getHandleId().getValue() & 0xff)
                : brush.getAddress();
        handleType = mapTypeCode(brush.getHandleType());
        // Only a stored record for this MAC address fills knownHandleId and handleId. Without one,
        // both stay 0 here, not -1 as in the empty constructor.
        HandleRecord record = Database.getHandleDao().findByLocalHandleId(macAddress);
        if (record != null) {
            knownHandleId = record.getTimestamp();
            handleId = record.getHandleSessionId();
        }
        this.brush = brush;
    }

    /**
     * Get the name of the toothbrush type.
     *
     * @return the toothbrush name
     */
    public String getName() {
        return getTypeName(handleType);
    }

    /**
     * Get the MAC Address of the toothbrush.
     *
     * @return the toothbrush Mac Address
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Checks if the toothbrush is connected to the device.
     *
     * @return true if the toothbrush is connected, false otherwise
     */
    public boolean isConnected() {
        // A brush counts as connected only while its address matches, ignoring case, the device
        // the BrushManager currently holds.
        return brush != null
                && BrushManager.getInstance().getBleDevice() != null
                && BrushManager.getInstance().getBleDevice().getAddress().equalsIgnoreCase(brush.getAddress());
    }

    public int getRSSI() {
        return brush != null ? brush.getRssi() : -1;
    }

    /**
     * Get the locally stored handle Id of this toothbrush.
     *
     * @return the stored handle Id or {@literal 0} if no id is available
     */
    public long getHandleId() {
        return handleId;
    }

    /**
     * Returns a shortened handle Id of the toothbrush.
     *
     * @return a shortened handle ID
     */
    public String getLocalHandleId() {
        return localHandleId;
    }

    /**
     * Get the battery level of the toothbrush. If the toothbrush is not available then the
     * value will be negative.
     *
     * @return the battery level
     */
    public float getBatteryLevel() {
        return brush != null ? brush.getBatteryLevel().getValue() : -1f;
    }

    /**
     * Returns the current brushing time in milliseconds. If the toothbrush is not available then
     * a negative value will be returned.
     *
     * @return the brushing time in milliseconds
     */
    public long getBrushingTime() {
        // The brush reports whole seconds, so 120 becomes 120000 ms.
        return brush != null ? TimeUnit.SECONDS.toMillis(brush.getBrushingTime().getTime()) : -1;
    }

    /**
     * Returns the current toothbrush protocol version.
     *
     * @return the toothbrush protocol version
     */
    public int getProtocolVersion() {
        return brush != null ? brush.getProtocolVersion().getValue() : protocolVersion;
    }

    /**
     * Returns the current toothbrush firmware version.
     *
     * @return the toothbrush firmware version in its whole encoded form
     */
    public int getFirmwareVersion() {
        return brush != null ? (int) brush.getFirmwareVersion().getValue() : firmwareVersion;
    }

    /**
     * Returns the handle type of the toothbrush.
     *
     * @see com.elnovik.sdk.OBTBrush.Type
     */
    public int getHandleType() {
        // Without a connection this returns UNKNOWN, while getName and getAvailableModes still use
        // the type read at construction.
        return brush != null ? mapTypeCode(brush.getHandleType()) : Type.UNKNOWN;
    }

    /**
     * Returns the current brushing mode.
     *
     * @see com.elnovik.sdk.OBTBrush.Mode
     */
    public int getCurrentBrushMode() {
        return brush != null ? mapModeCode(brush.getBrushMode()) : Mode.UNKNOWN;
    }

    /**
     * Returns the current brush state. If the toothbrush is not available then a
     * negative value will be returned.
     *
     * @see com.elnovik.sdk.OBTBrush.State
     */
    public int getCurrentBrushState() {
        return brush != null ? mapStateCode(brush.getDeviceState()) : State.UNKNOWN;
    }

    /**
     * Returns the current pressure sensor of the toothbrush. If the brush is not available
     * then this value returns false.
     *
     * @return true if pressure is high, false otherwise
     */
    public boolean isHighPressure() {
        return brush != null && brush.getPressure().isHighPressure();
    }

    /**
     * Returns the current sector in which the toothbrush is located.
     * <br><br>
     * If unknown, this returns {@link Sector#NO_SECTOR}.
     *
     * @see com.elnovik.sdk.OBTBrush.Sector
     */
    public int getCurrentSector() {
        return brush != null ? mapSector(brush.getSector().getSector()) : Sector.NO_SECTOR;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the local handle id, compared ignoring case. MAC address and type are
        // not compared. Two brushes without a local handle id are equal.
        return (o instanceof OBTBrush)
                && (localHandleId == null ? ((OBTBrush) o).getLocalHandleId() == null
                        : localHandleId.equalsIgnoreCase(((OBTBrush) o).getLocalHandleId()));
    }

    @Override
    public int hashCode() {
        return localHandleId == null ? 0 : localHandleId.hashCode();
    }

    /**
     * Map a sector value provided by the brush to the corresponding one provided by
     * {@link com.elnovik.sdk.OBTBrush.Sector}.
     *
     * @param sector the sector value provided by the brush
     * @return the corresponding mapped sector value
     * @see com.elnovik.sdk.OBTBrush.Sector
     */
    static int mapSector(SectorCharacteristic.Sector sector) {
        // Each brush sector maps to the public Sector value of the same number. Any other enum
        // constant gives NO_SECTOR.
        switch (sector) {
            case LAST_SECTOR:
                return OBTBrush.Sector.LAST_SECTOR;
            case SECTOR_1:
                return OBTBrush.Sector.SECTOR1;
            case SECTOR_2:
                return OBTBrush.Sector.SECTOR2;
            case SECTOR_3:
                return OBTBrush.Sector.SECTOR3;
            case SECTOR_4:
                return OBTBrush.Sector.SECTOR4;
            case SECTOR_5:
                return OBTBrush.Sector.SECTOR5;
            case SECTOR_6:
                return OBTBrush.Sector.SECTOR6;
            case SECTOR_7:
                return OBTBrush.Sector.SECTOR7;
            case SECTOR_8:
                return OBTBrush.Sector.SECTOR8;
            default:
                return Sector.NO_SECTOR;
        }
    }

    /**
     * Returns the available modes for the current toothbrush.
     *
     * @return the list of available modes
     * @see OBTBrush.Mode
     */
    public int[] getAvailableModes() {
        return getAvailableModesForType(handleType);
    }

    /**
     * A new array is returned on every call, so callers may change it. Unknown types get only
     * DAILY_CLEAN, the same as D21_1_MODE. Modes are listed in a fixed order that is not numeric.
     */
    private static int[] getAvailableModesForType(int type) {
        switch (type) {
            case Type.D21_1_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN
                };
            case Type.D21_2A_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.SENSITIVE
                };
            case Type.D21_2B_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.MASSAGE
                };
            case Type.D21_3_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.SENSITIVE,
                        Mode.MASSAGE
                };
            case Type.D21_3_MODE_WHITENING:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.SENSITIVE,
                        Mode.WHITENING
                };
            case Type.D21_4_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.SENSITIVE,
                        Mode.WHITENING,
                        Mode.MASSAGE
                };
            case Type.D36_5_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.DEEP_CLEAN,
                        Mode.SENSITIVE,
                        Mode.WHITENING,
                        Mode.MASSAGE
                };
            case Type.D36_6_MODE:
                return new int[]{
                        Mode.DAILY_CLEAN,
                        Mode.DEEP_CLEAN,
                        Mode.SENSITIVE,
                        Mode.WHITENING,
                        Mode.MASSAGE,
                        Mode.TONGUE_CLEANING
                };
            default:
                return new int[] { Mode.DAILY_CLEAN };
        }
    }

    /**
     * Get a readable name of the handle type.
     *
     * @param type the handle type or {@link OBTBrush.Type#UNKNOWN}
     * @return a more readable name of the handle type
     * @see com.elnovik.sdk.OBTBrush.Type
     */
    private static String getTypeName(int type) {
        // The plain and whitening 3-mode types share one name, as do the two 2-mode types, so the
        // name alone does not identify the type.
        switch (type) {
            case Type.D36_6_MODE:
                return "BRIGHTBRUSH SmartSeries (6 Modes)";
            case Type.D36_5_MODE:
                return "BRIGHTBRUSH SmartSeries (5 Modes)";
            case Type.D21_4_MODE:
                return "BRIGHTBRUSH SmartSeries (4 Modes)";
            case Type.D21_3_MODE:
            case Type.D21_3_MODE_WHITENING:
                return "BRIGHTBRUSH SmartSeries (3 Modes)";
            case Type.D21_2A_MODE:
            case Type.D21_2B_MODE:
                return "BRIGHTBRUSH SmartSeries (2 Modes)";
            case Type.D21_1_MODE:
                return "BRIGHTBRUSH SmartSeries (1 Mode)";
            default:
                return "Unknown";
        }
    }


    GattConnection getBrush() {
        return brush;
    }
}
