/*
 * Packs four alert and timer flags into a single byte for TIMER_UUID and unpacks it again.
 * getWriteCommands sends a ControlData command and then that byte. The nested Parser reads the low
 * four bits back with the same bit layout, and GattDataRegistry maps TIMER_UUID to that parser.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class BrushTimerSettings implements IGattData.Readable, IGattData.Writable {
    static final BrushTimerSettings DEFAULT = new BrushTimerSettings();
    static UUID TIMER_UUID = new UUID(-6849694501799768749L, -9076917696285889214L);
    private final boolean pressureAlert;
    private final boolean timerPaused;
    private final boolean quadrantAlert;
    private final boolean sectorAlert;


    BrushTimerSettings() {
        this(true, false, true, false);
    }

    BrushTimerSettings(boolean pressureAlert, boolean timerPaused, boolean quadrantAlert, boolean sectorAlert) {
        this.pressureAlert = pressureAlert;
        this.timerPaused = timerPaused;
        this.quadrantAlert = quadrantAlert;
        this.sectorAlert = sectorAlert;
    }


    @Override
    public int getCode() {
        return 0x1B;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commands) {
        commands.add(GattCommand.createRead(TIMER_UUID));
    }

    @Override
    public void getWriteCommands(List<GattCommand> commands) {
        // Bits 1 and 4 are set when the pressure and quadrant alerts are on, and bits 2 and 8 when
        // the timer is not paused and the sector alert is off, so DEFAULT gives 1+2+4+8 = 15.
        byte code = 0;
        if (pressureAlert) {
            code |= 1;
        }
        if (!timerPaused) {
            code |= 2;
        }
        if (quadrantAlert) {
            code |= 4;
        }
        if (!sectorAlert) {
            code |= 8;
        }
        Logger.logDebug("ALEX: brush timer " + code);
        new ControlData((byte) 55, (byte) 40).getWriteCommands(commands);
        commands.add(GattCommand.createWrite(TIMER_UUID, new byte[] {code}));
    }



    static class Parser extends ByteDecoder {
        public BrushTimerSettings parseSettings(byte[] code) {
            // Only the low four bits count, and bits 2 and 8 are read inverted to match
            // getWriteCommands. So 15 yields the DEFAULT flags, and 0 yields pressure off, timer
            // paused, quadrant off and sector on.
            byte settings = ByteUtils.firstByte(extract(code, 0, 1, new byte[] {0x0F}));
            boolean pressureAlert = (settings & 1) == 1;
            boolean timerPaused =  (settings & 2) != 2;
            boolean quadrantAlert =  (settings & 4) == 4;
            boolean sectorAlert =  (settings & 8) != 8;
            return new BrushTimerSettings(pressureAlert, timerPaused, quadrantAlert, sectorAlert);
        }

        @Override
        public Object decode(byte[] args) {
            return parseSettings(args);
        }
    }
}
