/*
 * Base for HTTP requests that carry a body, sent to the fixed URL given at construction; configure
 * streams the text from buildBody onto the connection.
 */
package com.elnovik.sdk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

abstract class BodyRequest<T> extends HttpRequest<T> {
    private final String url;

    BodyRequest(String url, ResponseParser<T> parser, String method) {
        super(method, parser);
        this.url = url;
    }

    @Override
    void configure(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setDoInput(true);
        DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
        // DataOutputStream.writeBytes keeps only the low eight bits of each char, so the body has
        // to be single-byte text.
        stream.writeBytes(buildBody());
        stream.flush();
        stream.close();
    }

    @Override
    String getPath() {
        return url;
    }

}
