/*
 * GET of /handles that carries both the bearer and the user token in headers, with an empty query;
 * HandleListParser turns the response into HandleInfo objects.
 */
package com.elnovik.sdk;

import java.util.List;
import java.util.Map;

class HandleListRequest extends JsonRequest<List<HandleInfo>> {
    private final String bearerToken;
    private final String userToken;

    HandleListRequest(String bearerToken, String userToken) {
        super("/handles", new HandleListParser());
        this.bearerToken = bearerToken;
        this.userToken = userToken;
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String getQuery() {
        return "";
    }
}
