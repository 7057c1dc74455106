package com.elnovik.sdk;

import java.util.Map;

/**
 * Requests the authorization URL.
 */
class AuthorizeRequest extends JsonRequest<String> {

    private String authCode;

    /**
     * Only the auth code is sent, in the params; the query is empty.
     */
    AuthorizeRequest(String authCode) {
        super("/authorize", new AuthorizeResponseParser());
        this.authCode = authCode;
    }

    @Override
    String getQuery() {
        return "";
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(authCode);
    }
}
