/*
 * Hosts one of two flows, chosen by an integer type and a string payload from the launching
 * intent. Type 41 shows HandleConnectionFragment. Type 75 treats the payload as a bearer token,
 * asks ApiClient for an authorization URL and loads that URL in WebViewFragment. Both fragments
 * replace the content of the same frame, so only one is shown at a time. The stored type also
 * drives back handling, and releaseOnDestroy, set from outside, decides whether
 * BrushManager.onConnected runs when the activity is destroyed.
 */
package com.elnovik.sdk;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

/**
 * An activity that either handles the connection to a toothbrush or shows the web
 * authorization in a {@link WebView}, depending on the type passed in its extras.
 */
public class OBTActivity extends FragmentActivity {

    /**
     * Read again by onBackPressed, so it keeps the type chosen in onCreate for the whole life of
     * the activity.
     */
    private int obtType;

    private HandleConnectionFragment connectionFragment;

    private WebViewFragment webFragment;

    private boolean releaseOnDestroy;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any fragment transaction, since those target its frame.
        setContentView(R.layout.obt_activity);

        // Both extras must be present; if either is missing, onCreate throws rather than showing
        // an empty screen.
        if (getIntent().hasExtra("com.elnovik.sdk.extra_obt_type")
                && getIntent().hasExtra("com.elnovik.sdk.extra_obt_payload")) {

            // The default of 0 matches neither case, so a missing value reaches the
            // IllegalArgumentException below.
            obtType = getIntent().getIntExtra("com.elnovik.sdk.extra_obt_type", 0);
            String payload = getIntent().getStringExtra("com.elnovik.sdk.extra_obt_payload");

            switch (obtType) {
                case 41:
                    showConnectionFragment();
                    break;
                case 75:
                    startCloudAuthorization(payload);
                    break;
                default:
                    throw new IllegalArgumentException("illegal extra!");
            }

        } else {
            throw new IllegalArgumentException("EXTRAS can not be empty");
        }
    }

    /**
     * Shows the fragment that handles connecting to a toothbrush.
     */
    private void showConnectionFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        connectionFragment = new HandleConnectionFragment();
        transaction.replace(R.id.obt_activity_fragment_frame, connectionFragment);

        transaction.commit();
    }

    private void startCloudAuthorization(String bearerToken) {
        // The request is asynchronous, and the web fragment is created only once onSuccess
        // delivers a URL. Until then webFragment stays null, and a back press simply closes the
        // activity.
        ApiClient.getInstance().fetchAuthorizationUrl(bearerToken, new ApiClient.ApiCallback<String>() {
            @Override
            public void onSuccess(String url) {
                showWebFragment(url);
            }

            @Override
            public void onFailure(int code, String message) {
                // Code -1 maps to NO_INTERNET; any other failure code becomes SDK_UNAUTHORIZED. No
                // fragment is shown in either case.
                if (code == -1) {
                    ApiClient.getInstance().notifyAuthorizationFailed(OBTUserAuthorizationListener.NO_INTERNET);
                } else {
                    ApiClient.getInstance().notifyAuthorizationFailed(OBTUserAuthorizationListener.SDK_UNAUTHORIZED);
                }
            }
        });
    }

    /**
     * Shows the fragment with the webview.
     */
    private void showWebFragment(String url) {

        webFragment = new WebViewFragment();
        // The URL is set before the transaction commits, so the fragment already holds it when it
        // is attached.
        webFragment.setTargetUrl(url);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.obt_activity_fragment_frame, webFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        switch (obtType) {
            case 41:
                super.onBackPressed();

                // Leaving the connection flow detaches the state listener first and then drops the
                // brush connection.
                BrushManager.getInstance().setStateListener(null);
                BrushManager.getInstance().disconnect();
                break;

            case 75:

                if (webFragment != null) {

                    WebView webView = webFragment.getWebView();

                    // Back first steps through the page history; the activity closes only when
                    // there is no earlier page or no WebView.
                    if ((webView != null) && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        super.onBackPressed();
                    }

                } else {
                    super.onBackPressed();
                }

                break;
            default:
                super.onBackPressed();
        }
    }

    /**
     * When set, the BrushManager is notified once this activity is destroyed.
     *
     * @param releaseOnDestroy true if the BrushManager should be notified on destroy
     */
    void setReleaseOnDestroy(boolean releaseOnDestroy) {
        this.releaseOnDestroy = releaseOnDestroy;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (releaseOnDestroy) {
            // Runs after super.onDestroy, so BrushManager is notified once the activity has
            // already been torn down.
            BrushManager.getInstance().onConnected();
        }
    }
}
