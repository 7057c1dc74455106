/*
 * Reads one JSON object from the response stream and returns its integer handleId, or -1 when no
 * such key is present.
 */
package com.elnovik.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class HandleIdParser implements ResponseParser {

    public Integer parseHandleId(InputStream is) throws IOException {
        // Stays -1 if the loop below never meets a handleId key.
        int handleId = -1;
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Stops at the first handleId key; other values before it, including nested objects,
            // are skipped whole. For example, {"a":1,"handleId":42} gives 42. A non-numeric value
            // makes nextInt throw.
            if (name.equals("handleId")) {
                handleId = reader.nextInt();
                break;
            } else {
                reader.skipValue();
            }
        }
        // Fields after the handleId are skipped, so endObject finds the object read to its end.
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
        // Closing the JsonReader also closes the reader wrapped around the given stream.
        reader.close();
        return handleId;
    }

    @Override
    public Object parse(InputStream is) throws IOException {
        return parseHandleId(is);
    }

}
