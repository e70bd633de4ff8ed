/*
 * Builds the app's launcher activity through Robolectric and gives tests access to its pieces.
 * launch() must run first, since webView and bridge read the WebView held by the activity's
 * bridge. idle advances the main looper's clock so that posted tasks and timeouts run, and request
 * makes a fake WebView request for a URL.
 */
package app.bestpos.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a tap on its launcher icon does: the manifest's MAIN/LAUNCHER intent. */
final class Terminal {
    private Terminal() {}

    static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the class the manifest marks as launcher; asSubclass throws
        // ClassCastException if that class is not MainActivity or a subclass of it.
        Class<? extends MainActivity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(activity, intent);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the returned activity already has its views and WebView.
        return controller.setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static BestPosNativeBridge bridge(MainActivity activity) {
        // Gives null if nothing is registered under "BestPOSNative"; the cast expects the
        // registered object to be a BestPosNativeBridge.
        return (BestPosNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("BestPOSNative");
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs each task that comes
        // due; idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebResourceRequest request(String url) {
        // Only the URL varies: every request made here reports main frame, no redirect, no
        // gesture, GET and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
