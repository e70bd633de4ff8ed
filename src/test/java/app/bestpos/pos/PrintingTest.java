/*
 * Tests printer listing and raw printing through BestPosNativeBridge over TCP, paired Bluetooth
 * and USB, plus the message each failure resolves with. Setup launches the activity and prepares a
 * bonded Bluetooth device with the adapter on but no permission granted. Tests grant permission or
 * attach a USB printer as they need. print() calls printRaw and polls for the page's resolve call,
 * and RecordingUsbConnection captures what reaches the USB bulk endpoint.
 */
package app.bestpos.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingTest.RecordingUsbConnection.class)
public class PrintingTest {
    /**
     * A fixed payload sent by every success test and compared byte for byte with what the
     * transport received.
     */
    private static final byte[] RECEIPT = {0x1B, 0x40, 'H', 'i', '\n', 0x1D, 0x56, 0x00};
    private static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

    /** Keeps the bytes that the app sends to a USB bulk endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * The buffer is static, so it outlives each test; the USB test resets it before printing.
         */
        static final ByteArrayOutputStream BULK_OUT = new ByteArrayOutputStream();

        @Implementation @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Records the bytes before delegating, so the shadow's return value reaches the app
            // unchanged.
            BULK_OUT.write(buffer, 0, length);
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    private MainActivity activity;
    private WebView webView;
    private BestPosNativeBridge bridge;
    private BluetoothDevice btPrinter;
    private UsbManager usb;

    @Before public void launch() throws Exception {
        activity = Terminal.launch().get();
        webView = Terminal.webView(activity);
        bridge = Terminal.bridge(activity);
        // The device is bonded with the adapter enabled, but Bluetooth permission is only granted
        // by tests that call grantBluetooth.
        btPrinter = ShadowBluetoothDevice.newInstance(PRINTER_ADDRESS);
        shadowOf(btPrinter).setName("Receipt BT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(btPrinter));
        usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    private static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private UsbDevice attachUsbPrinter(boolean permission) {
        // Builds a device with one configuration, one interface and one endpoint. The flag decides
        // whether UsbManager reports permission as already granted.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker",
                "Receipt USB", "1.0", new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Serial lookups answer SN1, matching the builder's serial.
                    @Override public String getSerial(String packageName) { return "SN1"; }
                });
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Prints through the bridge and returns the page's resolve arguments after the request id. */
    private String print(String requestId, String target, String base64) throws Exception {
        // printRaw does not hand back the outcome; it arrives later as a
        // window.__bestposNativeResolve script evaluated on the WebView.
        bridge.printRaw(requestId, target, base64, 2000);
        String call = "window.__bestposNativeResolve(" + JSONObject.quote(requestId) + ",";
        // Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s, before
        // giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Cuts from after the request id and comma to before the final closing parenthesis, so
            // window.__bestposNativeResolve("tcp-1",true,"") yields true,"".
            if (js != null && js.contains(call)) return js.substring(js.indexOf(call) + call.length(), js.length() - 1);
            Thread.sleep(20);
        }
        throw new AssertionError("no result for " + requestId);
    }

    private static String receipt() {
        // NO_WRAP keeps the base64 on one line with no trailing newline.
        return Base64.encodeToString(RECEIPT, Base64.NO_WRAP);
    }

    @Test public void listsPairedBluetoothAndAttachedUsbPrinters() throws Exception {
        grantBluetooth();
        UsbDevice device = attachUsbPrinter(true);
        JSONArray rows = new JSONArray(bridge.listPrinters());
        // Bluetooth rows come before USB rows. displayName appends the transport in parentheses,
        // and a USB address is the device id as text.
        assertEquals(2, rows.length());
        JSONObject bt = rows.getJSONObject(0);
        assertEquals("bluetooth", bt.getString("transport"));
        assertEquals("Receipt BT", bt.getString("name"));
        assertEquals("Receipt BT (Bluetooth)", bt.getString("displayName"));
        assertEquals(PRINTER_ADDRESS, bt.getString("address"));
        JSONObject usbRow = rows.getJSONObject(1);
        assertEquals("usb", usbRow.getString("transport"));
        assertEquals("Receipt USB (USB)", usbRow.getString("displayName"));
        assertEquals(String.valueOf(device.getDeviceId()), usbRow.getString("address"));
        assertTrue(usbRow.getBoolean("hasPermission"));
    }

