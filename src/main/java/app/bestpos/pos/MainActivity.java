/*
 * Hosts the POS web terminal in the Capacitor bridge WebView, loading the remote terminal first
 * and switching to the bundled copy when the page is not ready in time. onCreate wires everything
 * in order: branded overlay, secure store, customer display, WebView settings, navigation client,
 * the native bridge object and its JS shim, then the back guard and network listener, and finally
 * the load plus three timers. The timers share the flags fellBackToBundle and
 * brandedLaunchDismissed. The splash poll dismisses the overlay once the page reports ready, while
 * the watchdog and fail-safe load the bundled build or offer tap-to-retry for as long as the
 * overlay stays up. Network and resume events reach the page through optional global JS hooks.
 */
package app.bestpos.pos;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * BestPOS terminal shell.
 *
 * Loads the live web terminal first and falls back to the bundled offline build if the
 * remote page hasn't booted within a few seconds. Injects a JS shim so the page can detect
 * the native shell and call the native bridge.
 */
public class MainActivity extends BridgeActivity {

  private static final String REMOTE_URL = "https://terminal.example/?terminal=1&platform=android#/terminal-login";
  // Bundled offline build served from the Capacitor localhost origin.
  private static final String BUNDLED_URL = "https://localhost/?terminal=1&platform=android#/terminal-login";
  /**
   * Delay before the watchdog asks the page whether it is ready; if it is not, the bundled build
   * is loaded.
   */
  private static final long REMOTE_BOOT_TIMEOUT_MS = 5000;
  // Minimum time the branded splash stays visible.
  private static final long MIN_BRANDED_SPLASH_MS = 900;
  /**
   * Interval between readiness checks while the splash is up, and also the delay before the first
   * check.
   */
  private static final long SPLASH_READY_POLL_MS = 250;
  /**
   * If the overlay is still up 12 s after launch, the bundled build is loaded whatever the
   * watchdog decided.
   */
  private static final long LOCAL_BOOT_RETRY_MS = 12000;
  /**
   * At 24 s without a ready UI the overlay turns into a tap-to-retry prompt.
   */
  private static final long LAUNCH_RECOVERY_MS = 24000;
  /**
   * Set by any bundled load; once true, the remote boot watchdog does nothing.
   */
  private boolean fellBackToBundle = false;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Bridge script text read from assets; null or empty disables both injection paths.
   */
  private String bridgeShim;
  private SecureTerminalStore secureStore;
  private CustomerDisplayController customerDisplayController;
  private ConnectivityManager.NetworkCallback netCallback;
  private View brandedLaunchOverlay;
  /**
   * Uptime at which the overlay was added; it stays 0 if the overlay could not be shown, which
   * reduces the minimum splash delay to zero.
   */
  private long brandedLaunchStartedAt;
  /**
   * Set once the fade-out starts; it stops the poll, the fail-safe timers and any further
   * dismissal.
   */
  private boolean brandedLaunchDismissed = false;
  /**
   * True when the shim is registered as a document-start script, so per-page injection is skipped.
   */
  private boolean documentStartInjectionActive = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView wv = getBridge().getWebView();
    // Resize for the keyboard but keep it hidden at start; clearing WebView focus keeps it from
    // raising the keyboard before the UI shows.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    wv.clearFocus();
    // The overlay goes up before the heavier setup, so the time measured for the minimum splash
    // starts early.
    showBrandedLaunchScreen();
    secureStore = new SecureTerminalStore(this);
    secureStore.ensureCanonicalBackend("YOUR_SUPABASE_PROJECT_REF");
    customerDisplayController = new CustomerDisplayController(this);
    bridgeShim = readAsset("bestpos-bridge.js");
    hardenWebViewSettings(wv);
    installNavigationPolicy(wv);
    // Exposed to page scripts as window.BestPOSNative; the Runnable lets the bridge close the app
    // and remove its task from recents.
    wv.addJavascriptInterface(
      new BestPosNativeBridge(
        this,
        wv,
        secureStore,
        customerDisplayController,
        shellVersion(),
        new Runnable() {
          @Override
          public void run() {
            finishAndRemoveTask();
          }
        }
      ),
      "BestPOSNative"
    );
    // Depends on bridgeShim having been read just above; a failed read leaves pages without the
    // shim.
    installBridgeShim(wv);
    customerDisplayController.restoreIfEnabled();
    ScreenAwake.set(wv, true);
    installBackGuard();
    registerNetworkCallback();

