/*
 * Maps raw Bluetooth bytes to decoded data objects in two ways. parseAll runs every decoder in the
 * parsers list over a scan record, while parse picks a single decoder by the characteristic's UUID
 * and hands it the characteristic value. The constructor fills both tables with the shared
 * decoders. Subclasses add their own after super() and can replace a UUID entry by putting the
 * same key again.
 */
package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

abstract class GattDataRegistry {
    /**
     * Scan-record decoders, run in list order. Index i of parseAll's result always comes from the
     * decoder at index i.
     */
    ArrayList<ByteDecoder<? extends CodeProviderMarker>> parsers = new ArrayList<>();
    /**
     * One decoder per characteristic UUID; a later put with the same UUID replaces the earlier
     * decoder.
     */
    HashMap<UUID, ByteDecoder<? extends IGattData>> parsersByUuid = new HashMap<>();

    GattDataRegistry() {
        parsers.add(new  BrushMode.BrushModeParser());
        parsers.add(new  BrushingTime.BrushingTimeParser());
        parsers.add(new  ShortValueData.ShortValueParser());
        parsers.add(new  DeviceState.DeviceStateParser());
        parsers.add(new  ProgramData.ProgramDataParser());
        parsers.add(new  ByteFlagData.ByteFlagParser());
        parsers.add(new  ByteValueData.ByteValueParser());
        parsers.add(new  StatusCharacteristic.StatusAltParser());
        parsers.add(new  BrushModeCharacteristic.BrushModeParser());
        parsers.add(new  SectorCharacteristic.SectorAltParser());
        parsers.add(new  BrushModeData.BrushModeBitsParser());
        parsers.add(new  StatusData.StatusParser());
        parsers.add(new  FlagData.FlagParser());
        parsers.add(new  AdvertisementType.AdvertisementTypeParser());

        parsersByUuid.put(ModeData.characteristicUuid,  new ModeData.ModeDataParser());
        parsersByUuid.put(BrushMode.CHARACTERISTIC_UUID,  new BrushMode.BrushModeAltParser());
        parsersByUuid.put(BrushingTime.CHARACTERISTIC_UUID,  new BrushingTime.BrushingTimeAltParser());
        parsersByUuid.put(BrushModes.MODES_UUID,  new BrushModes.Parser());
        parsersByUuid.put(BrushTimerSettings.TIMER_UUID,  new BrushTimerSettings.Parser());
        parsersByUuid.put(IntData.CHARACTERISTIC_UUID,  new IntData.IntDataParser());
        parsersByUuid.put(ControlData.CHARACTERISTIC_UUID,  new ControlData.ControlDataParser());
        parsersByUuid.put(DeviceState.CHARACTERISTIC_UUID,  new DeviceState.PairedStateParser());
        parsersByUuid.put(ProgramData.CHARACTERISTIC_UUID,  new ProgramData.ProgramDataRawParser());
        parsersByUuid.put(StatusCharacteristic.CHARACTERISTIC_UUID,  new StatusCharacteristic.StatusParser());
        parsersByUuid.put(SectorCharacteristic.CHARACTERISTIC_UUID,  new SectorCharacteristic.SectorParser());
        parsersByUuid.put(SectionCharacteristic.CHARACTERISTIC_UUID,  new SectionCharacteristic.SectionParser());
        parsersByUuid.put(ClockCharacteristic.CHARACTERISTIC_UUID,  new ClockCharacteristic.ClockParser());
        parsersByUuid.put(BrushModeData.uuid,  new BrushModeData.BrushModeParser());
        parsersByUuid.put(SettingData.uuid,  new SettingData.SettingParser());
        parsersByUuid.put(ProductInfoData.characteristicUuid,  new ProductInfoData.ProductInfoParser());
        parsersByUuid.put(BatteryLevelData.characteristicUuid,  new BatteryLevelData.BatteryLevelParser());
        parsersByUuid.put(ConfigData.uuid,  new ConfigData.ConfigParser());
        parsersByUuid.put(BrushStateCharacteristic.CHARACTERISTIC_UUID,  new BrushStateCharacteristic.BrushStateParser());
        parsersByUuid.put(FlagCharacteristic.CHARACTERISTIC_UUID,  new FlagCharacteristic.FlagParser());
    }

    CodeProvider[] parseAll(DeviceEvent data) {
        // The array length equals the decoder count, so a subclass that adds three scan decoders
        // gets three more entries than the base registry.
        CodeProvider[] result = new CodeProvider[parsers.size()];
        for (int i = 0, resultLength = result.length; i < resultLength; i++) {
            // A decoder returning anything other than a CodeProviderMarker makes this assignment
            // throw ClassCastException.
            result[i] = parsers.get(i).decode(data.getScanRecord());
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    CodeProvider parse(BluetoothGattCharacteristic data) {
        // A UUID with no registered decoder yields null rather than an exception, so parse returns
        // null for unknown characteristics.
        ByteDecoder<? extends IGattData> parser = parsersByUuid.get(data.getUuid());
        return parser == null ? null : parser.decode(data.getValue());
    }
}
