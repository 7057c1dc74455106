/*
 * Adds zone, level and connectable-state scan decoders and the extended cycle-data decoder to the
 * base registry, without an accelerometer decoder.
 */
package com.elnovik.sdk;

class ModernDataRegistry extends GattDataRegistry {
    ModernDataRegistry() {
        super();
        parsers.add(new ZoneCharacteristic.ZoneParser());
        parsers.add(new LevelCharacteristic.LevelParser());
        parsers.add(new ConnectableState.ConnectableStateParser());
        parsersByUuid.put(CycleData.CHARACTERISTIC_UUID,  new CycleData.ExtendedCycleDataParser());

    }
}
