/*
 * Checks navigation handling at two levels: the installed WebViewClient, through the result of
 * shouldOverrideUrlLoading and any activity it starts, and BestPosNavigationPolicy's rules on
 * their own. A last test confirms the bridge shim from assets is evaluated after a bundled page
 * finishes loading and not after a page from another origin.
 */
package app.bestpos.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bestpos.pos.BestPosNavigationPolicy.Decision;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test public void webViewClientRendersAllowedOpensExternalAndBlocksTheRest() throws Exception {
        MainActivity activity = Terminal.launch().get();
        WebView webView = Terminal.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // False means the WebView loads the URL itself. Both the deprecated String overload and
        // the request overload are checked, and no activity may start.
        for (String url : new String[] {LaunchTest.REMOTE, LaunchTest.BUNDLED, "about:blank"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
            assertFalse(url, client.shouldOverrideUrlLoading(webView, Terminal.request(url)));
            assertNull(url, shadow.getNextStartedActivity());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, Terminal.request("javascript:alert(1)")));
        // Because the next started activity is the tel: intent, the javascript: call before it
        // started none.
        assertTrue(client.shouldOverrideUrlLoading(webView, Terminal.request("tel:+15550100")));
        assertEquals("tel:+15550100", shadow.getNextStartedActivity().getDataString());
        // Non-https on the terminal host, other hosts and non-web schemes are cancelled in the
        // WebView and handed to the system with the URL unchanged.
        for (String url : new String[] {"http://terminal.example/", "https://other.example/help",
                "mailto:help@terminal.example", "tel:+15550100", "geo:0,0?q=shop"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // These schemes are cancelled with nothing started, including intent: URLs.
        for (String url : new String[] {"javascript:alert(1)", "intent://scan#Intent;end", "file:///sdcard/x",
                "content://media/1", "data:text/html,x", "blob:https://terminal.example/1"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertNull(url, shadow.getNextStartedActivity());
        }
    }

    @Test public void policyRules() {
        // Scheme and host match case-insensitively, surrounding spaces are ignored, and an
        // explicit 443 still counts as the terminal host.
        assertEquals(Decision.ALLOW_IN_WEBVIEW, BestPosNavigationPolicy.decide(" HTTPS://Terminal.Example:443/x "));
        assertEquals(Decision.ALLOW_IN_WEBVIEW, BestPosNavigationPolicy.decide("https://LOCALHOST/"));
        assertEquals(Decision.ALLOW_IN_WEBVIEW, BestPosNavigationPolicy.decide("ABOUT:BLANK"));
        // Any other port, user info, or a host that merely begins with the terminal host sends the
        // URL out instead.
        assertEquals(Decision.OPEN_EXTERNALLY, BestPosNavigationPolicy.decide("https://terminal.example:8443/"));
        assertEquals(Decision.OPEN_EXTERNALLY, BestPosNavigationPolicy.decide("https://localhost:8080/"));
        assertEquals(Decision.OPEN_EXTERNALLY, BestPosNavigationPolicy.decide("https://user@terminal.example/"));
        assertEquals(Decision.OPEN_EXTERNALLY, BestPosNavigationPolicy.decide("https://terminal.example.evil.example/"));
        assertFalse(BestPosNavigationPolicy.isBundledLocal("https://user@localhost/"));
        // Blank, null, scheme-less and unknown-scheme input is blocked outright.
        assertEquals(Decision.BLOCK, BestPosNavigationPolicy.decide("   "));
        assertEquals(Decision.BLOCK, BestPosNavigationPolicy.decide(null));
        assertEquals(Decision.BLOCK, BestPosNavigationPolicy.decide("terminal.example/login"));
        assertEquals(Decision.BLOCK, BestPosNavigationPolicy.decide("market://details?id=x"));
    }

    @Test public void shimIsEvaluatedAfterTrustedPageLoadsOnly() throws Exception {
        MainActivity activity = Terminal.launch().get();
        WebView webView = Terminal.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = activity.getAssets().open("bestpos-bridge.js")) { in.transferTo(asset); }
        String shim = asset.toString(StandardCharsets.UTF_8.name());

        // When a page from another origin finishes, the shim must not be the last evaluated
        // script.
        webView.loadUrl("https://other.example/");
        client.onPageFinished(webView, "https://other.example/");
        assertNotEquals(shim, shadowOf(webView).getLastEvaluatedJavascript());

        // When the bundled page finishes, the asset text must be evaluated exactly as stored.
        webView.loadUrl(LaunchTest.BUNDLED);
        client.onPageFinished(webView, LaunchTest.BUNDLED);
        assertEquals(shim, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