    @Test public void listingWithoutBluetoothPermissionShowsErrorRowAndKeepsUsb() throws Exception {
        attachUsbPrinter(false);
        JSONArray rows = new JSONArray(bridge.listPrinters());
        // Without Bluetooth permission the Bluetooth side still yields one row carrying an error,
        // and USB listing is unaffected.
        assertEquals(2, rows.length());
        assertEquals("bluetooth", rows.getJSONObject(0).getString("transport"));
        assertTrue(rows.getJSONObject(0).getString("error").startsWith("Bluetooth permission not granted."));
        assertEquals("usb", rows.getJSONObject(1).getString("transport"));
        assertFalse(rows.getJSONObject(1).getBoolean("hasPermission"));
    }

    @Test public void printsToTcpPrinter() throws Exception {
        ExecutorService printer = Executors.newSingleThreadExecutor();
        // Port 0 picks a free loopback port. readAllBytes returns only at end of stream, so the
        // five-second wait also requires the app to close its connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<byte[]> received = printer.submit(() -> {
                try (Socket socket = server.accept()) { return socket.getInputStream().readAllBytes(); }
            });
            assertEquals("true,\"\"", print("tcp-1", "tcp:127.0.0.1:" + server.getLocalPort(), receipt()));
            assertArrayEquals(RECEIPT, received.get(5, TimeUnit.SECONDS));
        } finally {
            printer.shutdownNow();
        }
    }

    @Test public void printsToPairedBluetoothPrinter() throws Exception {
        grantBluetooth();
        // A lowercase address still finds the paired device.
        assertEquals("true,\"\"", print("bt-1", "bt:" + PRINTER_ADDRESS.toLowerCase(), receipt()));
        byte[] sent = new byte[RECEIPT.length];
        shadowOf(btPrinter.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().read(sent);
        assertArrayEquals(RECEIPT, sent);
    }

    @Test public void printsToUsbPrinterBulkOut() throws Exception {
        RecordingUsbConnection.BULK_OUT.reset();
        UsbDevice device = attachUsbPrinter(true);
        assertEquals("true,\"\"", print("usb-1", "usb:" + device.getDeviceId(), receipt()));
        assertArrayEquals(RECEIPT, RecordingUsbConnection.BULK_OUT.toByteArray());
    }

    @Test public void everyFailureResolvesFalseWithItsMessage() throws Exception {
        // Checks run in order: empty payload, malformed base64, unknown prefix, port out of range
        // and non-numeric port. net: passes the prefix check, since its error is about the port.
        assertEquals("false,\"Empty print payload\"", print("e1", "tcp:127.0.0.1:9100", " "));
        assertEquals("false,\"Print payload is not valid base64 data.\"", print("e2", "tcp:127.0.0.1:9100", "QUJDR"));
        assertEquals("false,\"Unknown printer target. Expected a tcp:, bt: or usb: prefix.\"",
                print("e3", "lpt:1", receipt()));
        assertEquals("false,\"Printer port must be between 1 and 65535.\"",
                print("e4", "tcp:127.0.0.1:70000", receipt()));
        assertEquals("false,\"Printer port must be a number between 1 and 65535.\"",
                print("e5", "net:127.0.0.1:ipp", receipt()));
        // Opening and then closing a server yields a local port with nothing listening, for the
        // unreachable-printer message.
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        assertEquals("false,\"Cannot reach network printer 127.0.0.1:" + closedPort + ".\"",
                print("e6", "tcp:127.0.0.1:" + closedPort, receipt()));

        grantBluetooth();
        // bluetooth: is accepted as a long form of the prefix, and an address that is not bonded
        // is refused.
        assertEquals("false,\"Bluetooth printer 'AA:BB:CC:DD:EE:FF' is not paired with this terminal.\"",
                print("e7", "bluetooth:AA:BB:CC:DD:EE:FF", receipt()));
        // With the adapter off, even the paired printer is refused.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("false,\"Bluetooth is switched off. Turn it on and retry.\"",
                print("e8", "bt:" + PRINTER_ADDRESS, receipt()));

        attachUsbPrinter(false);
        // A USB target can name the device by product name, and without permission the app answers
        // with this message.
        assertEquals("false,\"USB printer permission not granted yet. Approve the Android prompt, then print again.\"",
                print("e9", "usb:Receipt USB", receipt()));
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result shows the
        // failed print left a permission-request broadcast for the package.
        assertNotNull(PendingIntent.getBroadcast(activity, 0, new Intent(EscPosPrinting.USB_PERMISSION_ACTION)
                .setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }
}
