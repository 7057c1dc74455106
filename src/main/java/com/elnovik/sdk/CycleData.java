/*
 * Decodes one 16-byte cycle record. Reading it takes two steps: a control write that carries the
 * cycle index, followed by a read of the cycle characteristic. The base parser turns four-byte
 * second counts into epoch milliseconds and takes single fields by offset. The extended parser
 * then reinterprets bytes 12 to 15 as packed bit fields, which replaces the end time. toString
 * formats the result for display.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

class CycleData implements IGattData.Readable {

    final static CycleData INSTANCE = new CycleData();
    final static UUID CHARACTERISTIC_UUID = new UUID(-6849694480324932269l, -9076917696285889214l);

    /**
     * Only the requesting instance uses cycleIndex. Parsed instances always hold 0.
     */
    private final byte cycleIndex;

    private short duration;
    private long endTime;
    private byte status;
    private byte mode;
    private short highPressureTime;
    private byte pressureCount;
    private byte errorCode;
    private long startTime;

    /**
     * Starts as -1 from the base parser, which toString prints as "Not supported". Only
     * ExtendedCycleDataParser sets a real value.
     */
    private int sessionId;
    private int pressureFieldA;
    private int pressureFieldB;
    private int pressureFieldC;

    CycleData() {
        this((byte)0);
    }

    CycleData(byte cycleIndex) {
        this.cycleIndex = cycleIndex;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        // The control write (2, cycleIndex) is queued before the read, so it reaches the device
        // before the cycle characteristic is read.
        new ControlData((byte)2 ,cycleIndex).getWriteCommands(operations);
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
    }

    @Override
    public int getCode() {
        return 32;
    }

    short getDuration() {
        return duration;
    }

    byte getMode() {
        return mode;
    }

    short getHighPressureTime() {
        return highPressureTime;
    }

    byte getPressureCount() {
        return pressureCount;
    }

    long getStartTime() {
        return startTime;
    }

    int getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("CYCLE DATA:").append("\n");
        result.append("  Start time: ").append(DateFormat.format("kk:mm:ss d.MM.yyyy", startTime)).append("\n");
        // The second counts are multiplied by 1000 to get milliseconds for formatting. For
        // example, a duration of 125 becomes 125000 ms and prints as "02:05".
        result.append("  Duration: ").append(DateFormat.format("mm:ss", duration*1000)).append("\n");
        result.append("  High pressure time: ").append(DateFormat.format("mm:ss", highPressureTime*1000)).append("\n");
        result.append("  Pressure count: ").append(pressureCount).append("\n");
        result.append(" Session ID: ").append((sessionId == -1) ? "Not supported" : sessionId);
        return result.toString();
    }

    static class CycleDataParser extends ByteDecoder {

        @Override
        public CycleData parse(byte[] data) {
            // Every field below is taken from this 16-byte block by fixed offset.
            byte[] cycleData = decode(data, 0, 16, DataFormat.RAW);
            CycleData result = new CycleData();

            byte[] rawStartTime = ByteUtils.copyRange(cycleData, 0, 4);

            // times are stored as seconds since 1.1.2000
            int startTime = ByteUtils.bytesToInt(rawStartTime);

            Calendar startDate = Calendar.getInstance();
            // Month 0 is January in Calendar, so this sets midnight on 1 January 2000.
            startDate.set(2000, 0, 1, 0, 0, 0);
            // Clearing the milliseconds keeps results on whole seconds. The 2000-01-01 base uses
            // the default time zone, so the stored milliseconds depend on the device zone.
            startDate.set(Calendar.MILLISECOND, 0);
            // Adding the count as seconds lets Calendar carry into minutes, days and years. For
            // example, 3600 gives 01:00:00 on 1 January 2000.
            startDate.add(Calendar.SECOND, startTime);
            result.startTime = startDate.getTimeInMillis();

            result.duration = ByteUtils.bytesToShort(ByteUtils.copyRange(cycleData, 4, 2));
            result.errorCode = ByteUtils.firstByte(ByteUtils.copyRange(cycleData, 6, 1));
            result.mode = ByteUtils.firstByte(ByteUtils.copyRange(cycleData, 7, 1));
            result.highPressureTime = ByteUtils.bytesToShort(ByteUtils.copyRange(cycleData, 8, 2));
            result.pressureCount = ByteUtils.firstByte(ByteUtils.copyRange(cycleData, 10, 1));
            result.status = ByteUtils.firstByte(ByteUtils.copyRange(cycleData, 11, 1));

            // The end time uses the same base and conversion as the start time, from bytes 12 to
            // 15.
            int endTime = ByteUtils.bytesToInt(ByteUtils.copyRange(cycleData, 12, 4));

            Calendar endDate = Calendar.getInstance();
            endDate.set(2000, 0, 1, 0, 0, 0);
            endDate.set(Calendar.MILLISECOND, 0);
            endDate.add(Calendar.SECOND, endTime);
            result.endTime = endDate.getTimeInMillis();

            // Marks the fields that the base layout lacks, so callers and toString can tell they
            // were not parsed.
            result.sessionId = -1;
            result.pressureFieldA = result.pressureFieldB = result.pressureFieldC = -1;

            return result;
        }
    }

    static class ExtendedCycleDataParser extends CycleDataParser {

        @Override
        public CycleData parse(byte[] data) {

            // The base parse runs first, so every shared field keeps its value; only the fields
            // set below change.
            CycleData result = super.parse(data);
            byte[] cycleData = decode(data, 0, 16, DataFormat.RAW);

            // Bytes 14 to 15 and 12 to 13 overlap the end-time bytes that the base parser read.
            byte[] sessionIdAndPressureA = ByteUtils.copyRange(cycleData, 14, 2);
            byte[] endTimeAndPressureB = ByteUtils.copyRange(cycleData, 12, 2);

            // Each two-byte group is split into a 13-bit field starting at bit 0 and a 3-bit field
            // starting at bit 13, counted as extractBytesBits counts them.
            result.sessionId = ByteUtils.extractBytesBits(sessionIdAndPressureA, 0, 13);
            result.pressureFieldC = ByteUtils.extractBytesBits(sessionIdAndPressureA, 13, 3);
            result.pressureFieldA = ByteUtils.extractBytesBits(endTimeAndPressureB, 0, 13);
            result.pressureFieldB = ByteUtils.extractBytesBits(endTimeAndPressureB, 13, 3);
            // Bytes 12 to 15 now hold these fields instead of a time, so the end time computed by
            // the base parse is replaced with -1.
            result.endTime = -1;

            return result;
        }
    }

}
