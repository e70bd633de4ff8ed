/*
 * Turns the keep-screen-on flag on or off for the window of the activity hosting a WebView. The
 * change is posted to the WebView's thread and silently skipped when the WebView is null or its
 * context is not an Activity.
 */
package app.bestpos.pos;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebView;

final class ScreenAwake {
  private ScreenAwake() {}

  static void set(final WebView webView, final boolean enabled) {
    if (webView == null) return;
    webView.post(new Runnable() {
      @Override
      public void run() {
        try {
          Context context = webView.getContext();
          if (!(context instanceof Activity)) return;
          Activity activity = (Activity) context;
          if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}
      }
    });
  }
}
