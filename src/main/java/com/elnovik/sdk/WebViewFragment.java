/*
 * Hosts a WebView that loads the URL set through setTargetUrl and watches navigation for two
 * targets on the authorization host. A URL on that host whose path starts with the cancel path
 * finishes the activity. One under the completed path saves its userToken query parameter in
 * Preferences; once the dialog's OK is pressed it notifies ApiClient and finishes the activity. A
 * progress view is shown while a page loads and hidden when it finishes.
 */
package com.elnovik.sdk;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class WebViewFragment extends Fragment {

    private WebView webView;
    private String targetUrl;
    private WebChromeClient chromeClient = new WebChromeClient() {
    };
    private WebViewClient webClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                URL loadingUrl = new URL(url);
                URL denyTarget, grantTarget;
                // Both targets are rebuilt on every navigation, and only their host and path are
                // compared, so query strings and fragments on the loading URL never affect the
                // match.
                grantTarget = new URL("https://auth.vendor.example/authorize/completed");
                denyTarget = new URL("https://auth.vendor.example/canceled");
                // This is a prefix match, so a path such as /canceled/more also counts, and the
                // cancel check runs before the completed check.
                if (loadingUrl.getHost().equals(denyTarget.getHost()) && loadingUrl.getPath().startsWith(denyTarget.getPath())) {
                    closeFragment();
                    return true;
                } else if (loadingUrl.getHost().equals(grantTarget.getHost()) && loadingUrl.getPath().startsWith(grantTarget.getPath())) {
                    finishAuthorization(url);
                    return true;
                }
            } catch (MalformedURLException e) {
                // A URL that java.net.URL cannot parse, such as one with an unknown scheme, gets
                // the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // getView is null before the layout exists and after it is destroyed, so the progress
            // view is only touched while it is there.
            if (getView() != null) {
                View progress = getView().findViewById(R.id.web_progress);
                if (progress != null) progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (getView() != null) {
                View progress = getView().findViewById(R.id.web_progress);
                if (progress != null) progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
            // Cancelling stops loading of any page with a certificate error, and no prompt is
            // offered.
            handler.cancel();
        }
    };

    private void finishAuthorization(String callbackUrl) {
        webView.setVisibility(View.INVISIBLE);
        Uri uri = Uri.parse(callbackUrl);
        // getQueryParameter returns null when userToken is absent, and that null is passed on to
        // putString.
        final String userToken = uri.getQueryParameter("userToken");
        Preferences.getInstance().putString(PreferenceKey.USER_TOKEN, userToken);
        // The dialog cannot be cancelled, so ApiClient is notified and the activity finished only
        // through the OK button.
        showMessageDialog("Application authorized", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApiClient.getInstance().notifyAuthorizationSuccess();
                getActivity().finish();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        // targetUrl is read only here, so setTargetUrl has to be called before the view is
        // created.
        webView.loadUrl(targetUrl);
    }

    void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    private void closeFragment() {
        getActivity().finish();
    }

    private void showMessageDialog (String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(message);
        // A null listener gets a plain OK button that only dismisses.
        if (listener != null) {
            builder.setPositiveButton(android.R.string.ok, listener);
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    WebView getWebView() {
        return webView;
    }
}
