/*
 * Holds an eight-byte mode list for the MODES_UUID characteristic. It reads that list with one
 * read command and writes it as a ControlData command followed by the raw bytes. The nested Parser
 * rebuilds an instance from a received value one byte at a time, and GattDataRegistry maps
 * MODES_UUID to that parser.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A brush modes class representation.
 */
class BrushModes implements IGattData.Readable, IGattData.Writable {
    static final BrushModes DISABLED = new BrushModes((byte) 255);
    static final UUID MODES_UUID = new UUID(-6849694497504801453L, -9076917696285889214L);
    private final byte[] modes;

    /**
     * Always keeps exactly eight bytes. Shorter input is copied to the front and zero-padded, so
     * (1, 2) gives 1 2 0 0 0 0 0 0, while input longer than eight bytes is dropped and leaves all
     * zeros.
     */
    BrushModes(byte... modes){
        this.modes = new byte[0x08];
        Arrays.fill(this.modes, (byte) 0x00);
        if (modes.length <= this.modes.length) {
            System.arraycopy(modes, 0, this.modes, 0, modes.length);
        }
    }

    @Override
    public int getCode() {
        return 0x1C;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commands) {
        commands.add(GattCommand.createRead(MODES_UUID));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> commands) {
        if(modes == null || modes.length < 1) {
            return;
        }
        // The ControlData commands are appended first, so they run before the mode bytes are
        // written.
        new ControlData((byte) 55, (byte) 41).getWriteCommands(commands);
        commands.add(GattCommand.createWrite(MODES_UUID, modes));
    }



    @Override
    public String toString() {
        if (modes == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("modes: ");
        for (byte mode:modes) {
            result.append(mode).append(" ");
        }
        return result.toString();
    }

    static class Parser extends ByteDecoder {
        public BrushModes parseModes(byte[] code) {
            byte[] modes = new byte[0x08];
            for (int i = 0; i < modes.length; i++) {
                modes[i] = ByteUtils.firstByte(extract(code, i, 1, mask));
            }
            return new BrushModes(modes);
        }

        @Override
        public Object decode(byte[] args) {
            return parseModes(args);
        }
    }
}
