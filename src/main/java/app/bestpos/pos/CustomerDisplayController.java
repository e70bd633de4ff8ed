/*
 * Shows a web page on a secondary screen through an Android Presentation and keeps it there across
 * restarts and reconnects. open() and close() store the chosen display, URL and terminal id in
 * SharedPreferences, then show or dismiss the presentation on the UI thread. restoreIfEnabled()
 * and the DisplayListener callbacks read those preferences to bring the screen back. The
 * presentation, active flag and lastError are volatile because bridge calls, display callbacks and
 * UI-thread work reach them from different threads. relay() forwards JSON from the POS page into
 * the customer page over a BroadcastChannel, and destroy() unregisters the listener and releases
 * the WebView.
 */
package app.bestpos.pos;

import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomerDisplayController implements DisplayManager.DisplayListener {
    /**
     * These preference values outlive the app process, and they drive restoreIfEnabled and the
     * display callbacks.
     */
    private static final String PREFS = "bestpos_customer_display";
    private static final String ENABLED = "enabled";
    private static final String DISPLAY_ID = "display_id";
    private static final String URL = "url";
    private static final String TERMINAL_ID = "terminal_id";
    // Marks the customer-display page as an operational display (cookie consent stored,
    // cookie banner removed). Injected at document start for the canonical HTTPS origin and
    // again after each allowed page finishes loading.
    private static final String CUSTOMER_DISPLAY_BOOTSTRAP = "(function(){try{if((location.pathname||'').indexOf('/customer-display')!==0)return;localStorage.setItem('bestpos_cookie_consent',JSON.stringify({essential:true,analytics:false,marketing:false,version:'1.0',timestamp:new Date().toISOString(),operationalDisplay:true}));var hide=function(){try{var tagged=document.querySelectorAll('[data-bestpos-cookie-consent]');for(var i=0;i<tagged.length;i++)tagged[i].remove();var divs=document.querySelectorAll('div');for(var j=0;j<divs.length;j++){var e=divs[j];if((e.textContent||'').indexOf('Cookie Preferences')>=0&&getComputedStyle(e).position==='fixed'){e.remove();break;}}}catch(x){}};var watch=function(){hide();try{var o=new MutationObserver(hide);o.observe(document.documentElement,{childList:true,subtree:true});setTimeout(function(){o.disconnect();},10000);}catch(x){}};if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',watch,{once:true});else watch();}catch(e){}})();";

    private final MainActivity activity;
    private final DisplayManager displayManager;
    private final SharedPreferences prefs;
    /**
     * show and dismiss replace this field. relay copies it into a local, so its later UI-thread
     * call uses the same instance.
     */
    private volatile CustomerPresentation presentation;
    private volatile boolean active = false;
    /**
     * This is the human-readable message reported by statusJson; an empty string means no error is
     * recorded.
     */
    private volatile String lastError = "";

    CustomerDisplayController(MainActivity activity) {
        this.activity = activity;
        this.displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null handler makes the display callbacks arrive on the constructing thread's looper;
        // destroy() removes the registration.
        if (displayManager != null) displayManager.registerDisplayListener(this, null);
    }

    String listDisplaysJson() {
        JSONArray out = new JSONArray();
        if (displayManager == null) return out.toString();
        // Presentation-category ids are gathered first so each row can flag whether the system
        // rates that display for a Presentation. All other valid non-default displays are still
        // listed.
        Set<Integer> presentationIds = new HashSet<>();
        try {
            for (Display d : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
                presentationIds.add(d.getDisplayId());
            for (Display d : displayManager.getDisplays()) {
                // The built-in screen is never offered, which matches findDisplay, since it
                // rejects that screen too.
                if (d.getDisplayId() == Display.DEFAULT_DISPLAY || !d.isValid()) continue;
                Display.Mode mode = d.getMode();
                JSONObject row = new JSONObject();
                row.put("id", d.getDisplayId());
                row.put("name", d.getName());
                // A display without a mode reports 0 for its width and height.
                row.put("width", mode == null ? 0 : mode.getPhysicalWidth());
                row.put("height", mode == null ? 0 : mode.getPhysicalHeight());
                row.put("presentation", presentationIds.contains(d.getDisplayId()));
                row.put("state", d.getState());
                out.put(row);
            }
        } catch (Throwable t) {
            // Rows collected before the failure are still returned, and the message shows up in
            // statusJson.
            lastError = "Second-screen detection failed.";
        }
        return out.toString();
    }

    String open(String url, int displayId, String terminalId) {
        // Both checks run before anything is stored, so a rejected URL or a missing display leaves
        // the previous settings unchanged.
        if (!CustomerDisplayUrlPolicy.isAllowed(url)) return result(false, "The customer-display address is not valid.");
        Display display = findDisplay(displayId);
        if (display == null) return result(false, "That second screen is not connected.");
        // Settings are saved before the screen is shown, so restore and reconnect can reopen it
        // even if showing fails now. A null terminal id is stored as an empty string.
        prefs.edit().putBoolean(ENABLED, true).putInt(DISPLAY_ID, displayId)
            .putString(URL, url).putString(TERMINAL_ID, terminalId == null ? "" : terminalId).apply();
        lastError = "";
        // The reply only means showing was scheduled. Whether show() succeeded shows up later in
        // statusJson through active and error.
        activity.runOnUiThread(() -> show(display, url));
        return result(true, "Customer display is starting.");
    }

    String close() {
        // With ENABLED false, neither restoreIfEnabled nor onDisplayAdded reopens the screen. The
        // display id, URL and terminal id stay stored.
        prefs.edit().putBoolean(ENABLED, false).apply();
        activity.runOnUiThread(this::dismiss);
        return result(true, "Customer display disabled.");
    }

    String statusJson() {
        JSONObject out = new JSONObject();
        try {
            // INVALID_DISPLAY is negative, so when nothing is stored findDisplay returns null and
            // displayName is empty.
            int id = prefs.getInt(DISPLAY_ID, Display.INVALID_DISPLAY);
            Display display = findDisplay(id);
            out.put("enabled", prefs.getBoolean(ENABLED, false));
            // active alone isn't enough, because the presentation must also still be showing.
            out.put("active", active && presentation != null && presentation.isShowing());
            out.put("displayId", id);
            out.put("displayName", display == null ? "" : display.getName());
            out.put("terminalId", prefs.getString(TERMINAL_ID, ""));
            out.put("error", lastError);
        } catch (Throwable ignored) {}
        return out.toString();
    }

    void restoreIfEnabled() {
        if (!prefs.getBoolean(ENABLED, false)) return;
        // This check avoids rebuilding a presentation that is already on screen.
        if (active && presentation != null && presentation.isShowing()) return;
        String url = prefs.getString(URL, "");
        Display display = findDisplay(prefs.getInt(DISPLAY_ID, Display.INVALID_DISPLAY));
        // The stored URL is checked against the policy again before use, not only when open()
        // saved it.
        if (display == null || !CustomerDisplayUrlPolicy.isAllowed(url)) {
            active = false;
            lastError = "Configured customer screen is not connected.";
            return;
        }
        activity.runOnUiThread(() -> show(display, url));
    }

    void relay(String json) {
        CustomerPresentation current = presentation;
        // The message is dropped silently with no active presentation, a null payload, or more
        // than 256,000 characters; for example, a 300,000-character string is ignored.
        if (!active || current == null || json == null || json.length() > 256_000) return;
        // The message goes to the instance that was current when relay was called. If that
        // instance was dismissed in the meantime, its null webView makes the call a no-op.
        activity.runOnUiThread(() -> current.relay(json));
    }

    void destroy() {
        if (displayManager != null) {
            try { displayManager.unregisterDisplayListener(this); } catch (Throwable ignored) {}
        }
        dismiss();
    }

    @Override public void onDisplayAdded(int displayId) {
        // INVALID_DISPLAY is the "none stored" default. A screen that reconnects comes back under a
        // new id, so while the configured one is missing, the added display takes its place.
        if (prefs.getBoolean(ENABLED, false) && findDisplay(prefs.getInt(DISPLAY_ID, Display.INVALID_DISPLAY)) == null)
            prefs.edit().putInt(DISPLAY_ID, displayId).apply();
        // This check runs after the possible id update above. For example, if configured id 3 is
        // missing and display 5 is added, 5 is stored and then restored.
        if (prefs.getBoolean(ENABLED, false) && prefs.getInt(DISPLAY_ID, Display.INVALID_DISPLAY) == displayId) restoreIfEnabled();
    }
    @Override public void onDisplayRemoved(int displayId) {
        // Dismissal is posted to the UI thread, but lastError is set at once. ENABLED stays true,
        // so onDisplayAdded can bring the screen back.
        if (prefs.getInt(DISPLAY_ID, Display.INVALID_DISPLAY) == displayId) { activity.runOnUiThread(this::dismiss);
            lastError = "Customer screen disconnected."; }
    }
    @Override public void onDisplayChanged(int displayId) {}

    private Display findDisplay(int wantedId) {
        // Negative ids, the default display and invalid displays all yield null, so callers treat
        // null as no usable second screen.
        if (displayManager == null || wantedId < 0) return null;
        try {
            Display display = displayManager.getDisplay(wantedId);
            return display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY && display.isValid() ? display : null;
        } catch (Throwable ignored) { return null; }
    }

    private void show(Display display, String url) {
        // Any current presentation is dismissed first, so at most one is held at a time.
        dismiss();
        try {
            presentation = new CustomerPresentation(activity, display, url);
            // Clears active when the system dismisses the dialog, such as on display loss. The
            // listener runs posted, so a replaced presentation's dismissal leaves the new one active.
            presentation.setOnDismissListener(dialog -> { if (dialog == presentation) active = false; });
            presentation.show();
            active = true;
            lastError = "";
        } catch (Throwable t) {
            active = false;
            // On a failed create or show, the state is reset and statusJson reports the SDK
            // message.
            presentation = null;
            lastError = "This device needs its manufacturer's second-screen SDK.";
        }
    }

    private void dismiss() {
        // Dismissal errors are ignored, and the fields are reset either way, so a failed
        // presentation is never kept.
        try { if (presentation != null) presentation.dismiss(); } catch (Throwable ignored) {}
        presentation = null;
        active = false;
    }

    private String result(boolean ok, String message) {
        JSONObject out = new JSONObject();
        try { out.put("ok", ok).put("message", message); } catch (Throwable ignored) {}
        return out.toString();
    }

    /**
     * A Presentation is a dialog placed on a chosen display. Its WebView is built in onCreate,
     * which runs when show() is called.
     */
    private static final class CustomerPresentation extends Presentation {
        private final String url;
        private WebView webView;

        CustomerPresentation(Context context, Display display, String url) {
            super(context, display);
            this.url = url;
        }

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            if (window != null) {
                // Keeps the customer screen lit and hides the status and navigation bars so the
                // page fills the display.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            webView = new WebView(getContext());
            WebSettings settings = webView.getSettings();
            // JavaScript and DOM storage are needed by the bootstrap script, which writes
            // localStorage. File and content access, geolocation, form saving and pop-up windows
            // are turned off, and mixed HTTP content is refused.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setGeolocationEnabled(false);
            settings.setSaveFormData(false);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            // This must run before loadUrl so the document-start script covers the first page.
            installOperationalDisplayBootstrap(webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String next = request == null || request.getUrl() == null ? null : request.getUrl().toString();
                    // Returning true cancels the navigation, so any URL the policy rejects,
                    // including null, is simply not loaded and never handed to another app.
                    return !CustomerDisplayUrlPolicy.isAllowed(next);
                }
                // This is the older String overload of the same callback, and it applies the same
                // rule.
                @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String next) {
                    return !CustomerDisplayUrlPolicy.isAllowed(next);
                }
                @Override public void onPageFinished(WebView view, String finishedUrl) {
                    super.onPageFinished(view, finishedUrl);
                    if (CustomerDisplayUrlPolicy.isAllowed(finishedUrl)) {
                        // This after-load injection also covers WebViews without document-start
                        // support, where installOperationalDisplayBootstrap returns early.
                        try { view.evaluateJavascript(CUSTOMER_DISPLAY_BOOTSTRAP, null); }
                        catch (Throwable ignored) {}
                    }
                }
            });
            setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(url);
        }

        private void installOperationalDisplayBootstrap(WebView target) {
            try {
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
                Set<String> allowedOrigins = new HashSet<>();
                allowedOrigins.add("https://" + BestPosNavigationPolicy.CANONICAL_HOST);
                WebViewCompat.addDocumentStartJavaScript(target, CUSTOMER_DISPLAY_BOOTSTRAP, allowedOrigins);
            } catch (Throwable ignored) {}
        }

        void relay(String json) {
            if (webView == null) return;
            // The JSON is passed in as a quoted JavaScript string and parsed in the page, so
            // listeners receive an object. Errors there, including invalid JSON, are swallowed.
            String js = "(function(raw){try{var c=new BroadcastChannel('customer-display-relay');c.postMessage(JSON.parse(raw));c.close();}catch(e){}})("
                + JSONObject.quote(json) + ")";
            try { webView.evaluateJavascript(js, null); } catch (Throwable ignored) {}
        }

        @Override public void dismiss() {
            try {
                if (webView != null) {
                    webView.stopLoading();
                    // The current page is unloaded before destroy(). webView is then nulled, so a
                    // late relay() does nothing.
                    webView.loadUrl("about:blank");
                    webView.destroy();
                }
            } catch (Throwable ignored) {}
            webView = null;
            // super.dismiss() removes the dialog and fires the dismiss listener set in show().
            super.dismiss();
        }
    }
}
