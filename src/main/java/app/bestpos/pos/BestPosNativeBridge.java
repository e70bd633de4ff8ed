/*
 * Exposes native terminal services to the POS web page as methods its JavaScript can call:
 * permissions, device and network info, the secure store, ESC/POS printing, the customer display
 * and app exit. WebView invokes these off the main thread, so anything that touches the activity
 * or the WebView is posted to the main looper. Most calls answer synchronously with a string or
 * boolean. Printing instead returns nothing and later calls window.__bestposNativeResolve with the
 * caller's request id, so the page has to match replies to requests itself.
 */
package app.bestpos.pos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * JavaScript-visible native bridge for the POS web pages.
 */
public class BestPosNativeBridge {
    private final MainActivity activity;
    private final Context context;
    private final WebView webView;
    private final SecureTerminalStore store;
    private final CustomerDisplayController customerDisplay;
    private final String shellVersion;
    private final Runnable onExitRequested;

    BestPosNativeBridge(MainActivity activity, WebView webView, SecureTerminalStore store,
                        CustomerDisplayController customerDisplay, String shellVersion,
                        Runnable onExitRequested) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.webView = webView;
        this.store = store;
        this.customerDisplay = customerDisplay;
        this.shellVersion = shellVersion;
        this.onExitRequested = onExitRequested;
    }

    /**
     * Returns the permission state at the moment of the call, while the system prompt is only
     * posted to the main thread. A false result therefore doesn't mean the user refused; the page
     * can re-check later through permissionSummary.
     */
    @JavascriptInterface public boolean requestPrinterPermissions() {
        boolean already = TerminalPermissions.hasBluetooth(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { activity.requestBluetoothPermission(); }
        });
        return already;
    }
    @JavascriptInterface public boolean requestCameraPermission() {
        boolean already = TerminalPermissions.hasCamera(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { activity.requestCameraPermission(); }
        });
        return already;
    }
    @JavascriptInterface public boolean requestNotificationPermission() {
        boolean already = TerminalPermissions.hasNotifications(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { activity.requestNotificationPermission(); }
        });
        return already;
    }
    /**
     * If a check throws, the keys added before it are still returned, so a missing key means that
     * check didn't complete.
     */
    @JavascriptInterface public String permissionSummary() {
        JSONObject o = new JSONObject();
        try {
            o.put("bluetooth", TerminalPermissions.hasBluetooth(activity));
            o.put("camera", TerminalPermissions.hasCamera(activity));
            o.put("notifications", TerminalPermissions.hasNotifications(activity));
        } catch (Throwable ignored) {}
        return o.toString();
    }

    @JavascriptInterface public String platform() { return "android"; }
    @JavascriptInterface public String getShellVersion() { return shellVersion; }

    @JavascriptInterface public String getDeviceId() { return TerminalIdentity.deviceId(context); }

    @JavascriptInterface public boolean isOnline() { return NetworkStatus.isOnline(context); }
    @JavascriptInterface public String networkSummary() { return NetworkStatus.summaryJson(context); }

    @JavascriptInterface public String secureGet() { return store.getAllJson(); }
    /**
     * Store failures become {"ok":false,"error":...} instead of propagating into JavaScript;
     * success is {"ok":true}.
     */
    @JavascriptInterface public String secureSet(String json) {
        try { store.setJson(json); return ok(); } catch (Throwable t) { return err(t); }
    }
    @JavascriptInterface public String secureClear(String keysJson) {
        try { store.clear(keysJson); return ok(); } catch (Throwable t) { return err(t); }
    }
    @JavascriptInterface public boolean secureStoreEncrypted() { return store.isEncrypted(); }
    @JavascriptInterface public boolean secureStoreHealthy() { return store.healthCheck(); }

    @JavascriptInterface public boolean secureStoreAvailable() {
        return store.isAvailable();
    }

    @JavascriptInterface public String listPrinters() {
        // Each listing also triggers the Bluetooth permission request, and any failure yields an
        // empty JSON array rather than an error.
        try { requestPrinterPermissions(); return EscPosPrinting.listPrinters(context); }
        catch (Throwable ignored) { return "[]"; }
    }
    @JavascriptInterface public void printRaw(final String requestId, final String target,
                                              final String base64, final int timeoutMs) {
        // Printing blocks on I/O, so it runs on its own thread and the outcome reaches the page
        // through resolve() under the same requestId.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // A timeout of zero or less falls back to the default; for example, timeoutMs
                    // 0 uses DEFAULT_TIMEOUT_MS.
                    EscPosPrinting.print(context, target, base64, timeoutMs > 0 ? timeoutMs : EscPosPrinting.DEFAULT_TIMEOUT_MS);
                    resolve(requestId, true, "");
                } catch (Throwable t) {
                    resolve(requestId, false, t.getMessage() == null ? "Print failed" : t.getMessage());
                }
            }
        }, "bestpos-print").start();
    }

    @JavascriptInterface public String listCustomerDisplays() {
        // customerDisplay may be null, and then each display call returns a fixed fallback JSON
        // instead of failing.
        return customerDisplay == null ? "[]" : customerDisplay.listDisplaysJson();
    }
    @JavascriptInterface public String openCustomerDisplay(String url, int displayId, String terminalId) {
        return customerDisplay == null ? "{\"ok\":false,\"message\":\"Customer display is unavailable.\"}"
                : customerDisplay.open(url, displayId, terminalId);
    }
    @JavascriptInterface public String closeCustomerDisplay() {
        return customerDisplay == null ? "{\"ok\":false,\"message\":\"Customer display is unavailable.\"}"
                : customerDisplay.close();
    }
    @JavascriptInterface public String customerDisplayStatus() {
        return customerDisplay == null ? "{}" : customerDisplay.statusJson();
    }
    @JavascriptInterface public void relayCustomerDisplay(String json) {
        if (customerDisplay != null) customerDisplay.relay(json);
    }

    @JavascriptInterface public void keepAwake(boolean enabled) { ScreenAwake.set(webView, enabled); }
    /**
     * The flag lives in BackGuard's static volatile field and stays set until the page changes it.
     */
    @JavascriptInterface public void setSaleInProgress(boolean inProgress) { BackGuard.setSaleInProgress(inProgress); }

    @JavascriptInterface public void exitApp() {
        // The exit action comes from the constructor's caller and runs on the main thread.
        new Handler(Looper.getMainLooper()).post(onExitRequested);
    }

    /**
     * The call is guarded so nothing runs if the page hasn't defined __bestposNativeResolve. Both
     * strings go through JSONObject.quote, so quotes or newlines in an error message can't break
     * the script; for example, requestId "a1" with success yields ("a1",true,""). The script is
     * posted because evaluateJavascript needs the main thread.
     */
    private void resolve(String requestId, boolean okFlag, String payload) {
        final String js = "window.__bestposNativeResolve && window.__bestposNativeResolve("
                + JSONObject.quote(requestId) + "," + okFlag + "," + JSONObject.quote(payload) + ")";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try { webView.evaluateJavascript(js, null); } catch (Throwable ignored) {}
            }
        });
    }
    private String ok() { return "{\"ok\":true}"; }
    /**
     * A null exception message becomes "unknown error", so the error field is always a string.
     */
    private String err(Throwable t) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(t.getMessage() == null ? "unknown error" : t.getMessage()) + "}";
    }
}
