/*
 * Exercises the pairing screen under Robolectric: a BrushStandIn advertises, the test scans it and
 * calls connectToothbrush, then builds the OBTActivity the SDK started. Moving the clock with idle
 * steps the screen through searching, connecting, turn-off and connected, read back from its texts
 * and images. The fields set by open are shared by the helpers, and the choreographer is paused so
 * the instruction animation only advances with the clock. Events the SDK sends collect in
 * BrushEvents. The last test calls PairingStateHandler directly to check which model instruction
 * each handle type picks.
 */
package com.elnovik.sdk;

import static com.elnovik.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 6, the pairing screen: OBTActivity type 41 with HandleConnectionFragment, the brush played by BrushStandIn. */
@RunWith(RobolectricTestRunner.class)
public class PairingScreenTest {

    static final String MAC = "00:11:22:33:44:77";

    /**
     * Collects the SDK's brush events for counting and checking; it is handed to
     * startWithBluetooth.
     */
    BrushEvents events = new BrushEvents();
    Application app;
    ActivityController<OBTActivity> screen;
    OBTActivity activity;
    /**
     * Child 0 of the screen's switcher, kept so the after-test step can stop its worker thread.
     */
    RotatingViewSwitcher instructions;

    @Before
    public void start() throws Exception {
        // The stars turn forever: frames run only as the clock is moved on, never in idle().
        ShadowChoreographer.setPaused(true);
        app = SdkTestSupport.startWithBluetooth(events);
    }

    @After
    public void stopInstructionLoop() {
        // Its worker thread outlives the screen.
        if (instructions != null) {
            instructions.stop();
        }
    }

    /** The app's scan sees the brush once. */
    static OBTBrush scan(BrushStandIn brush) {
        // Scanning starts before the advert so the advert is seen; idle(50) lets it reach the
        // nearby list, and its first entry is taken.
        OBTSDK.startScanning();
        brush.advertise();
        idle(50);
        return OBTSDK.getNearbyToothbrushes().get(0);
    }

