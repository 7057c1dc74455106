/*
 * Reads the "url" field from a JSON object response and returns it, or "" when the object has no
 * such field; other fields are skipped. parse delegates to parseUrl.
 */
package com.elnovik.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class AuthorizeResponseParser implements ResponseParser {

    public String parseUrl(InputStream responseStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(responseStream));
        String token = "";
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals("url")) {
                // Reading stops at the first "url"; later fields are never consumed, and closing
                // the reader ends the stream anyway.
                token = reader.nextString();
                break;
            } else {
                reader.skipValue();
            }
        }

        reader.close();
        return token;
    }

    @Override
    public Object parse(InputStream responseStream) throws IOException {
        return parseUrl(responseStream);
    }
}
