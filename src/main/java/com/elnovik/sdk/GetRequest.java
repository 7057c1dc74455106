/*
 * Base for HTTP requests without a body, whose path is the URL prefix with getQuery's text
 * appended directly, with no separator added.
 */
package com.elnovik.sdk;

import java.net.HttpURLConnection;

abstract class GetRequest<T> extends HttpRequest<T> {
    private final String urlPrefix;

    GetRequest(String urlPrefix, String method, ResponseParser<T> parser) {
        super(method, parser);
        this.urlPrefix = urlPrefix;
    }

    /**
     * Left empty because nothing is written to a GET connection.
     */
    @Override
    void configure(HttpURLConnection connection) {

    }

    @Override
    String getPath() {
        return urlPrefix + getQuery();
    }

    abstract String getQuery();

    /**
     * A GET sends no body.
     */
    @Override
    String buildBody() {
        return null;
    }
}
