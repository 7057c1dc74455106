/*
 * Extends the base registry with zone, level and connectable-state scan decoders, the extended
 * cycle-data decoder, and an accelerometer decoder keyed by AccelerometerBatch.serviceUuid.
 */
package com.elnovik.sdk;

class FullDataRegistry extends GattDataRegistry {
    FullDataRegistry() {
        super();
        parsers.add(new ZoneCharacteristic.ZoneParser());
        parsers.add(new LevelCharacteristic.LevelParser());
        parsers.add(new ConnectableState.ConnectableStateParser());
        parsersByUuid.put(CycleData.CHARACTERISTIC_UUID,  new CycleData.ExtendedCycleDataParser());
        parsersByUuid.put(AccelerometerBatch.serviceUuid,  new AccelerometerBatch.AccelerometerParser());
    }
}
