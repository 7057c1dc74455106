/*
 * Registry that decodes cycle-data characteristics with the plain CycleDataParser.
 */
package com.elnovik.sdk;

class BasicDataRegistry extends GattDataRegistry {
    BasicDataRegistry() {
        parsersByUuid.put(CycleData.CHARACTERISTIC_UUID,  new CycleData.CycleDataParser());
    }
}
