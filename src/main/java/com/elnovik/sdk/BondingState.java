package com.elnovik.sdk;

class BondingState extends AbstractBrushState {


    BondingState(ConnectionController contextSource) {
        super(contextSource, null);
    }

    @Override
    public void onDisconnected() {

        super.onDisconnected();
        // A disconnect while bonding hands the context to a fresh ConnectionState.
        brushContext.attachSession(new ConnectionState(brushContext));
    }


    @Override
    public int getTimeout() {
        return 8;
    }


}
