package com.elnovik.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the top-level JSON array of new session ids that the cloud answers to an upload.
 */
class SessionIdsParser implements ResponseParser<List<Long>> {
    @Override
    public List<Long> parse(InputStream responseStream) throws IOException {
        List<Long> ids = new ArrayList<>();
        JsonReader reader = new JsonReader(new InputStreamReader(responseStream));
        reader.beginArray();
        while (reader.hasNext()) {
            ids.add(reader.nextLong());
        }
        reader.endArray();
        reader.close();
        return ids;
    }
}
