package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * GATT data that can be written to or read from the toothbrush.
 */
interface IGattData extends CodeProvider {

    /**
     * An {@link IGattData} that is written with {@link GattCommand}s.
     */
    interface Writable extends IGattData {

        /**
         * Fills the given list with the commands needed to write this data.
         *
         * @param commands the list of commands to fill up
         */
        void getWriteCommands(@NonNull List<GattCommand> commands);

    }

    /**
     * An {@link IGattData} that is read with {@link GattCommand}s.
     */
    interface Readable extends IGattData {

        /**
         * Fills the given list with the commands needed to read this data.
         *
         * @param commands the list of commands to fill up
         */
        void getReadCommands(@NonNull List<GattCommand> commands);

    }

}
