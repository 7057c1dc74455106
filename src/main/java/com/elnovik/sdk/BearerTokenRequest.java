/*
 * GET of /bearertoken that sends the API key and client id as query parameters rather than
 * headers; TokenParser turns the response into a DeviceRecord.
 */
package com.elnovik.sdk;

import android.net.Uri;

import java.util.Map;

class BearerTokenRequest extends JsonRequest<DeviceRecord> {

    private final String apiKey;
    private final String clientId;

    BearerTokenRequest(String apiKey, String clientId) {
        super("/bearertoken", new TokenParser());
        this.apiKey = apiKey;
        this.clientId = clientId;
    }

    @Override
    String getQuery() {

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("key", apiKey);
        uriBuilder.appendQueryParameter("id", clientId);

        // With no scheme or path set, the built Uri renders as just the query, beginning with "?".
        return uriBuilder.build().toString();
    }

    @Override
    Map<String, String> getHeaders() {
        return null;
    }
}
