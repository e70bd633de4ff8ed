/*
 * Tests the shell services the bridge exposes besides printing and storage: identity and version,
 * runtime permission requests, network state and its push to the page, the keep-screen-on flag,
 * back handling and exit. RecordingWebView logs every evaluated script so tests can read the most
 * recent pushes in order.
 */
package app.bestpos.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellServicesTest.RecordingWebView.class)
public class ShellServicesTest {
    /**
     * The hook is called only if the page defined it, so the push is harmless before the page
     * loads. The online form is the same text with true.
     */
    private static final String OFFLINE = "window.__bestposNativeOnline && window.__bestposNativeOnline(false)";

    /** Keeps every script that the app evaluates on a WebView, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static, so entries pile up across tests; checks read from its end or clear
         * it first.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> launched;
    private MainActivity activity;
    private BestPosNativeBridge bridge;

    @Before public void launch() throws Exception {
        launched = Terminal.launch();
        activity = launched.get();
        bridge = Terminal.bridge(activity);
    }

    @Test public void shellInfo() throws Exception {
        assertEquals("android", bridge.platform());
        assertEquals("1.0.0", bridge.getShellVersion());
        String id = bridge.getDeviceId();
        // 36 characters is the text form of a UUID, and the id stays the same on a second call and
        // under a new activity.
        assertEquals(36, id.length());
        assertEquals(id, bridge.getDeviceId());
        assertEquals(id, Terminal.bridge(Terminal.launch().get()).getDeviceId());
    }

    @Test public void permissionsAreRequestedUntilGranted() {
        // The summary reports bluetooth, camera and notifications, all false before any grant.
        assertEquals("{\"bluetooth\":false,\"camera\":false,\"notifications\":false}", bridge.permissionSummary());
        // Each request returns false while its permission is missing and asks for it with its own
        // request code. The looper is idled before the request is read.
        assertFalse(bridge.requestPrinterPermissions());
        Terminal.idle(0);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(TerminalPermissions.REQ_BLUETOOTH, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                asked.requestedPermissions);
        assertFalse(bridge.requestCameraPermission());
        Terminal.idle(0);
        assertEquals(TerminalPermissions.REQ_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(bridge.requestNotificationPermission());
        Terminal.idle(0);
        assertEquals(TerminalPermissions.REQ_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        // Once the permissions are granted, each request returns true.
        assertTrue(bridge.requestPrinterPermissions());
        assertTrue(bridge.requestCameraPermission());
        assertTrue(bridge.requestNotificationPermission());
        assertEquals("{\"bluetooth\":true,\"camera\":true,\"notifications\":true}", bridge.permissionSummary());
    }

    @Test public void networkStateAndItsPushToThePage() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Wi-Fi with the internet and validated capabilities gives online, type wifi and validated
        // true.
        shadowOf(connectivity).setNetworkCapabilities(network, wifi);
        assertTrue(bridge.isOnline());
        assertEquals("{\"online\":true,\"type\":\"wifi\",\"validated\":true}", bridge.networkSummary());

        // The registered callback's onAvailable and onLost push true and false to the page.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(network);
        assertEquals(OFFLINE.replace("false", "true"), RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1));
        callback.onLost(network);
        assertEquals(OFFLINE, RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1));

        // With no active network info the state is offline and the type unknown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(bridge.isOnline());
        assertEquals("{\"online\":false,\"type\":\"unknown\",\"validated\":false}", bridge.networkSummary());
        RecordingWebView.SCRIPTS.clear();
        // A resume pushes the current online state and then the resumed hook, in that order.
        launched.pause().resume();
        assertEquals(List.of(OFFLINE, "window.__bestposNativeResumed && window.__bestposNativeResumed()"),
                RecordingWebView.SCRIPTS.subList(RecordingWebView.SCRIPTS.size() - 2, RecordingWebView.SCRIPTS.size()));

        // Destroying the activity unregisters the network callback.
        launched.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    private boolean keepsScreenOn() {
        Terminal.idle(0);
        // Idling first lets any pending window-flag change land before the flags are read.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void keepAwake() {
        // The screen is kept on from launch, and keepAwake toggles it both ways.
        assertTrue(keepsScreenOn());
        bridge.keepAwake(false);
        assertFalse(keepsScreenOn());
        bridge.keepAwake(true);
        assertTrue(keepsScreenOn());
    }

    @Test public void backIsSwallowedDuringSaleElseGoesBackOrToBackground() {
        WebView webView = Terminal.webView(activity);
        shadowOf(webView).setCanGoBack(true);
        // During a sale both the back dispatcher and the back key are consumed, and the WebView
        // does not go back.
        bridge.setSaleInProgress(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        bridge.setSaleInProgress(false);
        // Outside a sale, back goes through WebView history first; with none left, the task moves
        // to the background without finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test public void exitFinishesTheApp() {
        // exitApp, unlike the back button, finishes the activity.
        bridge.exitApp();
        Terminal.idle(0);
        assertTrue(activity.isFinishing());
    }
}
