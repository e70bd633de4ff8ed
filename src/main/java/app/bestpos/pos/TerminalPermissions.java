/*
 * Checks and requests the runtime permissions for Bluetooth, camera and notifications on an
 * Activity. Each ensure method returns true when the permission is already held; otherwise it
 * starts the system request with its own code and returns false, so the caller must wait for the
 * Activity's permission result carrying REQ_BLUETOOTH, REQ_CAMERA or REQ_NOTIFICATIONS. Failures
 * while checking or requesting are swallowed and count as not granted or as no request made.
 */
package app.bestpos.pos;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

final class TerminalPermissions {
    static final int REQ_BLUETOOTH = 4711;
    static final int REQ_CAMERA = 4712;
    static final int REQ_NOTIFICATIONS = 4713;

    private TerminalPermissions() {
    }

    static boolean hasBluetooth(Activity activity) {
        // Before Android 12 the connect and scan permissions are not runtime permissions, so
        // Bluetooth counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return granted(activity, Manifest.permission.BLUETOOTH_CONNECT)
                && granted(activity, Manifest.permission.BLUETOOTH_SCAN);
    }

    static boolean ensureBluetooth(Activity activity) {
        if (hasBluetooth(activity)) return true;
        // Only the missing permissions are requested: with CONNECT granted and SCAN not, the
        // dialog asks for SCAN alone.
        List<String> perms = new ArrayList<>();
        if (!granted(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!granted(activity, Manifest.permission.BLUETOOTH_SCAN)) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        request(activity, perms, REQ_BLUETOOTH);
        return false;
    }

    static boolean hasCamera(Activity activity) {
        return granted(activity, Manifest.permission.CAMERA);
    }

    static boolean ensureCamera(Activity activity) {
        if (hasCamera(activity)) return true;
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.CAMERA);
        request(activity, perms, REQ_CAMERA);
        return false;
    }

    static boolean hasNotifications(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
        // count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return granted(activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    static boolean ensureNotifications(Activity activity) {
        if (hasNotifications(activity)) return true;
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.POST_NOTIFICATIONS);
        request(activity, perms, REQ_NOTIFICATIONS);
        return false;
    }

    /**
     * A check that throws counts as denied, which makes the ensure methods request the permission
     * again.
     */
    private static boolean granted(Activity activity, String permission) {
        try {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void request(Activity activity, List<String> permissions, int requestCode) {
        // An empty list makes no system call.
        if (permissions.isEmpty()) return;
        try {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
        } catch (Throwable ignored) {
        }
    }
}
