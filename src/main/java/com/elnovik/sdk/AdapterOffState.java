/*
 * Session state for a powered-off adapter. When the adapter turns on, it hands control to a fresh
 * ConnectionState.
 */
package com.elnovik.sdk;

class AdapterOffState extends AbstractBrushState {

    AdapterOffState(ConnectionController brushContext) {
        // No connection exists in this state, so no brush is passed up.
        super(brushContext, null);
    }

    @Override
    public void onAdapterOn() {
        super.onAdapterOn();
        brushContext.attachSession(new ConnectionState(brushContext));
    }

    @Override
    public void onAdapterTurningOff() {
        Logger.logDebug("ICM:BRUSH : onAdapterTurningOff");
    }

    @Override
    public int getStep() {
        return 7;
    }
}
