/*
 * Drives a signed-in user's brush data from a BrushStandIn through the SDK into CloudStandIn, then
 * reads it back through the SDK's own cloud calls. Before each test, Bluetooth is started, the
 * cloud is started and the SDK is pointed at it. The test then signs in through the cloud's
 * sign-in page to get a user token. connect scans and connects by address. An emptied local
 * session store is then taken as the sign that uploads were accepted. cloudHandles and
 * cloudSessions ask the cloud and keep the main looper moving until an answer arrives.
 */
package com.elnovik.sdk;

import static com.elnovik.sdk.BrushJobsTest.MAC;
import static com.elnovik.sdk.BrushJobsTest.storedSessions;
import static com.elnovik.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 10: the brush's handle and sessions reach the cloud stand-in for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class BrushCloudSyncTest {

    /**
     * Handed to SdkTestSupport.startWithBluetooth; connect waits for its "connected" entry.
     */
    BrushEvents events = new BrushEvents();
    CloudStandIn cloud;
    /**
     * The token cut from the sign-in redirect; the second test writes it back to sign in again
     * after a sign-out.
     */
    String user;

    @Before
    public void start() throws Exception {
        SdkTestSupport.startWithBluetooth(events);
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        // The sign-in page as the web view posts it; its redirect carries the user token.
        HttpURLConnection page = (HttpURLConnection) new URL(cloud.baseUrl().replace("/v1", "/signin")).openConnection();
        // Without this, HttpURLConnection would follow the redirect and the Location header
        // carrying the token could not be read here.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            // Asking for the output stream turns the request into a POST carrying this form body.
            out.write("name=ada".getBytes());
        }
        // getHeaderField sends the request and reads the response. The greedy pattern drops
        // everything up to the last "userToken=", so the token must end the Location value; a
        // missing header throws here.
        user = page.getHeaderField("Location").replaceAll(".*userToken=", "");
        // The second test overwrites this same key to sign out and sign back in.
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, user);
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /**
     * Runs up to 300 rounds of a 10 ms sleep plus 20 ms of main-looper time, about 3 s real and 6
     * s looper time in all, then fails if the condition still does not hold. The sleep lets other
     * threads move on, and idle delivers what they post to the main looper.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The user's handles on the cloud; ApiClient answers in order, so earlier calls are done. */
    List<HandleInfo> cloudHandles() throws InterruptedException {
        final List<HandleInfo> handles = new ArrayList<>();
        final boolean[] answered = {false};
        // A failure also counts as an answer, so the list comes back empty instead of the wait
        // running out.
        ApiClient.getInstance().fetchHandles("test-bearer", user, new ApiClient.ApiCallback<List<HandleInfo>>() {
            @Override public void onSuccess(List<HandleInfo> body) {
                handles.addAll(body);
                answered[0] = true;
            }
            @Override public void onFailure(int errorCode, String message) {
                answered[0] = true;
            }
        });
        await(() -> answered[0]);
        return handles;
    }

    List<OBTSession> cloudSessions() throws InterruptedException {
        final List<OBTSession> sessions = new ArrayList<>();
        final boolean[] answered = {false};
        OBTSDK.fetchUserSessions(0, new OBTCloudListener() {
            @Override public void onSessionsLoaded(List<OBTSession> loaded) {
                sessions.addAll(loaded);
                answered[0] = true;
            }
            // A failure likewise returns an empty list, which the callers' size checks then catch.
            @Override public void onFailure(int code) {
                answered[0] = true;
            }
        });
        await(() -> answered[0]);
        return sessions;
    }

    private void connect(BrushStandIn brush) throws InterruptedException {
        OBTSDK.startScanning();
        brush.advertise();
        idle(50);
        // Connects the way BrushJobsTest.connected does for a brush the SDK does not know yet.
        BrushManager.getInstance().connectByAddress(MAC, true);
        await(() -> events.has("connected"));
        // Two more seconds of looper time once "connected" is heard, before the caller's own waits
        // begin.
        idle(2000);
    }

    @Test
    public void aNewHandleGetsAFreeIdIsRegisteredAndItsSessionsAreUploaded() throws Exception {
        // Record arguments are start 86400 s, 120 s of brushing, mode 1, 5 s of pressure and a
        // count of 2, in the order the stored-session test in BrushJobsTest reads them.
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 8);
        brush.addRecord(86400, 120, 1, 5, 2);
        connect(brush);
        // The local store empties only once the cloud accepts the upload; the second test shows a
        // refusal leaves it in place.
        await(() -> storedSessions().isEmpty());

        int id = brush.getHandleId();
        // The SDK gives the new handle an id from 1 to 254 and writes it into the brush, which
        // then reports it.
        assertTrue(id >= 1 && id <= 254);
        HandleRecord handle = Database.getHandleDao().findByLocalHandleId(MAC);
        assertEquals(String.valueOf(id), handle.getLocalHandleId());
        List<HandleInfo> handles = cloudHandles();
        assertEquals(1, handles.size());
        assertEquals(String.valueOf(id), handles.get(0).getLocalHandleId());
        // The local handle's session id is the id the cloud gave the handle, and the uploaded
        // session is filed under that same id.
        assertEquals(handles.get(0).getId(), handle.getHandleSessionId());
        assertEquals(OBTBrush.Type.D21_4_MODE, handles.get(0).getType());
        List<OBTSession> sessions = cloudSessions();
        assertEquals(1, sessions.size());
        assertEquals(handle.getHandleSessionId(), sessions.get(0).getHandleId());
        assertEquals(120, sessions.get(0).getBrushingTime());
        // 120 s of brushing becomes an end 120000 ms after the start.
        assertEquals(120_000L, sessions.get(0).getEnd() - sessions.get(0).getStart());
    }

    @Test
    public void aHandleTheCloudKnowsIsLinkedAndSessionsStayUntilAccepted() throws Exception {
        // Registered before the brush connects, so handle id 77 is one the cloud already knows.
        HandleInfo known = new HandleInfo();
        known.setLocalHandleId("77");
        final boolean[] registered = {false};
        ApiClient.getInstance().uploadHandle("test-bearer", user, known, new ApiClient.ApiCallback<Integer>() {
            @Override public void onSuccess(Integer body) {
                registered[0] = true;
            }
            @Override public void onFailure(int errorCode, String message) { }
        });
        await(() -> registered[0]);
        // At this point the cloud holds only this handle, so index 0 is it.
        long cloudId = cloudHandles().get(0).getId();

        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 8);
        brush.setHandleId(77);
        brush.addRecord(86400, 60, 1, 0, 0);
        connect(brush);
        await(() -> storedSessions().isEmpty());
        assertEquals(cloudId, Database.getHandleDao().findByLocalHandleId(MAC).getHandleSessionId());
        // Still one handle: the known one was linked, not registered a second time.
        assertEquals(1, cloudHandles().size());

        // Refused upload (the user's token no longer valid): the session stays stored.
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, "signed-out");
        OBTSDK.disconnectToothbrush();
        idle(100);
        brush.advertise();
        idle(50);
        // Reconnects through the public call; the brush is known now, so no pairing screen is
        // started.
        OBTSDK.connectToothbrush(OBTSDK.getNearbyToothbrushes().get(0), false);
        idle(3000);
        // Called only to wait: the cloud answers in order, so when this returns the refused upload
        // has been answered.
        cloudHandles();
        assertEquals(1, storedSessions().size());
        assertEquals(cloudId, storedSessions().get(0).getHandleId());

        // Signed in again, the disconnect uploads it.
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, user);
        OBTSDK.disconnectToothbrush();
        // Here the disconnect itself sends the upload.
        await(() -> storedSessions().isEmpty());
        List<OBTSession> sessions = cloudSessions();
        // The first session and the one kept through the sign-out; the later one is filed under
        // the linked handle's cloud id.
        assertEquals(2, sessions.size());
        assertEquals(cloudId, sessions.get(1).getHandleId());
    }
}
