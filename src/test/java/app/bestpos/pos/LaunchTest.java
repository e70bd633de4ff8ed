/*
 * Tests the launch overlay and the fallback from the remote terminal to the bundled build served
 * on localhost, over timed Terminal.idle steps. The readiness probe is answered by hand. REMOTE
 * and BUNDLED share the same query and route and differ only in host.
 */
package app.bestpos.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String REMOTE = "https://terminal.example/?terminal=1&platform=android#/terminal-login";
    static final String BUNDLED = "https://localhost/?terminal=1&platform=android#/terminal-login";

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.bestpos_launch_status)).getText().toString();
    }

    @Test public void overlayCoversLaunchUntilPageIsReadyAndAtLeast900ms() throws Exception {
        MainActivity activity = Terminal.launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = activity.findViewById(R.id.bestpos_launch_overlay);
        assertSame(content, overlay.getParent());
        assertEquals(activity.getString(R.string.bestpos_preparing_terminal), status(activity));
        ShadowWebView web = shadowOf(Terminal.webView(activity));

        Terminal.idle(250);
        assertEquals(REMOTE, web.getLastLoadedUrl());
        assertEquals(RemoteBootGuard.UI_READY_SCRIPT, web.getLastEvaluatedJavascript());
        // Answers the page's readiness probe as ready.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // At 850 ms the overlay is still attached, and by 1250 ms it is gone, so a ready page
        // alone does not drop it before the minimum time.
        Terminal.idle(600);
        assertSame(content, overlay.getParent());
        Terminal.idle(400);
        assertNull(overlay.getParent());
    }

    @Test public void remoteNotReadyAfter5sFallsBackToBundledBuildServedLocally() throws Exception {
        MainActivity activity = Terminal.launch().get();
        WebView webView = Terminal.webView(activity);
        Terminal.idle(5000);
        // A null answer at 5 s counts as not ready and switches the WebView to BUNDLED.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(BUNDLED, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.bestpos_loading_local_terminal), status(activity));

        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, Terminal.request(BUNDLED));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = page.getData()) { in.transferTo(body); }
        assertTrue(body.toString(StandardCharsets.UTF_8.name()).contains("window.__bestposAndroidWebCompatible = true"));
    }

    @Test public void failSafeRequestsBundledAt12sAndOffersTapToRetryAt24s() throws Exception {
        MainActivity activity = Terminal.launch().get();
        WebView webView = Terminal.webView(activity);
        Terminal.idle(11_900);
        // With no probe answer at all, REMOTE is still loaded at 11.9 s and BUNDLED is requested
        // at 12 s.
        assertEquals(REMOTE, shadowOf(webView).getLastLoadedUrl());
        Terminal.idle(100);
        assertEquals(BUNDLED, shadowOf(webView).getLastLoadedUrl());

        // Another 12 s, 24 s in all, ends the attempt with the retry text shown and the spinner
        // hidden.
        Terminal.idle(12_000);
        View progress = activity.findViewById(R.id.bestpos_launch_progress);
        assertEquals(activity.getString(R.string.bestpos_terminal_start_retry), status(activity));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Loading about:blank first makes the tap's reload of BUNDLED visible as the last loaded
        // URL.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.bestpos_launch_overlay).performClick();
        assertEquals(BUNDLED, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.bestpos_terminal_retrying), status(activity));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // If the retry also never becomes ready, the retry prompt returns after 10 s.
        Terminal.idle(10_000);
        assertEquals(activity.getString(R.string.bestpos_terminal_start_retry), status(activity));
    }
}
