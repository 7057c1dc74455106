/*
 * Base for JSON REST calls. Subclasses supply the method through the constructor, and the path,
 * headers, body and connection setup through abstract methods. execute() opens a connection to the
 * base URL plus the path with the headers set, lets configure() finish it, then reads the status.
 * A 200 body goes to the ResponseParser, while any other status stores its error text as the
 * message. buildHeaders gives subclasses the standard JSON and bearer-token headers.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

abstract class HttpRequest<T> {

    private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };
    /**
     * Prefix for every request URL. getPath() is appended directly, so paths begin with a slash,
     * as in /handles.
     */
    protected static String BASE_URL = "https://api.brushcloud.example/v1";

    private String httpMethod;
    /**
     * May be null, in which case a 200 reply leaves the response body unset.
     */
    ResponseParser<T> parser;

    HttpRequest(String method, ResponseParser<T> parser) {
        this.httpMethod = method;
        this.parser = parser;
    }

    HttpURLConnection openConnection() throws IOException {
        String urlString = BASE_URL + getPath();
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(httpMethod);
        Map<String, String> headers = getHeaders();
        // A null or empty header map adds no request properties.
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        return connection;
    }

    /**
     * Call order matters: openConnection, then configure, then connect and read the status.
     * configure runs before connect so its settings apply to the request that is sent. Network
     * failures surface as IOException.
     */
    HttpResponse<T> execute() throws IOException {
        HttpURLConnection connection = openConnection();
        configure(connection);
        connection.connect();
        // Only exactly 200 counts as success; any other code, including other 2xx codes, takes the
        // error branch and sets only the message.
        int code = connection.getResponseCode();
        HttpResponse<T> response = new HttpResponse<>();
        response.setCode(code);
        InputStream is = null;
        try {
            if (code == 200) {
                if (parser != null) {
                    is = connection.getInputStream();
                    // Parser failures propagate, but the finally block still closes the stream.
                    response.setBody(parser.parse(is));
                }
            } else {
                is = connection.getErrorStream();
                // The error stream is null when the server sent no error body.
                if (is != null) {
                    String message = readBody(is);
                    response.setMessage(message);
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return response;
    }

    abstract void configure(HttpURLConnection connection) throws IOException;

    abstract Map<String, String> getHeaders();

    abstract String getPath();

    abstract String buildBody();

    /**
     * Joins lines without separators, so a two-line error body "a" and "b" becomes "ab".
     */
    protected String readBody(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder responseOutput = new StringBuilder();
        while ((line = br.readLine()) != null) {
            responseOutput.append(line);
        }
        br.close();
        return responseOutput.toString();
    }

    /**
     * Overload for calls that carry no user token; X-User-Token is then omitted.
     */
    Map<String, String> buildHeaders(@NonNull String bearerToken) {
        return buildHeaders(bearerToken, null);
    }

    Map<String, String> buildHeaders(@NonNull String bearerToken, @Nullable String userToken) {
        Map<String, String> headers = new HashMap<>();

        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + bearerToken);
        if (userToken != null) {
            headers.put("X-User-Token", userToken);
        }
        return headers;
    }

}
