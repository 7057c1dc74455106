package com.elnovik.sdk;

import java.util.Map;

/**
 * Requests the authorization URL.
 */
class AuthorizeRequest extends JsonRequest<String> {

    private String bearerToken;

    /**
     * Only the bearer token is sent, in the headers; the query is empty.
     */
    AuthorizeRequest(String bearerToken) {
        super("/authorize", new AuthorizeResponseParser());
        this.bearerToken = bearerToken;
    }

    @Override
    String getQuery() {
        return "";
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken);
    }
}
