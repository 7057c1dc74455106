/*
 * Read-and-notify characteristic reporting which sector is current. SectorParser decodes the first
 * byte of a buffer: -1 becomes LAST_SECTOR and 0 to 7 become SECTOR_1 to SECTOR_8. SectorAltParser
 * decodes the byte at position 15 with mask 7: 1 to 6 become SECTOR_1 to SECTOR_6 and 7 becomes
 * LAST_SECTOR. Both keep the raw byte next to the mapped Sector, and any unmapped value becomes
 * NO_SECTOR.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class SectorCharacteristic implements IGattData.Readable, CodeProviderMarker {
    static final SectorCharacteristic INSTANCE = new SectorCharacteristic();
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694617763885741L, -9076917696285889214L);
    /**
     * Raw byte as decoded, kept even when it maps to NO_SECTOR.
     */
    private final byte code;
    private final Sector sector;

    SectorCharacteristic() {
        this((byte) 0, Sector.NO_SECTOR);
    }

    private SectorCharacteristic(byte code, Sector sector) {
        this.code = code;
        this.sector = sector;
    }

    @Override
    public int getCode() {
        return 24;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        // Queues a one-off read, then a notify command for the same characteristic, in that order.
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    Sector getSector() {
        return this.sector;
    }

    static class SectorParser extends ByteDecoder {
        SectorParser() {
        }

        public SectorCharacteristic parseSector(byte[] bytes) {
            byte[] bs = this.extract(bytes, 0, 1, SINGLE_BYTE_MASK);
            byte b = ByteUtils.firstByte(bs);
            Sector s;
            // byte is signed, so 0xFF arrives as -1. Other negative values, and values of 8 or
            // more, fall to NO_SECTOR.
            switch (b) {
                case -1:
                    s = Sector.LAST_SECTOR;
                    break;
                case 0:
                    s = Sector.SECTOR_1;
                    break;
                case 1:
                    s = Sector.SECTOR_2;
                    break;
                case 2:
                    s = Sector.SECTOR_3;
                    break;
                case 3:
                    s = Sector.SECTOR_4;
                    break;
                case 4:
                    s = Sector.SECTOR_5;
                    break;
                case 5:
                    s = Sector.SECTOR_6;
                    break;
                case 6:
                    s = Sector.SECTOR_7;
                    break;
                case 7:
                    s = Sector.SECTOR_8;
                    break;
                default:
                    s = Sector.NO_SECTOR;
            }

            return new SectorCharacteristic(b, s);
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseSector(buffer);
        }
    }

    static class SectorAltParser extends ByteDecoder {
        SectorAltParser() {
        }

        public SectorCharacteristic parseSectorAlt(byte[] bytes) {
            // This switch never produces SECTOR_7 or SECTOR_8: 7 maps to LAST_SECTOR, and 0 or any
            // other value maps to NO_SECTOR.
            byte[] bs = this.extract(bytes, 15, 1, new byte[]{7});
            byte b = ByteUtils.firstByte(bs);
            Sector s;
            switch (b) {
                case 1:
                    s = Sector.SECTOR_1;
                    break;
                case 2:
                    s = Sector.SECTOR_2;
                    break;
                case 3:
                    s = Sector.SECTOR_3;
                    break;
                case 4:
                    s = Sector.SECTOR_4;
                    break;
                case 5:
                    s = Sector.SECTOR_5;
                    break;
                case 6:
                    s = Sector.SECTOR_6;
                    break;
                case 7:
                    s = Sector.LAST_SECTOR;
                    break;
                default:
                    s = Sector.NO_SECTOR;
            }

            return new SectorCharacteristic(b, s);
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseSectorAlt(buffer);
        }
    }

    /**
     * value is the zero-based index for SECTOR_1 to SECTOR_8. NO_SECTOR shares 0 with SECTOR_1, so
     * value alone cannot tell them apart. LAST_SECTOR uses 100.
     */
    enum Sector {
        SECTOR_1(0),
        SECTOR_2(1),
        SECTOR_3(2),
        SECTOR_4(3),
        SECTOR_5(4),
        SECTOR_6(5),
        SECTOR_7(6),
        SECTOR_8(7),
        NO_SECTOR(0),
        LAST_SECTOR(100);

        final int value;

        Sector(int value) {
            this.value = value;
        }
    }
}