    /** connectToothbrush, then the activity it starts, as Android would run it. */
    OBTActivity open(OBTBrush brush, boolean forceUi) {
        // connectToothbrush only starts the activity; it is built from the intent the shadow app
        // recorded and run through setup.
        OBTSDK.connectToothbrush(brush, forceUi);
        screen = Robolectric.buildActivity(OBTActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(50);
        activity = screen.get();
        // Child 0 of the switcher is the instruction view; child 1 is the model image read by
        // modelImage.
        instructions = (RotatingViewSwitcher) switcher().getChildAt(0);
        return activity;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String stateText() {
        return text(R.id.handle_selection_connection_state_text);
    }

    String header() {
        return text(R.id.handle_selection_fragment_header_text);
    }

    ViewSwitcher switcher() {
        return (ViewSwitcher) ((ViewGroup) activity.findViewById(R.id.handle_connection_visual_instruction_container)).getChildAt(0);
    }

    /** The model image the switcher flipped to (child 1). */
    int modelImage() {
        assertEquals(1, switcher().getDisplayedChild());
        // Robolectric's shadow drawable gives the resource id the image was created from.
        return shadowOf(((ImageView) switcher().getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    /** The power button pressed: the brush runs and advertises that it is pairing. */
    static void pressPowerButton(BrushStandIn brush, int pairingStatus) {
        // The pairing status and state are set before advertising, so the advert carries them.
        brush.pairingStatus = pairingStatus;
        brush.setState(3);
        brush.advertise();
        idle(20);
    }

    @Test
    public void pairingScreenConnectsTheBrushAndFinishes() {
        // Handle type 0x41, which gives the d21 instructions once the power button is pressed.
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x41, 0);
        OBTBrush scanned = scan(brush);
        open(scanned, false);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_INSTRUCTION1), header());
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_SEARCHING), stateText());
        assertEquals(activity.getString(R.string.GENERAL_BUTTON_CANCEL), text(R.id.handle_selection_fragment_dismiss_clickable));
        // Plain adverts before the power press leave the screen searching.
        for (int i = 0; i < 2; i++) {
            brush.advertise();
            idle(500);
        }
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_SEARCHING), stateText());
        // Silent for 1 s, the brush is dropped, so its next advert is found again.
        idle(1100);

        // Pairing status 8 on this brush gives the connecting text, an empty header and the d21
        // image.
        pressPowerButton(brush, 8);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_CONNECTING), stateText());
        assertEquals("", header());
        assertEquals(R.drawable.pairing_instructions_d21, modelImage());
        // A further pairing advert moves the screen on to the turn-off prompt.
        brush.advertise();
        idle(20);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_TURN_OFF), stateText());

        // Turned off after a while: the SDK connects it.
        idle(1100);
        // After more than a second, an advert in state 2 connects the brush, finishes the activity
        // and reports connected once.
        brush.setState(2);
        brush.advertise();
        idle(300);
        assertTrue(brush.isConnected());
        assertTrue(activity.isFinishing());
        assertEquals(1, events.count("connected"));
        // Tearing the screen down brings a second connected event.
        screen.pause().stop().destroy();
        assertEquals(2, events.count("connected"));

        // The brush is now known, so connecting again without forcing the UI starts no activity.
        assertTrue(OBTSDK.isBrushKnown(scanned));
        OBTSDK.connectToothbrush(scanned, false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        OBTBrush scanned = scan(new BrushStandIn(MAC, 2, 0x41, 0));
        // Bluetooth is turned off after the scan and before the forced open, so the screen shows
        // not connected and asks to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(scanned, true);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_NOT_CONNECTED), stateText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_BLUETOOTH_ENABLE_ALERT),
                shadowOf(dialog).getMessage().toString());
        // Negative only dismisses; pausing and resuming asks again, and positive starts an
        // ACTION_REQUEST_ENABLE activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void lostBrushAndBluetoothErrorBringBackTheSearchingScreen() {
        // Handle type 0x02 with pairing status 5 gives the d36 image.
        BrushStandIn brush = new BrushStandIn(MAC, 1, 0x02, 0);
        open(scan(brush), false);
        idle(1100);
        pressPowerButton(brush, 5);
        assertEquals(R.drawable.pairing_instructions_d36, modelImage());
        assertEquals("", header());

        // Out of reach: dropped after 1 s without an advert, given up (step 4) after 3 s.
        idle(1000);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_SEARCHING), stateText());
        assertEquals("", header());
        idle(2100);
        // Once it gives up, the Bootstrap strategy is back at ConnectionState, and the header and
        // the instruction view return.
        assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectionState);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_INSTRUCTION1), header());
        assertEquals(instructions, switcher().getCurrentView());

        pressPowerButton(brush, 5);
        assertEquals("", header());
        // A Bluetooth error while connecting shows an error dialog; confirming it returns the
        // screen to searching, and the event reaches BrushEvents.
        BrushManager.getInstance().onBluetoothError();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_ERROR_MESSAGE_BLUETOOTH),
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_INSTRUCTION1), header());
        assertEquals(activity.getString(R.string.HANDLE_CONNECTION_SEARCHING), stateText());
        assertTrue(events.has("bluetoothError"));
    }

    @Test
    public void cancelAndBackLeaveTheScreenAndDropTheBrush() {
        BrushStandIn brush = new BrushStandIn(MAC, 2, 0x42, 0);
        OBTBrush scanned = scan(brush);
        // One pass uses the dismiss control and the other Back, each opening the same scanned
        // brush with the UI forced.
        for (boolean back : new boolean[] {false, true}) {
            open(scanned, true);
            idle(1100);
            pressPowerButton(brush, 8);
            // Both ways out are tried while ConnectingState is active; each must finish the
            // activity, return the strategy to ConnectionState and leave no connected brush.
            assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectingState);
            if (back) {
                activity.onBackPressed();
            } else {
                activity.findViewById(R.id.handle_selection_fragment_dismiss_clickable).performClick();
            }
            idle(100);
            assertTrue(activity.isFinishing());
            assertTrue(Bootstrap.getInstance().getStrategy() instanceof ConnectionState);
            assertNull(OBTSDK.getConnectedToothbrush());
            // Detached: the screen hears nothing more.
            BrushManager.getInstance().onConnectionStep(1);
            assertEquals("", header());
            // This pass's loop is stopped before the next open replaces instructions, then the
            // clock passes the 1 s drop so the next advert is found again.
            stopInstructionLoop();
            idle(1100);
        }
    }

    @Test
    public void activityNeedsAKnownTypeAndAPayload() {
        // An intent with no extras, and one with type 42 and a payload, must both make creation
        // throw IllegalArgumentException.
        for (Intent intent : Arrays.asList(new Intent(app, OBTActivity.class),
                new Intent(app, OBTActivity.class).putExtra("com.elnovik.sdk.extra_obt_type", 42)
                        .putExtra("com.elnovik.sdk.extra_obt_payload", MAC))) {
            try {
                Robolectric.buildActivity(OBTActivity.class, intent).create();
                fail("opened without a known type and a payload");
            } catch (IllegalArgumentException expected) {
                // as OBTActivity.onCreate says
            }
        }
    }

    @Test
    public void handleTypesPickTheModelInstructions() {
        final List<String> shown = new ArrayList<>();
        PairingCallback callback = new PairingCallback() {
            @Override public void onModel36Mode5() { shown.add("d36 5"); }
            @Override public void onModel36Mode6() { shown.add("d36 6"); }
            @Override public void onModel21Mode2() { shown.add("d21 2"); }
            @Override public void onModel21Mode3() { shown.add("d21 3"); }
            @Override public void onModel21Mode4() { shown.add("d21 4"); }
            @Override public void onDefault() { shown.add("header"); }
        };
        // As asserted below, types 1 and 2 pick d36 modes 6 and 5, types 0x41 to 0x44 pick d21
        // modes 4, 3, 2 and 2, and type 3, type 0x45, ProgramData.INSTANCE and null each fall back
        // to the header.
        for (int type : new int[] {1, 2, 0x41, 0x42, 0x43, 0x44, 3, 0x45}) {
            new PairingStateHandler(callback).handleState(new ProgramData((byte) type));
        }
        new PairingStateHandler(callback).handleState(ProgramData.INSTANCE);
        new PairingStateHandler(callback).handleState(null);
        assertEquals(Arrays.asList("d36 6", "d36 5", "d21 4", "d21 3", "d21 2", "d21 2", "header", "header",
                "header", "header"), shown);
    }
}
