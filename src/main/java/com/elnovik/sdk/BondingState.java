package com.elnovik.sdk;

class BondingState extends AbstractBrushState {


    BondingState(ConnectionController contextSource) {
        super(contextSource, null);
    }

    @Override
    public void onAdapterOn() {

        super.onAdapterOn();
        // The adapter coming on hands the context to a fresh ConnectionState.
        brushContext.attachSession(new ConnectionState(brushContext));
    }


    @Override
    public int getStep() {
        return 8;
    }


}
