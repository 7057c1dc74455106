package com.elnovik.sdk;

import java.net.HttpURLConnection;

abstract class GetRequest<T> extends HttpRequest<T> {
    private final String urlPrefix;

    GetRequest(String urlPrefix, String operation, ResponseParser<T> parser) {
        super(operation, parser);
        this.urlPrefix = urlPrefix;
    }

    @Override
    void configureConnection(HttpURLConnection connection) {

    }

    /**
     * Params are appended to the prefix verbatim, with no separator added.
     */
    @Override
    String getUrl() {
        return urlPrefix + getParams();
    }
}
