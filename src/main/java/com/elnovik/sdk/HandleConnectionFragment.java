/*
 * Drives the connect-and-pair screen from BrushManager callbacks. onResume reads the target
 * address, starts the star animations, checks Bluetooth and asks BrushManager to connect by that
 * address. After that, connection steps, scan results and device states call startConnection,
 * which fetches program data and lets PairingStateHandler pick a model 21 or model 36 instruction
 * image, or fall back to the header. The view switcher holds the rotating power instructions as
 * child 0 and the chosen image as child 1, and a lost link switches back to child 0.
 */
package com.elnovik.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Screen that connects to the brush whose address arrives in the activity intent, then shows
 * pairing instructions chosen from the brush's reported program state. It is BrushManager's
 * state listener only between onResume and onPause, and the Cancel click also detaches it.
 */
public class HandleConnectionFragment extends Fragment implements BrushManager.BrushControllerListener {
    /**
     * Target brush address taken from the intent extra; scan results and losses for other
     * addresses are ignored by comparing against it case-insensitively.
     */
    protected String payload;
    /**
     * Set when the error dialog is shown; nothing in this class resets it.
     */
    protected boolean errorDialogShown = false;

    private RelativeLayout instructionContainer;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation flipToFullAnimation;
    private Animation flipToEmptyAnimation;

    private TextView headerText;
    private TextView connectionStateText;
    private TextView dismissText;
    private ViewSwitcher imageSwitcher;

    private RotatingViewSwitcher instructionView;
    private ImageView secondImage;
    private ImageView starImage1;
    private ImageView starImage2;
    private ImageView starImage3;
    private ImageView starImage4;
    /**
     * Only read through isConnected and stays false here, so onConnectionLost always restores the
     * header and child 0 unless isConnected is overridden.
     */
    private boolean connected = false;
    private volatile boolean paused = false;
    private Handler handler = new Handler();
    private boolean viewCreated;

    /**
     * Runs on connection step 1, on a matching brush being found and on a non-turn-off device
     * state. When getHandleType returns the shared ProgramData.INSTANCE, the type is looked up
     * again by the payload address, and the result picks the instruction screen.
     */
    protected void startConnection() {
        showConnecting();
        viewCreated = true;
        ProgramData handleType = BrushManager.getInstance().getHandleType();
        // Compared by reference: only the shared INSTANCE object triggers the lookup by address,
        // not another object with the same value.
        if (handleType == ProgramData.INSTANCE) {
            handleType = BrushManager.getInstance().getHandleTypeByAddress(payload);
        }
        // A null result from either lookup still reaches handleState, which then calls onDefault
        // and so showHeader.
        handleState(handleType);
    }

    void onConnectionLost() {
        viewCreated = false;
        // Steps 2 and 4 land here, bringing back the first instruction text and the rotating power
        // images.
        if (!isConnected()) {
            showHeader();
            showFirstImage();
        }
    }

    protected void showConnecting() {
        setConnectionStateText(getString(R.string.HANDLE_CONNECTION_CONNECTING));
    }

