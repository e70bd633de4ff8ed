/*
 * Reads the active network's state from ConnectivityManager. isOnline is true only when the active
 * network has the internet capability, and summaryJson adds transport type and validation in a
 * JSON string. Both fall back to offline defaults on any error.
 */
package app.bestpos.pos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONObject;

final class NetworkStatus {
  private NetworkStatus() {}

  static boolean isOnline(Context ctx) {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return false;
      Network n = cm.getActiveNetwork();
      if (n == null) return false;
      NetworkCapabilities c = cm.getNetworkCapabilities(n);
      return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Example: an active Wi-Fi network that passed validation gives
   * {"online":true,"type":"wifi","validated":true}, and with no active network type stays unknown.
   */
  static String summaryJson(Context ctx) {
    JSONObject o = new JSONObject();
    try {
      o.put("online", isOnline(ctx));
      String type = "unknown";
      boolean validated = false;
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        Network n = cm.getActiveNetwork();
        NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
        if (c != null) {
          // Wi-Fi is checked first, so a multi-transport network reports wifi; other transports
          // stay unknown.
          if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
          else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
          else if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
          validated = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
      }
      o.put("type", type);
      o.put("validated", validated);
    } catch (Throwable ignored) {}
    return o.toString();
  }
}
