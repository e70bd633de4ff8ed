/*
 * Routes every WebView navigation through BestPosNavigationPolicy. Permitted URLs load in place,
 * external ones go to the system as ACTION_VIEW intents, and the rest are cancelled. Each finished
 * page load runs the supplied callback after Capacitor's own handling.
 */
package app.bestpos.pos;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor's WebViewClient (which keeps serving the bundled build from https://localhost) with
 * BestPosNavigationPolicy applied to every navigation.
 */
final class BestPosWebViewClient extends BridgeWebViewClient {
    /**
     * The activity is used to start the ACTION_VIEW intents for links that leave the WebView.
     */
    private final MainActivity activity;
    private final Runnable onPageLoaded;

    BestPosWebViewClient(Bridge bridge, MainActivity activity, Runnable onPageLoaded) {
        super(bridge);
        this.activity = activity;
        this.onPageLoaded = onPageLoaded;
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A missing request or URL reaches the policy as null, which the policy blocks.
        return override(request == null || request.getUrl() == null ? null : request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return override(url);
    }

    /** Returning true cancels the load in the WebView. */
    private boolean override(String url) {
        switch (BestPosNavigationPolicy.decide(url)) {
            case ALLOW_IN_WEBVIEW:
                return false;
            case OPEN_EXTERNALLY:
                try {
                    // The URL is trimmed before parsing; if no app can take it, the error is
                    // swallowed and the load is still cancelled.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
                } catch (Throwable ignored) {
                    // No app handles the link.
                }
                return true;
            default:
                return true;
        }
    }

    @Override public void onPageFinished(WebView view, String url) {
        // Capacitor's handling runs before the callback.
        super.onPageFinished(view, url);
        onPageLoaded.run();
    }
}
