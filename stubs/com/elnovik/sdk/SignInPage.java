// Stand-in for the web sign-in page (a sign-in service), served by CloudStandIn; not part of the SDK.
package com.elnovik.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web sign-in page that the cloud's /authorize points the SDK's web view at.
 * GET shows a form (a user name and a cancel link to the target WebViewFragment watches); POST
 * with a name issues a user token for that name and redirects to the completion target with it;
 * an empty name shows the form again with a message. Served by CloudStandIn at /signin.
 */
final class SignInPage implements HttpHandler {

    static final String COMPLETED = "https://auth.vendor.example/authorize/completed";
    static final String CANCELED = "https://auth.vendor.example/canceled";

    private final Map<String, String> users = new ConcurrentHashMap<>();

    /** The user name a token was issued for, or null for an unknown token. */
    String userOf(String userToken) {
        return userToken == null ? null : users.get(userToken);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, form(""));
            return;
        }
        String name = formValue(readAll(exchange.getRequestBody()), "name").trim();
        if (name.isEmpty()) {
            answer(exchange, 200, form("<p>Please enter a user name.</p>"));
            return;
        }
        String userToken = UUID.randomUUID().toString();
        users.put(userToken, name);
        exchange.getResponseHeaders().set("Location", COMPLETED + "?userToken=" + userToken);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String form(String message) {
        return "<html><body>" + message
                + "<form method=\"post\" action=\"/signin\"><input name=\"name\"/>"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<a href=\"" + CANCELED + "\">Cancel</a></body></html>";
    }

    static String formValue(String query, String key) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
