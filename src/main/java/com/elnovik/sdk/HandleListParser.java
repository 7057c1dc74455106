/*
 * Turns a JSON array of handle objects into a list of HandleInfo in response order. Each object is
 * read field by field: unknown keys are skipped, and absent ones keep the HandleInfo defaults of 0
 * or null. An empty array yields an empty list.
 */
package com.elnovik.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class HandleListParser implements ResponseParser {
    public List<HandleInfo> parseHandles(InputStream responseStream) throws IOException {
        List<HandleInfo> handles = new ArrayList<>();
        JsonReader reader = new JsonReader(new InputStreamReader(responseStream));
        reader.beginArray();
        while (reader.hasNext()) {
            handles.add(readHandle(reader));
        }
        reader.endArray();
        // Closing the reader also closes the response stream.
        reader.close();
        return handles;
    }

    private HandleInfo readHandle(JsonReader reader) throws IOException {
        HandleInfo handle = new HandleInfo();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    handle.setId(reader.nextLong());
                    break;
                case "firmwareVersion":
                    handle.setFirmwareVersion(reader.nextInt());
                    break;
                case "type":
                    // A "type" that is not an integer, such as a text label, makes nextInt throw;
                    // the catch consumes it as a string and stores 0 instead.
                    try {
                        handle.setType(reader.nextInt());
                    } catch (Exception e) {
                        reader.nextString();
                        handle.setType(0);
                    }
                    break;
                case "protocolVersion":
                    handle.setProtocolVersion(reader.nextInt());
                    break;
                case "localHandleId":
                    handle.setLocalHandleId(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        // Each object must be closed before the outer loop asks hasNext for the next element.
        reader.endObject();

        return handle;
    }

    @Override
    public Object parse(InputStream responseStream) throws IOException {
        return parseHandles(responseStream);
    }
}
