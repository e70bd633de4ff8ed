package app.bestpos.host;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for what an Android device holds before the app starts and Robolectric lacks: the
 * Android Keystore's JCA provider and an installed system WebView package. Named as the
 * application of every Robolectric run in robolectric.properties; the app itself has none.
 */
public class HostApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
