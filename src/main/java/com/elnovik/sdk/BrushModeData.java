/*
 * Reads a brush mode byte and maps it to a level from 1 to 7, or to 0 for any value that isn't
 * recognized. The two parsers read different layouts. BrushModeParser takes the first byte of its
 * reply, where 0x01 to 0x07 are the levels. BrushModeBitsParser takes byte 15 of a longer record
 * through mask 0x38, where the levels are multiples of 8. getReadCommands queues a read and a
 * notify on uuid. Each result keeps the raw byte alongside the derived level.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class BrushModeData implements IGattData.Readable, CodeProviderMarker {

    final static BrushModeData instance = new BrushModeData();
    final static UUID uuid = new UUID(-6849694613468918445L, -9076917696285889214L);

    private final byte rawMode;
    private final int modeLevel;

    BrushModeData() {
        this((byte) 0x00, 0);
    }

    private BrushModeData(byte rawMode, int modeLevel) {
        this.rawMode = rawMode;
        this.modeLevel = modeLevel;
    }

    @Override
    public int getCode() {
        return 23;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commands) {
        commands.add(GattCommand.createRead(uuid));
        commands.add(GattCommand.createNotify(uuid));
    }

    static class BrushModeParser extends ByteDecoder {
        @Override
        public BrushModeData parse(byte[] bytes) {

            // After decoding, only values 1 to 7 count as levels; 0 or anything above 7 yields
            // level 0.
            byte[] brushModeBytes = decodeRange(bytes, 0, 1, mask);
            byte rawMode = ByteUtils.firstByte(brushModeBytes);
            int modeLevel;
            switch (rawMode) {
                case 0x01:
                    modeLevel = 1;
                    break;
                case 0x02:
                    modeLevel = 2;
                    break;
                case 0x03:
                    modeLevel = 3;
                    break;
                case 0x04:
                    modeLevel = 4;
                    break;
                case 0x05:
                    modeLevel = 5;
                    break;
                case 0x06:
                    modeLevel = 6;
                    break;
                case 0x07:
                    modeLevel = 7;
                    break;
                default:
                    modeLevel = 0;
            }
            return new BrushModeData(rawMode, modeLevel);
        }
    }

    static class BrushModeBitsParser extends ByteDecoder {
        @Override
        public BrushModeData parse(byte[] bytes) {

            // The cases are the multiples of 8 from 0x08 to 0x38, the values that fit under mask
            // 0x38. The level is therefore the byte divided by 8; for example, 0x28 gives level 5.
            byte[] brushModeBytes = decodeRange(bytes, 15, 1, new byte[]{0x38});
            byte rawMode = ByteUtils.firstByte(brushModeBytes);
            int modeLevel;
            switch (rawMode) {
                case 0x08:
                    modeLevel = 1;
                    break;
                case 0x10:
                    modeLevel = 2;
                    break;
                case 0x18:
                    modeLevel = 3;
                    break;
                case 0x20:
                    modeLevel = 4;
                    break;
                case 0x28:
                    modeLevel = 5;
                    break;
                case 0x30:
                    modeLevel = 6;
                    break;
                case 0x38:
                    modeLevel = 7;
                    break;
                // 0x00, and any byte that isn't one of those multiples, falls to level 0.
                default:
                    modeLevel = 0;
            }
            return new BrushModeData(rawMode, modeLevel);
        }
    }
}
