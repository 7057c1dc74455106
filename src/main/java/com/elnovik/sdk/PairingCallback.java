package com.elnovik.sdk;

/**
 * Told by {@link PairingStateHandler} which model's pairing instructions to show.
 */
interface PairingCallback {
    void onModel36Mode5();

    void onModel36Mode6();

    void onModel21Mode2();

    void onModel21Mode3();

    void onModel21Mode4();

    void onDefault();
}
