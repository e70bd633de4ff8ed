package app.bestpos.host;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the device's Bluetooth stack on one rule that Robolectric's adapter shadow leaves out:
 * since Android 12, reading the paired devices without BLUETOOTH_CONNECT throws a SecurityException.
 * Registered for every run in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothAdapterPermissions extends ShadowBluetoothAdapter {
    @Implementation
    @Override protected Set<BluetoothDevice> getBondedDevices() {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT permission");
        }
        return super.getBondedDevices();
    }
}