    /**
     * checkBluetoothEnabled returns true only when no brush is connected, after it has shown the
     * error dialog. Otherwise the activity is finished, with release-on-destroy set.
     */
    protected void finishActivity() {
        if (!checkBluetoothEnabled()) {
            ((OBTActivity) getActivity()).setReleaseOnDestroy(true);
            getActivity().finish();
        }
    }

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            ((OBTActivity) getActivity()).setReleaseOnDestroy(true);
            getActivity().finish();
        }
    };
    /**
     * Shared by both buttons of the enable-Bluetooth dialog: OK asks BrushManager to enable
     * Bluetooth, and Cancel only dismisses, leaving the not-connected text in place.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    BrushManager.getInstance().enableBluetooth();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared again on destroy, so BrushManager keeps no listener pointing at this fragment.
        BrushManager.getInstance().setStateListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists because createSwitcher, reached from onViewCreated, hands
        // these animations to both switchers.
        loadAnimations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view itself; bindViews must
        // fill the fields before refreshViews writes to them in onViewCreated.
        View view = inflater.inflate(R.layout.handle_connection_or_selection_fragment, container, false);
        //Bind UI
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        // The first call builds and caches the switcher; the header, cancel and searching texts
        // are filled at the same time.
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing extra is a hard error: the fragment throws instead of showing a screen with no
        // target.
        if (getActivity().getIntent().hasExtra("com.elnovik.sdk.extra_obt_payload")) {
            // Re-read on every resume, before animations and the connection request start.
            payload = getActivity().getIntent().getStringExtra("com.elnovik.sdk.extra_obt_payload");
            startAnimations();
            updateConnectionState();
            // An extra whose value is null skips both calls, so no listener is set and the screen
            // only animates.
            if (payload != null) {
                BrushManager.getInstance().setStateListener(this);
                BrushManager.getInstance().connectByAddress(payload, true);
            }
        } else {
            throw new IllegalArgumentException("Missing Extra!");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        BrushManager.getInstance().setStateListener(null);
        paused = false;
    }

    private void bindViews(View view) {
        headerText = view.findViewById(R.id.handle_selection_fragment_header_text);
        connectionStateText = view.findViewById(R.id.handle_selection_connection_state_text);
        dismissText = view.findViewById(R.id.handle_selection_fragment_dismiss_clickable);
        // The listener is cleared before disconnect, so callbacks raised by the disconnect no
        // longer reach this fragment while it finishes.
        dismissText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrushManager.getInstance().setStateListener(null);
                BrushManager.getInstance().disconnect();
                getActivity().finish();
            }
        });
        instructionContainer = view.findViewById(R.id.handle_connection_visual_instruction_container);
        // A star view may be missing from the layout; startAnimations null-checks each one.
        starImage1 = view.findViewById(R.id.handle_selection_fragment_stars1);
        starImage2 = view.findViewById(R.id.handle_selection_fragment_stars2);
        starImage3 = view.findViewById(R.id.handle_selection_fragment_stars3);
        starImage4 = view.findViewById(R.id.handle_selection_fragment_stars4);
    }

    /**
     * Called from onViewCreated and showHeader. Each call resets the header to the first
     * instruction text and the state line to searching, and reattaches the same cached switcher.
     */
    private void refreshViews() {
        showInstruction();
        showCancelText();
        showInstructionView();
        showSearching();
        // Raises the instruction container above its RelativeLayout siblings after its content has
        // been replaced.
        bringContainerToFront();
    }

    /**
     * Stars 1 and 3 share clockwiseSet (alpha 1.0 to 0.4, clockwise turn) and stars 2 and 4 share
     * counterclockwiseSet (alpha 0.4 to 1.0), so each pair moves in step. Durations are drawn again
     * on every call. For example, a random value of 0.5 gives a clockwise turn of 18800 + 0.5 *
     * 7300 = 22450 ms. The counterclockwise range is 18800 to 18800, so it always takes 18800 ms.
     */
    protected void startAnimations() {
        RotateAnimation randomClockwiseRotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        randomClockwiseRotation.setDuration(randomDuration(18800, 26100));
        randomClockwiseRotation.setRepeatMode(Animation.RESTART);
        randomClockwiseRotation.setRepeatCount(Animation.INFINITE);

        RotateAnimation randomCcwRotation = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        randomCcwRotation.setDuration(randomDuration(18800, 18800));
        randomCcwRotation.setRepeatMode(Animation.RESTART);
        randomCcwRotation.setRepeatCount(Animation.INFINITE);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.4f);
        fadeOut.setDuration(randomDuration(1500, 2500));
        fadeOut.setRepeatMode(Animation.REVERSE);
        fadeOut.setRepeatCount(Animation.INFINITE);

        AlphaAnimation fadeIn = new AlphaAnimation(0.4f, 1.0f);
        fadeIn.setDuration(randomDuration(1500, 2500));
        fadeIn.setRepeatMode(Animation.REVERSE);
        fadeIn.setRepeatCount(Animation.INFINITE);

        // true makes the alpha and rotation children share the set's interpolator.
        AnimationSet clockwiseSet = new AnimationSet(true);
        clockwiseSet.addAnimation(fadeOut);
        clockwiseSet.addAnimation(randomClockwiseRotation);

        AnimationSet counterclockwiseSet = new AnimationSet(true);
        counterclockwiseSet.addAnimation(fadeIn);
        counterclockwiseSet.addAnimation(randomCcwRotation);

        if (starImage1 != null)
            starImage1.startAnimation(clockwiseSet);
        if (starImage2 != null)
            starImage2.startAnimation(counterclockwiseSet);
        if (starImage3 != null)
            starImage3.startAnimation(clockwiseSet);
        if (starImage4 != null)
            starImage4.startAnimation(counterclockwiseSet);
    }

    /**
     * With Bluetooth off, the state line shows not connected and the enable dialog appears, yet
     * onResume still goes on to request the connection.
     */
    private void updateConnectionState() {
        if (BrushManager.getInstance().isBluetoothEnabled()) {
            showSearching();
        } else {
            connectionStateText.setText(R.string.HANDLE_CONNECTION_NOT_CONNECTED);
            showEnableBluetoothDialog();
        }
    }

    /**
     * Both OK and cancelling the dialog, by back press or an outside touch, call showHeader, which
     * rebuilds the views and shows the header.
     */
    void showErrorDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showHeader();
                dialog.dismiss();
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showHeader();
                dialog.dismiss();
            }
        };
        errorDialogShown = true;
        new AlertDialog.Builder(getActivity()).setTitle(R.string.HANDLE_CONNECTION_ERROR_TITLE)
                .setMessage(R.string.HANDLE_CONNECTION_ERROR_MESSAGE_BLUETOOTH)
                .setPositiveButton(R.string.GENERAL_BUTTON_OK, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    protected void showHeader() {
        refreshViews();
        // Visibility is set after refreshViews, so the header that appears carries the first
        // instruction text.
        headerText.setVisibility(View.VISIBLE);
    }

    protected boolean isConnected() {
        return connected;
    }

    /**
     * A new dialog is built on each call, so each resume with Bluetooth off shows one more.
     */
    private void showEnableBluetoothDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.HANDLE_CONNECTION_BLUETOOTH_ENABLE_ALERT)
                .setPositiveButton(R.string.GENERAL_BUTTON_OK, dialogClickListener)
                .setNegativeButton(R.string.GENERAL_BUTTON_CANCEL, dialogClickListener)
                .create().show();
    }

    /**
     * Tests BrushManager.isBrushConnected, not the Bluetooth adapter; a true result means the
     * error dialog is now showing.
     */
    boolean checkBluetoothEnabled() {
        if (!BrushManager.getInstance().isBrushConnected()) {
            showErrorDialog();
            return true;
        }
        return false;
    }

    private void showInstruction() {
        setHeaderText(getInstructionText());
    }

    private void showSearching() {
        setConnectionStateText(getSearchingText());
    }

    private void showCancelText() {
        setDismissText(getCancelText());
    }

    private void showInstructionView() {
        setInstructionView(getSwitcherView());
    }

    private void bringContainerToFront() {
        instructionContainer.bringToFront();
    }

    protected void setHeaderText(String text) {
        headerText.setText(text);
    }

    protected void setConnectionStateText(String text) {
        connectionStateText.setText(text);
    }

    protected void setDismissText(String text) {
        dismissText.setText(text);
    }

    protected void setInstructionView(View w) {
        // Removing first keeps one child, and it is required because re-adding the cached switcher
        // while it still has a parent would throw IllegalStateException.
        instructionContainer.removeAllViews();
        instructionContainer.addView(w);
    }

    protected String getInstructionText() {
        return getString(R.string.HANDLE_CONNECTION_INSTRUCTION1);
    }

    protected String getSearchingText() {
        return getString(R.string.HANDLE_CONNECTION_SEARCHING);
    }

    protected String getCancelText() {
        return getString(R.string.GENERAL_BUTTON_CANCEL);
    }

    protected View getSwitcherView() {
        if (imageSwitcher == null) {
            //if is null then we create anew this view, we do not want to calculate and create this one more than once
            imageSwitcher = createSwitcher();
        }
        return imageSwitcher;
    }

    /**
     * Child 0 is the rotating power-instruction view and child 1 an empty image that
     * showInstructions later fills; showChild depends on this order.
     */
    private ViewSwitcher createSwitcher() {
        ViewSwitcher viewSwitcher = new ViewSwitcher(getActivity());
        viewSwitcher.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        instructionView = createInstructionView();
        secondImage = createImageView();
        setupInstructionViews();
        viewSwitcher.addView(instructionView, 0);
        viewSwitcher.addView(secondImage, 1);
        // The flip-in has a 200 ms start offset from loadAnimations, so it begins just as the 200
        // ms flip-out ends.
        viewSwitcher.setInAnimation(flipToFullAnimation);
        viewSwitcher.setOutAnimation(flipToEmptyAnimation);
        return viewSwitcher;
    }

    private void loadAnimations() {
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        flipToEmptyAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flip_to_empty);
        flipToFullAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flip_to_full);
        // These durations replace whatever the animation resources define: 200 ms for flips and
        // 400 ms for fades.
        flipToEmptyAnimation.setDuration(200);
        flipToFullAnimation.setDuration(200);
        flipToFullAnimation.setStartOffset(200);
        fadeInAnimation.setDuration(400);
        fadeOutAnimation.setDuration(400);
    }

    private RotatingViewSwitcher createInstructionView() {
        Context context = getActivity();
        RotatingViewSwitcher view = new RotatingViewSwitcher(context);
        view.setLayoutParams(getLayoutParamsOrDefault(view));
        return view;
    }

    /**
     * imageView holds the d36 drawable and is queued before visualInstruction, which holds d21, so
     * the queue starts with d36.
     */
    private void setupInstructionViews() {
        ImageView imageView = createImageView();
        ImageView visualInstruction = createImageView();
        Drawable powerD21 = getResources().getDrawable(R.drawable.pairing_instructions_power_d21);
        Drawable powerD36 = getResources().getDrawable(R.drawable.pairing_instructions_power_d36);
        visualInstruction.setImageDrawable(powerD21);
        imageView.setImageDrawable(powerD36);
        instructionView.stop();
        instructionView.queueView(imageView);
        instructionView.queueView(visualInstruction);
        instructionView.setDelay(3000);
        instructionView.setLooping(true);
        instructionView.refresh();
        instructionView.setInAnimation(fadeInAnimation);
        instructionView.setOutAnimation(fadeOutAnimation);
    }

    /**
     * A newly created view has no layout params yet, so this returns the match-parent default.
     */
    private ViewGroup.LayoutParams getLayoutParamsOrDefault(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return layoutParams;
    }

    /**
     * Each image wraps its content and is centred in its FrameLayout-based parent;
     * adjustViewBounds keeps the drawable's aspect ratio when it is scaled.
     */
    private ImageView createImageView() {
        ImageView imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(createCenteredLayoutParams());
        return imageView;
    }

    private FrameLayout.LayoutParams createCenteredLayoutParams() {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        return frameLayoutParams;
    }

    /**
     * A new handler and callback are built for each call; the callback method chosen fixes the
     * model and mode used for the instructions.
     */
    private void handleState(ProgramData state) {
        PairingCallback callback = createStateListener();
        new PairingStateHandler(callback).handleState(state);
    }

    private PairingCallback createStateListener() {
        return new PairingCallback() {

            @Override
            public void onModel36Mode5() {
                showModel36Instructions(5);
            }

            @Override
            public void onModel36Mode6() {
                showModel36Instructions(6);
            }

            @Override
            public void onModel21Mode2() {
                showModel21Instructions(2);
            }

            @Override
            public void onModel21Mode3() {
                showModel21Instructions(3);
            }

            @Override
            public void onModel21Mode4() {
                showModel21Instructions(4);
            }

            @Override
            public void onDefault() {
                showHeader();
            }

        };
    }

    /**
     * The resource name is built at run time, so mode 3 looks up model_name_d21_3_modes;
     * getStringResource gives null if no such string exists.
     */
    private void showModel21Instructions(int mode) {
        showInstructions(getStringResource("model_name_d21_" + mode + "_modes"),
                R.drawable.pairing_instructions_d21);
    }

    private void showModel36Instructions(int mode) {
        showInstructions(getStringResource("model_name_d36_" + mode + "_modes"),
                R.drawable.pairing_instructions_d36);
    }

    /**
     * Needs the switcher already built by onViewCreated, because it writes to secondImage and
     * flips imageSwitcher.
     */
    private void showInstructions(String text, int drawableId) {
        setHeaderText("");
        showDrawable(drawableId);
        showSecondImage();
    }

    /**
     * Looks the name up among the app package's string resources; getIdentifier returns 0 for an
     * unknown name, which becomes null instead of an exception.
     */
    String getStringResource(String name) {
        Context context = getActivity().getBaseContext();
        String packageName = context.getPackageName();
        Resources res = context.getResources();
        int resId = res.getIdentifier(name, "string", packageName);
        if (resId == 0) {
            return null;
        } else {
            return res.getString(resId);
        }
    }

    private void showDrawable(int drawableId) {
        setSecondImageDrawable(getResources().getDrawable(drawableId));
    }

    private void setSecondImageDrawable(Drawable drawable) {
        secondImage.setImageDrawable(drawable);
    }

    private void showSecondImage() {
        showChild(1);
    }

    private void showFirstImage() {
        showChild(0);
    }

    /**
     * Takes at most one step toward the target. With only two children that always arrives: from 0
     * to 1 calls showNext. An equal index does nothing, so no flip replays.
     */
    private void showChild(int newChild) {
        int displayedChild = imageSwitcher.getDisplayedChild();
        if (displayedChild < newChild) {
            imageSwitcher.showNext();
        } else if (displayedChild > newChild) {
            imageSwitcher.showPrevious();
        }
    }

    /**
     * Only code 16, cast to DeviceState, is handled; any other code is ignored.
     */
    @Override
    public void onDataReceived(CodeProvider data) {
        switch (data.getCode()) {
            case 16: {
                DeviceState deviceState = (DeviceState) data;
                // State 3 only changes the state line; any other state asks for the connection
                // again and restarts the instruction flow.
                if (deviceState.getState() == 3) {
                    showTurnOffMessage();
                } else {
                    BrushManager.getInstance().connectByAddress(payload, true);
                    startConnection();
                }
            }
            break;
            default:
                break;
        }
    }

    private void showTurnOffMessage() {
        setConnectionStateText(getString(R.string.HANDLE_CONNECTION_TURN_OFF));
    }

    @Override
    public void onBrushFound(GattConnection gattConnection) {
        // Only the brush whose address matches the payload, in any letter case, is connected.
        if (gattConnection.getAddress().equalsIgnoreCase(payload)) {
            BrushManager.getInstance().connect(gattConnection, true);
            startConnection();
        }
    }

    @Override
    public void onBrushLost(String address) {
        // Only the target brush going out of range puts the state line back to searching.
        if (address.equalsIgnoreCase(payload)) {
            showSearching();
        }
    }

    @Override
    public void onConnectionStep(int step) {
        // Step 1 starts the instruction flow; steps 2 and 4 count as a lost link and any other
        // step is ignored.
        switch (step) {
            case 1:
                startConnection();
                break;
            case 2:
            case 4:
                onConnectionLost();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionResult(int result) {
    }

    /**
     * Math.random is below 1, so the result runs from min up to but not including max; equal
     * bounds give exactly min.
     */
    private long randomDuration(long minDuration, long maxDuration) {
        return minDuration + (long) (Math.random() * (maxDuration - minDuration));
    }

    @Override
    public void onReady() {
        // The activity finishes here only when a brush is connected (see finishActivity).
        finishActivity();
    }

    /**
     * Shows the same dialog that finishActivity shows when no brush is connected.
     */
    @Override
    public void onBluetoothError() {
        showErrorDialog();
    }

    @Override
    public void onBluetoothFailure() {

    }
}
