/*
 * Holds four accelerometer samples and builds them from a 20-byte value read from serviceUuid.
 * getReadCommands queues a read and a notify on that UUID. AccelerometerParser turns the bytes
 * that arrive into a new batch by splitting them into four 5-byte records: a 2-byte timestamp
 * followed by one signed byte each for x, y and z. The shared instance and the no-argument
 * constructor start with four zeroed samples, so toString has something to print before any data
 * is parsed.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class AccelerometerBatch implements IGattData.Readable {
    final static UUID serviceUuid = new UUID(-6849694600584016557L, -9076917696285889214L);
    /**
     * Shared default batch, holding four zeroed samples.
     */
    final static AccelerometerBatch instance = new AccelerometerBatch();

    /**
     * Every constructor shown fills this with exactly four samples.
     */
    private AccelerometerSample[] samples;

    AccelerometerBatch() {
        samples = new AccelerometerSample[]{
                new AccelerometerSample(),
                new AccelerometerSample(),
                new AccelerometerSample(),
                new AccelerometerSample()
        };
    }

    private AccelerometerBatch(AccelerometerSample[] samples) {
        this.samples = samples;
    }

    @Override
    public int getCode() {
        return 39;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> output) {
        // The one-off read is queued ahead of the notify request in the same list.
        output.add(GattCommand.createRead(serviceUuid));
        output.add(GattCommand.createNotify(serviceUuid));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        // Each sample prints as four labelled lines, opened by a newline and closed by a dashed
        // separator.
        for (AccelerometerSample sample : samples) {
            s.append("\nTimestamp: " + sample.timestamp + "\n");
            s.append("X: " + sample.x + "\n");
            s.append("Y: " + sample.y  + "\n");
            s.append("Z: " + sample.z  + "\n");
            s.append("-------------------------");
        }

        return s.toString();
    }

    static class AccelerometerParser extends ByteDecoder {
        @Override
        public AccelerometerBatch parse(byte[] bytes) {

            // The first 20 bytes go through decodeRange with fullMask before any field is taken.
            // The later timestamp decodes and the axis reads use this result, not the raw input.
            bytes = decodeRange(bytes, 0, 20, fullMask);


            // parse out 4 samples
            AccelerometerSample[] samples = new AccelerometerSample[4];

            // Record k starts at offset 5k. Bytes 5k and 5k+1 hold the timestamp, and 5k+2 to 5k+4
            // hold x, y and z. For sample 2 that means offsets 10-11 for the timestamp and 12, 13
            // and 14 for the axes.
            int timestamp = toUnsigned(ByteUtils.bytesToShort(decodeRange(bytes, 0, 2, pairMask)));
            samples[0] = new AccelerometerSample(timestamp, bytes[2], bytes[3], bytes[4]);

            timestamp = toUnsigned(ByteUtils.bytesToShort(decodeRange(bytes,  5 + 0, 2, pairMask)));
            samples[1] = new AccelerometerSample(timestamp, bytes[5 + 2], bytes[5 + 3], bytes[5 + 4]);

            timestamp = toUnsigned(ByteUtils.bytesToShort(decodeRange(bytes, 10 + 0, 2, pairMask)));
            samples[2] = new AccelerometerSample(timestamp, bytes[10 + 2], bytes[10 + 3], bytes[10 + 4]);

            timestamp = toUnsigned(ByteUtils.bytesToShort(decodeRange(bytes,  15 + 0, 2, pairMask)));
            samples[3] = new AccelerometerSample(timestamp, bytes[15 + 2], bytes[15 + 3], bytes[15 + 4]);

            return new AccelerometerBatch(samples);
        }
    }

    // parser helpers
    private static int toUnsigned(int n) {
        // Adds 65536 to a negative short to get its unsigned 16-bit value: -1 becomes 65535 and
        // -32768 becomes 32768. Values from 0 to 32767 pass through unchanged.
        if (n < 0) {
            return 65535 + n + 1;
        } else {
            return n;
        }
    }

    static class AccelerometerSample {
        final int timestamp;
        final byte x;
        final byte y;
        final byte z;

        AccelerometerSample(int timestamp, byte x, byte y, byte z) {
            this.timestamp = timestamp;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        AccelerometerSample() {
            timestamp = 0;
            x = 0;
            y = 0;
            z = 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Two samples are equal only when the timestamp and all three axis bytes match.
            if (obj != null && obj instanceof AccelerometerSample) {
                boolean timestampEquals = ((AccelerometerSample) obj).timestamp == this.timestamp;
                boolean x = ((AccelerometerSample) obj).x == this.x;
                boolean y = ((AccelerometerSample) obj).y == this.y;
                boolean z = ((AccelerometerSample) obj).z == this.z;
                return timestampEquals && x && y && z;
            }

            return false;
        }
    }
}
