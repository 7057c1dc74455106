/*
 * Maps a program value to one PairingCallback method. 1 and 2 give the two model 36 modes, 65 to
 * 68 give the model 21 modes, and null or any other value gives onDefault; for example, 66 calls
 * onModel21Mode3.
 */
package com.elnovik.sdk;

class PairingStateHandler {

    private PairingCallback callback;

    /**
     * Leaves callback null, so handleState can only be used after construction through the other
     * constructor.
     */
    PairingStateHandler() {
    }

    PairingStateHandler(PairingCallback callback) {
        this.callback = callback;
    }

    void handleState(ProgramData programData) {
        if (programData == null) {
            callback.onDefault();
            return;
        }
        switch (programData.getValue()) {
            case 1:
                callback.onModel36Mode6();
                break;
            case 2:
                callback.onModel36Mode5();
                break;
            case 65:
                callback.onModel21Mode4();
                break;
            case 66:
                callback.onModel21Mode3();
                break;
            case 67:
            case 68:
                callback.onModel21Mode2();
                break;
            default:
                callback.onDefault();
                break;
        }
    }
}
