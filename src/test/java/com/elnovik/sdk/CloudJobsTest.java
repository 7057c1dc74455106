/*
 * Drives the SDK's cloud calls end to end under Robolectric against a CloudStandIn that setUp
 * starts and points the SDK at for each test. Each test calls the public OBTSDK entry points or
 * ApiClient directly, then spins the main looper with await until the callbacks land. Listener
 * results are recorded as strings in the shared heard list, so their order can be compared.
 * Sign-in flows open OBTActivity from the intent the SDK started and drive its WebView's client,
 * while http plays the browser's part against the sign-in page. Tokens are put into Preferences
 * between calls to move each check past its preconditions.
 */
package com.elnovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud jobs (SDK authorization, web sign-in, user sessions, isOnline) run as an app runs
 * them, with the cloud and its sign-in page played by CloudStandIn.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * One hour in milliseconds; sessions are spaced this far apart so a range bound can fall
     * between them.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Listener callbacks in arrival order, one entry per call, as "success" or "failed <code>";
     * JUnit builds a new test object per test, so each test starts with it empty.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Given to authorizeApplication by every sign-in path here, so all user-authorization outcomes
     * end up in heard.
     */
    private final OBTUserAuthorizationListener userListener = new OBTUserAuthorizationListener() {
        @Override
        public void onUserAuthorizationSuccess() {
            heard.add("success");
        }

        @Override
        public void onUserAuthorizationFailed(int failureCode) {
            heard.add("failed " + failureCode);
        }
    };
    private Application app;
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.initializeSdk();
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
    }

    /**
     * Also runs after tests that already stopped the cloud themselves, so stop is called twice in
     * those tests.
     */
    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void authorizeSdkIsRefusedByTheLicenceCheck() throws Exception {
        OBTSdkAuthorizationListener listener = new OBTSdkAuthorizationListener() {
            @Override
            public void onSdkAuthorizationSuccess() {
                heard.add("success");
            }

            @Override
            public void onSdkAuthorizationFailed(int failureCode) {
                heard.add("failed " + failureCode);
            }
        };
        // With the cloud up, the first call is expected to be refused as UNAUTHORIZED; once the
        // cloud is stopped, the same call reports NO_INTERNET instead.
        OBTSDK.authorizeSdk(listener);
        // Waiting for the first answer before stopping keeps the first request from meeting a
        // stopped cloud.
        await(() -> heard.size() == 1);
        cloud.stop();
        OBTSDK.authorizeSdk(listener);
        await(() -> heard.size() == 2);
        assertEquals(Arrays.asList("failed " + OBTSdkAuthorizationListener.UNAUTHORIZED,
                "failed " + OBTSdkAuthorizationListener.NO_INTERNET), heard);
        assertFalse(OBTSDK.isSdkAuthorized());

        // Robolectric's live package info, so the manifest meta-data can be changed for this part
        // of the test.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle declared = info.metaData;
        // A copy is edited rather than the declared bundle, and the declared one is put back in
        // finally.
        info.metaData = new Bundle(declared);
        info.metaData.remove("com.obt.sdk.ApplicationKey");
        try {
            // The SDK is initialized again with the key gone, and authorizeSdk is then expected to
            // throw IllegalStateException.
            SdkTestSupport.initializeSdk();
            OBTSDK.authorizeSdk(listener);
            fail("authorizeSdk ran without the app key");
        } catch (IllegalStateException expected) {
            // the manifest carries no ApplicationKey
        } finally {
            info.metaData = declared;
        }
    }

    @Test
    public void authorizeApplicationSignsTheUserInThroughTheWebPage() throws Exception {
        try {
            // No bearer token is in Preferences yet, so the call must throw before any sign-in
            // starts.
            OBTSDK.authorizeApplication(userListener);
            fail("authorizeApplication ran without a bearer token");
        } catch (IllegalStateException expected) {
            // behind the licence check
        }
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "bearer-of-the-test");
        OBTActivity activity = openSignIn();
        WebView webView = awaitWebView(activity);
        // The WebView is expected to have loaded the sign-in page, whose URL is derived from the
        // cloud's base URL.
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals(signInPage(), page);

        // The browser's part: an empty name gives the form again, and Back returns from it.
        assertTrue(http(page, "name=")[1].contains("Please enter a user name"));
        // Two history entries give the WebView somewhere to go back to, so Back is expected to
        // call goBack once and leave the activity open.
        shadowOf(webView).pushEntryToHistory(page);
        shadowOf(webView).pushEntryToHistory(page);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A non-empty name makes the page answer 302; its Location is given to the WebViewClient
        // as the next navigation, which it consumes (returns true) while marking the app
        // authorized.
        String[] signedIn = http(page, "name=ada");
        assertEquals("302", signedIn[0]);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signedIn[1]));
        assertTrue(OBTSDK.isAppAuthorizedByUser());
        // The listener hears nothing until the dialog's positive button is pressed and the looper
        // idles; that also finishes the activity.
        assertTrue(heard.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("success"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInCancelRefusalAndNoServerReachTheListener() throws Exception {
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, "bearer-of-the-test");
        OBTActivity activity = openSignIn();
        WebView webView = awaitWebView(activity);
        // The first absolute https link on the sign-in page is taken as its cancel link; loading
        // it through the client finishes the activity without authorizing.
        Matcher cancel = Pattern.compile("href=\"(https://[^\"]+)\"")
                .matcher(http(shadowOf(webView).getLastLoadedUrl(), null)[1]);
        assertTrue(cancel.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, cancel.group(1)));
        assertTrue(activity.isFinishing());
        assertFalse(OBTSDK.isAppAuthorizedByUser());

        // A blank bearer token is refused by /authorize.
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, " ");
        // The refusal is expected to reach the listener as the first entry in heard.
        openSignIn();
        await(() -> heard.size() == 1);
        // A second request is started and its listener removed before it answers, so that answer
        // must not reach heard; the activity it started is still built and run.
        OBTSDK.authorizeApplication(userListener);
        OBTSDK.removeOBTUserAuthorizationListener();
        Robolectric.buildActivity(OBTActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // ApiClient answers in order, so this answer comes after the silenced one.
        Answer<String> later = new Answer<>();
        // Once this later answer has arrived, the silenced one has been handled too, so heard
        // still holding one entry shows the removal held.
        ApiClient.getInstance().fetchAuthorizationUrl(" ", later);
        await(() -> later.code != null);
        assertEquals(1, heard.size());

        // With the cloud gone, the next sign-in fails as NO_INTERNET, after the earlier
        // blank-token refusal as SDK_UNAUTHORIZED.
        cloud.stop();
        openSignIn();
        await(() -> heard.size() == 2);
        assertEquals(Arrays.asList("failed " + OBTUserAuthorizationListener.SDK_UNAUTHORIZED,
                "failed " + OBTUserAuthorizationListener.NO_INTERNET), heard);
    }

    @Test
    public void fetchUserSessionsGivesTheUploadedSessionsInTheRange() throws Exception {
        Sessions missing = new Sessions();
        // With no tokens the call throws, and still with only a bearer token; signIn then supplies
        // the user token.
        expectIllegalState(() -> OBTSDK.fetchUserSessions(0L, missing));
        String bearer = "bearer-of-the-test";
        Preferences.getInstance().putString(PreferenceKey.BEARER_TOKEN, bearer);
        expectIllegalState(() -> OBTSDK.fetchUserSessions(0L, HOUR, missing));
        String userToken = signIn("ada");
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, userToken);

        // Saved so finally can restore the JVM-wide defaults changed below.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // The SDK sends local dates with their offset; the cloud answers in UTC. A Thai locale
        // (Buddhist calendar) uploads the sessions and fetches them back below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale thai = new Locale("th", "TH");
        Locale.setDefault(thai);
        try {
            // The three sessions start at start, start + HOUR and start + 2 * HOUR, each lasting
            // 150 000 ms; the non-zero milliseconds check that the exact start comes back.
            long start = 1_700_000_000_123L;
            Answer<List<Long>> uploaded = new Answer<>();
            ApiClient.getInstance().uploadSessions(bearer, userToken, Arrays.asList(
                    record(start, 1), record(start + HOUR, 2), record(start + 2 * HOUR, 3)), uploaded);
            await(() -> uploaded.code != null);
            assertEquals(3, uploaded.body.size());
            // The range fetch runs under the saved default locale; the open-ended fetch below runs
            // under the Thai locale again.
            Locale.setDefault(locale);

            Sessions range = new Sessions();
            // Range start + 1 to start + HOUR excludes the first session, which starts at start,
            // and includes the second, which starts exactly at start + HOUR even though it ends
            // 150 000 ms later; the third lies beyond, so exactly one comes back.
            OBTSDK.fetchUserSessions(start + 1, start + HOUR, range);
            await(() -> range.done);
            assertEquals(1, range.sessions.size());
            OBTSession session = range.sessions.get(0);
            // The id is the one the upload returned for the second record, and each record setter
            // reappears through a session getter, such as brushing duration as brushing time and
            // pressure count as event count.
            assertEquals((long) uploaded.body.get(1), session.getId());
            assertEquals(start + HOUR, session.getStart());
            assertEquals(start + HOUR + 150_000L, session.getEnd());
            assertEquals(120, session.getBrushingTime());
            assertEquals(7, session.getPressureDuration());
            assertEquals(3, session.getPressureEventCount());
            assertEquals(2, session.getPreferredBrushMode());
            assertEquals(11, session.getHandleId());
            assertEquals(2, session.getHandleSessionId());
            // The create date must be a timestamp with a four-digit year and a +0000 offset.
            assertTrue(session.getCreateDate().matches("\\d{4}-\\d\\d-\\d\\dT.*\\+0000"));

            Locale.setDefault(thai);
            Sessions open = new Sessions();
            // The open-ended form from start + 1 returns the second and third sessions, in start
            // order.
            OBTSDK.fetchUserSessions(start + 1, open);
            await(() -> open.done);
            assertEquals(Arrays.asList(2L, 3L), Arrays.asList(open.sessions.get(0).getHandleSessionId(),
                    open.sessions.get(1).getHandleSessionId()));
            assertEquals(start + HOUR, open.sessions.get(0).getStart());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }

        // An unknown user token makes the cloud refuse, and the 401 reaches onFailure.
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, "unknown-user-token");
        Sessions refused = new Sessions();
        OBTSDK.fetchUserSessions(0L, refused);
        await(() -> refused.done);
        assertEquals(Integer.valueOf(401), refused.failure);
    }

    @Test
    public void handlesComeBackWithTheirCloudIdsAndMissingFieldsStayEmpty() throws Exception {
        String userToken = signIn("ada");
        HandleInfo known = new HandleInfo();
        known.setFirmwareVersion(3);
        known.setType(1);
        known.setProtocolVersion(2);
        known.setLocalHandleId("AA:BB:CC:DD:EE:FF");
        Answer<Integer> first = new Answer<>();
        Answer<Integer> second = new Answer<>();
        // A filled handle and an empty one are uploaded, then listed; only the list is awaited, as
        // ApiClient answers in order.
        ApiClient.getInstance().uploadHandle("bearer", userToken, known, first);
        ApiClient.getInstance().uploadHandle("bearer", userToken, new HandleInfo(), second);
        Answer<List<HandleInfo>> list = new Answer<>();
        ApiClient.getInstance().fetchHandles("bearer", userToken, list);
        await(() -> list.code != null);

        // The list follows upload order, each handle carries the id its upload returned, and the
        // unset local handle id comes back null.
        assertEquals(2, list.body.size());
        HandleInfo stored = list.body.get(0);
        assertEquals((long) first.body, stored.getId());
        assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(stored.getFirmwareVersion(), stored.getType(),
                stored.getProtocolVersion()));
        assertEquals("AA:BB:CC:DD:EE:FF", stored.getLocalHandleId());
        assertEquals((long) second.body, list.body.get(1).getId());
        assertNull(list.body.get(1).getLocalHandleId());
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        // A connected Wi-Fi network makes isOnline true; with no active network it is false.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(OBTSDK.isOnline(app));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(OBTSDK.isOnline(app));
    }

    private OBTActivity openSignIn() {
        // authorizeApplication only starts the activity; it is built here from the intent the
        // shadow app recorded, which must carry 75 in the type extra.
        OBTSDK.authorizeApplication(userListener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(75, intent.getIntExtra("com.elnovik.sdk.extra_obt_type", 0));
        return Robolectric.buildActivity(OBTActivity.class, intent).setup().get();
    }

    private static WebView awaitWebView(OBTActivity activity) {
        // The WebViewFragment may be attached after setup, so the looper is idled until it appears
        // in the fragment frame.
        await(() -> activity.getFragmentManager().findFragmentById(R.id.obt_activity_fragment_frame) != null);
        return ((WebViewFragment) activity.getFragmentManager()
                .findFragmentById(R.id.obt_activity_fragment_frame)).getWebView();
    }

    private String signInPage() {
        // The sign-in page shares the cloud's base URL, with /v1 replaced by /signin.
        return cloud.baseUrl().replace("/v1", "/signin");
    }

    /** Signs a user in on the sign-in page as its browser would and gives the user token. */
    private String signIn(String name) throws Exception {
        // A valid sign-in answers 302, and the userToken query parameter of its Location is
        // returned.
        return Uri.parse(http(signInPage(), "name=" + name)[1]).getQueryParameter("userToken");
    }

    /** GET, or POST of a form; gives the code and the redirect target or the page. */
    private static String[] http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location come back as they are rather than
        // the page they lead to.
        connection.setInstanceFollowRedirects(false);
        // A null form means GET; with a form, output is enabled and HttpURLConnection sends the
        // request as a POST.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code == 302) {
            return new String[] {"302", connection.getHeaderField("Location")};
        }
        // Other codes read the body; getInputStream throws on error statuses, which fails the
        // test.
        try (InputStream in = connection.getInputStream()) {
            return new String[] {String.valueOf(code), SignInPage.readAll(in)};
        }
    }

    /**
     * Every record is on handle 11 with the same measurements, differing only in start and handle
     * session id, so fetched sessions can be told apart by handleSessionId.
     */
    private static SessionRecord record(long start, long handleSessionId) {
        SessionRecord record = new SessionRecord();
        record.setHandleId(11);
        record.setHandleSessionId(handleSessionId);
        record.setTimeStart(start);
        record.setTimeEnd(start + 150_000L);
        record.setBrushingDuration(120);
        record.setPressureTime(7);
        record.setPressureCount(3);
        record.setPreferredBrushMode(2);
        return record;
    }

    private static void expectIllegalState(Runnable call) {
        try {
            call.run();
            fail("no IllegalStateException");
        } catch (IllegalStateException expected) {
            // a token is missing
        }
    }

    /** Waits for ApiClient's thread by idling the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Ten-second limit; once it passes, assertTrue fails the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs whatever has been posted to the main looper before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives other threads a turn between polls.
            Thread.yield();
        }
    }

    /**
     * Holds one ApiClient answer: code stays null until an answer comes, is 200 on success, and is
     * otherwise the error code; await polls it.
     */
    private static final class Answer<T> implements ApiClient.ApiCallback<T> {
        T body;
        Integer code;

        @Override
        public void onSuccess(T body) {
            this.body = body;
            code = 200;
        }

        @Override
        public void onFailure(int errorCode, String message) {
            code = errorCode;
        }
    }

    /**
     * done is set by either callback so await can stop; sessions or failure tells which callback
     * came.
     */
    private static final class Sessions implements OBTCloudListener {
        List<OBTSession> sessions;
        Integer failure;
        boolean done;

        @Override
        public void onSessionsLoaded(List<OBTSession> sessions) {
            this.sessions = sessions;
            done = true;
        }

        @Override
        public void onFailure(int errorCode) {
            failure = errorCode;
            done = true;
        }
    }
}