    // Load the live web terminal first; scheduleRemoteBootWatchdog falls back to the bundled build.
    wv.post(new Runnable() {
      @Override
      public void run() {
        // Posted, so the load runs after the rest of onCreate has finished on the main thread.
        getBridge().getWebView().loadUrl(REMOTE_URL);
      }
    });
    // Start the boot watchdog, the launch fail-safe and the splash readiness poll.
    scheduleRemoteBootWatchdog();
    scheduleLaunchFailSafe();
    pollUntilTerminalUiIsVisible();
  }

  /**
   * Adds the launch overlay as a full-size child of the content view. Any failure leaves
   * brandedLaunchOverlay null, which turns every overlay helper into a no-op, and launch continues
   * without a splash.
   */
  private void showBrandedLaunchScreen() {
    try {
      ViewGroup content = findViewById(android.R.id.content);
      if (content == null) return;
      brandedLaunchOverlay = LayoutInflater.from(this)
        .inflate(R.layout.bestpos_launch_overlay, content, false);
      content.addView(
        brandedLaunchOverlay,
        new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
      );
      // Brought to the front so it draws above the views already in the content container.
      brandedLaunchOverlay.bringToFront();
      brandedLaunchStartedAt = SystemClock.uptimeMillis();
    } catch (Throwable ignored) {}
  }

  /**
   * Checks every 250 ms whether the page reports a ready UI and dismisses the overlay on the first
   * true result. It stops once dismissed or finishing, and reschedules itself while the WebView is
   * missing or the check throws. The next check is posted only from the JS callback, so checks
   * never overlap.
   */
  private void pollUntilTerminalUiIsVisible() {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (brandedLaunchDismissed || isFinishing()) return;
        try {
          WebView wv = getBridge().getWebView();
          if (wv == null) {
            mainHandler.postDelayed(this, SPLASH_READY_POLL_MS);
            return;
          }
          // Inside the lambda, this refers to the enclosing Runnable, so the same poller is
          // rescheduled.
          wv.evaluateJavascript(RemoteBootGuard.UI_READY_SCRIPT, value -> {
            if (RemoteBootGuard.isReady(value)) {
              dismissBrandedLaunchScreen();
            } else if (!brandedLaunchDismissed) {
              mainHandler.postDelayed(this, SPLASH_READY_POLL_MS);
            }
          });
        } catch (Throwable ignored) {
          mainHandler.postDelayed(this, SPLASH_READY_POLL_MS);
        }
      }
    }, SPLASH_READY_POLL_MS);
  }

  /**
   * Keeps the overlay up for at least MIN_BRANDED_SPLASH_MS, then fades it over 220 ms and removes
   * it. For example, ready 400 ms after the overlay appeared gives a 500 ms delay, while ready at
   * 1500 ms gives max(0, -600) = 0.
   */
  private void dismissBrandedLaunchScreen() {
    if (brandedLaunchDismissed) return;
    long elapsed = SystemClock.uptimeMillis() - brandedLaunchStartedAt;
    long delay = Math.max(0, MIN_BRANDED_SPLASH_MS - elapsed);
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Checked again because another dismissal may have been posted during the delay; the flag
        // is set before the fade, so later timers stop at once.
        if (brandedLaunchDismissed) return;
        brandedLaunchDismissed = true;
        hideInitialSoftKeyboard();
        final View overlay = brandedLaunchOverlay;
        if (overlay == null) return;
        overlay.animate()
          .alpha(0f)
          .setDuration(220)
          .withEndAction(new Runnable() {
            @Override
            public void run() {
              try {
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) parent.removeView(overlay);
              } catch (Throwable ignored) {}
              // Cleared only after removal, so status updates made during the fade still reach the
              // old views.
              brandedLaunchOverlay = null;
            }
          })
          .start();
      }
    }, delay);
  }

  /**
   * Replaces the overlay status text with a string resource; does nothing once the overlay is
   * gone.
   */
  private void updateLaunchStatus(int messageRes) {
    try {
      if (brandedLaunchOverlay == null) return;
      TextView status = brandedLaunchOverlay.findViewById(R.id.bestpos_launch_status);
      if (status != null) status.setText(messageRes);
    } catch (Throwable ignored) {}
  }

  /**
   * Uses INVISIBLE rather than GONE, so the views laid out around the progress bar do not shift.
   */
  private void setLaunchProgressVisible(boolean visible) {
    try {
      if (brandedLaunchOverlay == null) return;
      ProgressBar progress = brandedLaunchOverlay.findViewById(R.id.bestpos_launch_progress);
      if (progress != null) {
        progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Fail-safe for launch:
   * - after LOCAL_BOOT_RETRY_MS, request the bundled local terminal if the UI is still not visible;
   * - after LAUNCH_RECOVERY_MS, keep the branded surface on screen and offer a manual
   *   tap-to-retry.
   */
  private void scheduleLaunchFailSafe() {
    // First stage at 12 s: the overlay is still up, so the local build is loaded even if the
    // watchdog already tried once.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (brandedLaunchDismissed || isFinishing()) return;
        updateLaunchStatus(R.string.bestpos_loading_local_terminal);
        reloadBundledFallback();
      }
    }, LOCAL_BOOT_RETRY_MS);

    // Second stage at 24 s: progress is hidden and the whole overlay becomes a retry button.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (brandedLaunchDismissed || isFinishing() || brandedLaunchOverlay == null) return;
        setLaunchProgressVisible(false);
        updateLaunchStatus(R.string.bestpos_terminal_start_retry);
        brandedLaunchOverlay.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (brandedLaunchDismissed) return;
            // The listener is removed at once, so repeated taps during the 10 s wait do not stack
            // reloads.
            v.setOnClickListener(null);
            setLaunchProgressVisible(true);
            updateLaunchStatus(R.string.bestpos_terminal_retrying);
            reloadBundledFallback();
            // If the overlay is still up after 10 s, the prompt returns and scheduleRecoveryTap
            // re-arms the tap.
            mainHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (brandedLaunchDismissed || brandedLaunchOverlay == null) return;
                setLaunchProgressVisible(false);
                updateLaunchStatus(R.string.bestpos_terminal_start_retry);
                scheduleRecoveryTap();
              }
            }, 10000);
          }
        });
      }
    }, LAUNCH_RECOVERY_MS);
  }

  /**
   * Same cycle as the first tap: each tap reloads the bundled build, and after 10 s with the
   * overlay still up the listener is set again, repeating until the UI is ready.
   */
  private void scheduleRecoveryTap() {
    if (brandedLaunchOverlay == null || brandedLaunchDismissed) return;
    brandedLaunchOverlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setOnClickListener(null);
        setLaunchProgressVisible(true);
        updateLaunchStatus(R.string.bestpos_terminal_retrying);
        reloadBundledFallback();
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (brandedLaunchDismissed || brandedLaunchOverlay == null) return;
            setLaunchProgressVisible(false);
            updateLaunchStatus(R.string.bestpos_terminal_start_retry);
            scheduleRecoveryTap();
          }
        }, 10000);
      }
    });
  }

  /**
   * Runs when the overlay is dismissed, so focus taken by the page during boot does not leave the
   * keyboard open.
   */
  private void hideInitialSoftKeyboard() {
    try {
      WebView wv = getBridge().getWebView();
      if (wv != null) wv.clearFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      View focused = getCurrentFocus();
      if (imm != null && focused != null) {
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Applies the WebSettings toggles in one try block and safe browsing in a second, so a failing
   * safe browsing call cannot undo the first block. A throw partway through the first block skips
   * the toggles after it.
   */
  private void hardenWebViewSettings(WebView wv) {
    try {
      WebSettings settings = wv.getSettings();
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setGeolocationEnabled(false);
      settings.setSaveFormData(false);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      settings.setAllowFileAccess(true);
    } catch (Throwable ignored) {
      // Safe fallback because older devices/webview versions may reject individual toggles.
    }

    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
        WebSettingsCompat.setSafeBrowsingEnabled(wv.getSettings(), true);
      }
    } catch (Throwable ignored) {
      // Unsupported/older WebView.
    }
  }

  /**
   * Replaces the WebViewClient with one that gets the bridge and a callback for per-page shim
   * injection; on failure the existing client stays.
   */
  private void installNavigationPolicy(WebView wv) {
    try {
      wv.setWebViewClient(
        new BestPosWebViewClient(
          getBridge(),
          this,
          new Runnable() { @Override public void run() { injectShimIfNeeded(); } }
        )
      );
    } catch (Throwable ignored) {
      // Keep the existing WebViewClient if it can't be replaced.
    }
  }

  /**
   * Where the WebView supports document-start scripts, the shim runs before page scripts in every
   * document from the two listed origins. Otherwise the flag stays false and injectShimIfNeeded
   * injects the shim after load.
   */
  private void installBridgeShim(final WebView wv) {
    if (bridgeShim == null || bridgeShim.length() == 0) return;
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        Set<String> trustedOrigins = new HashSet<>();
        trustedOrigins.add("https://terminal.example");
        trustedOrigins.add("https://localhost");
        WebViewCompat.addDocumentStartJavaScript(wv, bridgeShim, trustedOrigins);
        documentStartInjectionActive = true;
      }
    } catch (Throwable ignored) {
      documentStartInjectionActive = false;
      // Document-start injection unavailable; injectShimIfNeeded remains the fallback.
    }
  }

  /**
   * Called through the WebViewClient callback; it injects only for trusted origins and only when
   * document-start injection is inactive, so the shim is not installed twice on one page.
   */
  private void injectShimIfNeeded() {
    if (bridgeShim == null || bridgeShim.length() == 0) return;
    WebView wv = getBridge().getWebView();
    if (wv == null) return;
    String url = wv.getUrl();
    if (!BestPosNavigationPolicy.isTrustedOrigin(url)) return;
    if (documentStartInjectionActive) return; // Already installed before page scripts ran.
    try { wv.evaluateJavascript(bridgeShim, null); } catch (Throwable ignored) {}
  }

  /**
   * Reads a UTF-8 asset line by line, adding a newline after every line including the last;
   * returns null if the asset cannot be opened or read.
   */
  private String readAsset(String path) {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open(path), "UTF-8"))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) sb.append(line).append('\n');
      return sb.toString();
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * One-shot check at 5 s. If no bundled load has happened yet, it asks the page for readiness and
   * loads the bundled build on any value other than true, or when the evaluation itself throws.
   */
  private void scheduleRemoteBootWatchdog() {
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        if (fellBackToBundle) return;
        // If the remote terminal hasn't signalled a visible UI yet, fall back to the
        // bundled offline terminal.
        try {
          getBridge().getWebView().evaluateJavascript(RemoteBootGuard.UI_READY_SCRIPT, value -> {
            if (RemoteBootGuard.shouldFallback(value)) loadBundledFallback();
          });
        } catch (Throwable ignored) {
          loadBundledFallback();
        }
      }
    }, REMOTE_BOOT_TIMEOUT_MS);
  }

  /**
   * Guarded entry used by the watchdog, so only the first fallback updates the status;
   * reloadBundledFallback has no guard and is called directly by the retry paths.
   */
  private void loadBundledFallback() {
    if (fellBackToBundle) return;
    fellBackToBundle = true;
    updateLaunchStatus(R.string.bestpos_loading_local_terminal);
    reloadBundledFallback();
  }

  /**
   * Loads the bundled offline terminal; also used by the launch fail-safe and the
   * tap-to-retry paths.
   */
  private void reloadBundledFallback() {
    // Set first, so a watchdog check that is still pending skips its own fallback.
    fellBackToBundle = true;
    try {
      WebView wv = getBridge().getWebView();
      if (wv != null) {
        // Stops any load still in flight before switching to the bundled URL.
        wv.stopLoading();
        wv.loadUrl(BUNDLED_URL);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * While a sale is in progress the Back key is swallowed entirely; otherwise the WebView
   * steps back if it can, else the app is sent to the background (not finished).
   */
  private void installBackGuard() {
    // Registered with this activity as lifecycle owner, so the callback is removed together with
    // it.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (BackGuard.isSaleInProgress()) {
          return;
        }
        WebView wv = getBridge().getWebView();
        if (wv != null && wv.canGoBack()) {
          wv.goBack();
        } else {
          // Passing true moves the task back even when this activity is not the task root.
          moveTaskToBack(true);
        }
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Also consumes the raw key event during a sale, so it never reaches the default key handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && BackGuard.isSaleInProgress()) {
      return true; // fully consume back while a sale is in progress
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Forwards availability changes for networks matching a default request to the page; the
   * callback is kept so onDestroy can unregister it.
   */
  private void registerNetworkCallback() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm == null) return;
      netCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { emitOnline(true); }
        @Override public void onLost(Network network) { emitOnline(false); }
      };
      cm.registerNetworkCallback(new NetworkRequest.Builder().build(), netCallback);
    } catch (Throwable ignored) {}
  }

  /**
   * Calls the page hook with true or false, for example window.__bestposNativeOnline(false). The
   * && guard skips the call when the page has not defined the hook, and runOnUiThread moves the
   * WebView call onto the main thread.
   */
  private void emitOnline(final boolean online) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          getBridge().getWebView().evaluateJavascript(
            "window.__bestposNativeOnline && window.__bestposNativeOnline(" + online + ")",
            null
          );
        } catch (Throwable ignored) {}
      }
    });
  }

  /**
   * Package-private, so only classes in this package can trigger these permission requests.
   */
  void requestBluetoothPermission() {
    TerminalPermissions.ensureBluetooth(this);
  }

  void requestCameraPermission() {
    TerminalPermissions.ensureCamera(this);
  }

  void requestNotificationPermission() {
    TerminalPermissions.ensureNotifications(this);
  }

  /**
   * On returning to the foreground it re-applies keep-awake, restores the customer display if
   * enabled, pushes the current online state and calls the page resume hook, so the page sees
   * state as of resume.
   */
  @Override
  public void onResume() {
    super.onResume();
    ScreenAwake.set(getBridge().getWebView(), true);
    if (customerDisplayController != null) customerDisplayController.restoreIfEnabled();
    emitOnline(NetworkStatus.isOnline(this));
    try {
      getBridge().getWebView().evaluateJavascript(
        "window.__bestposNativeResumed && window.__bestposNativeResumed()",
        null
      );
    } catch (Throwable ignored) {}
  }

  @Override
  public void onDestroy() {
    // Drops every pending splash, poll and fail-safe runnable on mainHandler, so none of them
    // touches the activity after destruction.
    mainHandler.removeCallbacksAndMessages(null);
    if (customerDisplayController != null) customerDisplayController.destroy();
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm != null && netCallback != null) cm.unregisterNetworkCallback(netCallback);
    } catch (Throwable ignored) {}
    super.onDestroy();
  }

  /**
   * Version name passed to the native bridge; falls back to 0.0.0 if package info cannot be read.
   */
  private String shellVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Throwable t) {
      return "0.0.0";
    }
  }
}
