// Stand-in for the SDK's cloud API server (in-process, 127.0.0.1); its licence check always refuses. Not part of the SDK.
package com.elnovik.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SDK's cloud API: an in-process HTTP server on 127.0.0.1 (ephemeral port) that
 * keeps what it is sent in memory, per signed-in user. /v1/bearertoken is the SDK's licence check
 * and always refuses (401). /v1/authorize points at the sign-in page (SignInPage, /signin), whose
 * user tokens open /v1/handles (GET, POST) and /v1/sessions (POST, GET ?from=&to=). Dates use the
 * SDK's pattern and are answered in UTC.
 */
public final class CloudStandIn {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final HttpServer server;
    private final SignInPage signIn = new SignInPage();
    private final AtomicLong nextId = new AtomicLong(1);
    // The server answers on one thread, so the lists need no locks.
    private final Map<String, List<JSONObject>> handles = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> sessions = new ConcurrentHashMap<>();

    private CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/signin", signIn);
        server.createContext("/v1/", exchange -> {
            try {
                route(exchange);
            } catch (JSONException | ParseException e) {
                SignInPage.answer(exchange, 400, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
    }

    public static CloudStandIn start() throws IOException {
        CloudStandIn cloud = new CloudStandIn();
        cloud.server.start();
        return cloud;
    }

    /** The API's base, as HttpRequest.BASE_URL takes it: http://127.0.0.1:port/v1 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    /** Points the SDK's requests (HttpRequest.BASE_URL) at this stand-in. */
    public void pointSdkHere() {
        HttpRequest.BASE_URL = baseUrl();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException, ParseException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/v1/bearertoken")) {
            SignInPage.answer(exchange, 401, error("invalid_client"));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            SignInPage.answer(exchange, 401, error("missing bearer token"));
            return;
        }
        if (path.equals("/v1/authorize")) {
            String page = baseUrl().replace("/v1", "/signin");
            SignInPage.answer(exchange, 200, new JSONObject().put("url", page).toString());
            return;
        }
        String user = signIn.userOf(exchange.getRequestHeaders().getFirst("X-User-Token"));
        if (user == null) {
            SignInPage.answer(exchange, 401, error("unknown user token"));
        } else if (path.equals("/v1/handles") && method.equals("POST")) {
            JSONObject handle = new JSONObject(SignInPage.readAll(exchange.getRequestBody()));
            handle.put("id", nextId.getAndIncrement());
            listOf(handles, user).add(handle);
            SignInPage.answer(exchange, 200, new JSONObject().put("handleId", handle.getLong("id"))
                    .put("localHandleId", handle.optString("localHandleId")).toString());
        } else if (path.equals("/v1/handles")) {
            SignInPage.answer(exchange, 200, new JSONArray(listOf(handles, user)).toString());
        } else if (path.equals("/v1/sessions") && method.equals("POST")) {
            JSONArray sent = new JSONArray(SignInPage.readAll(exchange.getRequestBody()));
            JSONArray ids = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject session = sent.getJSONObject(i);
                session.put("timeStart", format(parse(session.getString("timeStart"))));
                session.put("timeEnd", format(parse(session.getString("timeEnd"))));
                session.put("createDate", format(System.currentTimeMillis()));
                session.put("id", nextId.getAndIncrement());
                listOf(sessions, user).add(session);
                ids.put(session.getLong("id"));
            }
            SignInPage.answer(exchange, 200, ids.toString());
        } else if (path.equals("/v1/sessions")) {
            String query = exchange.getRequestURI().getRawQuery();
            long from = parse(SignInPage.formValue(query, "from"));
            String to = SignInPage.formValue(query, "to");
            long until = to.isEmpty() ? Long.MAX_VALUE : parse(to);
            JSONArray found = new JSONArray();
            for (JSONObject session : listOf(sessions, user)) {
                long start = parse(session.getString("timeStart"));
                if (start >= from && start <= until) {
                    found.put(session);
                }
            }
            SignInPage.answer(exchange, 200, new JSONObject().put("sessions", found).toString());
        } else {
            SignInPage.answer(exchange, 404, error("no such resource"));
        }
    }

    private static List<JSONObject> listOf(Map<String, List<JSONObject>> byUser, String user) {
        return byUser.computeIfAbsent(user, key -> new ArrayList<>());
    }

    private static long parse(String date) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date).getTime();
    }

    private static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    private static String error(String message) {
        return "{\"error\": " + JSONObject.quote(message) + "}";
    }
}
