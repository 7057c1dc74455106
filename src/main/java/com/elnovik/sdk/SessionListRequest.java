package com.elnovik.sdk;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SessionListRequest extends JsonRequest<List<SessionRecord>> {

    private String bearerToken;
    private String userToken;
    private long from;
    private Long to;

    SessionListRequest(String bearerToken, String userToken, long from, @Nullable Long to) {
        super("/sessions", new SessionListParser());

        this.bearerToken = bearerToken;
        this.userToken = userToken;
        this.from = from;
        this.to = to;
    }

    @Override
    Map<String, String> getHeaders() {
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String getQuery() {
        // Epoch milliseconds are formatted in the device's default time zone with a numeric offset
        // such as +0100, in Latin digits and the Gregorian calendar whatever the device's locale.
        // SessionListParser reads with the same pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("from", dateFormat.format(from));
        // With to null the range stays open and only from is sent.
        if (to != null) {
            uriBuilder.appendQueryParameter("to", dateFormat.format(to));
        }
        return uriBuilder.build().toString();
    }
}
