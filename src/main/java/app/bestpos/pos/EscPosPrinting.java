package app.bestpos.pos;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native ESC/POS transport layer used by the POS Terminal shell.
 *
 * <p>A ready-made ESC/POS byte stream (passed as base64) is written over a raw TCP
 * socket (port 9100 by default) to LAN printers, to the serial channel of a paired
 * classic-Bluetooth SPP printer, or via {@code android.hardware.usb} bulk transfers to
 * a directly attached USB printer. No third-party printer SDK is used.
 *
 * <p>A successful return only means the bytes were flushed to the device. Every failure
 * throws an {@link Exception} carrying a human-readable cause.
 */
final class EscPosPrinting {
    static final String USB_PERMISSION_ACTION = "app.bestpos.pos.USB_PERMISSION";
    static final int MIN_TIMEOUT_MS = 1000;
    // Upper bound on the decoded print payload.
    static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;
    static final int MAX_TIMEOUT_MS = 60_000;
    static final int DEFAULT_TIMEOUT_MS = 15_000;
    /**
     * 2,097,152 bytes encode to 2,796,204 base64 characters, so this bound sits just above that.
     * It is a cheap pre-check; the exact byte limit is still enforced after decoding.
     */
    private static final int MAX_BASE64_ARG_CHARS = 2796208;

    /** Well-known Serial Port Profile UUID for paired classic-Bluetooth printers. */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private EscPosPrinting() {}

    // ------------------------------------------------------------------
    // Printer enumeration
    // ------------------------------------------------------------------

    /** Returns a JSON array of discovered devices across every transport. Never throws. */
    static String listPrinters(Context ctx) {
        // Each transport is read in its own try block, so a failure in one still returns rows from
        // the other.
        JSONArray out = new JSONArray();

        // Paired classic-Bluetooth printers. Reading them can surface SecurityException
        // when the Bluetooth permission is missing.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice d : adapter.getBondedDevices()) {
                    JSONObject o = new JSONObject();
                    o.put("transport", "bluetooth");
                    o.put("name", safeName(d));
                    o.put("displayName", safeName(d) + " (Bluetooth)");
                    // The address is what a "bt:" target can name, so a listed row can be printed
                    // to directly.
                    o.put("address", d.getAddress());
                    o.put("isDefault", false);
                    out.put(o);
                }
            }
        } catch (SecurityException se) {
            // Emit a diagnostic row so a missing permission is not mistaken for
            // "no Bluetooth printer paired". USB enumeration below is independent of it.
            out.put(errorEntry("bluetooth",
                    "Bluetooth permission not granted. Allow Nearby devices in Android settings."));
        } catch (Throwable ignored) {}

        // Attached USB printers (USB-host OTG or powered hub).
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um != null) {
                for (UsbDevice d : um.getDeviceList().values()) {
                    JSONObject o = new JSONObject();
                    o.put("transport", "usb");
                    String name = d.getProductName() != null
                            ? d.getProductName() : ("USB " + d.getVendorId() + ":" + d.getProductId());
                    o.put("name", name);
                    o.put("displayName", name + " (USB)");
                    // The device id is listed as the address because a "usb:" target matches on
                    // it.
                    o.put("address", String.valueOf(d.getDeviceId()));
                    o.put("vendorId", d.getVendorId());
                    o.put("productId", d.getProductId());
                    o.put("hasPermission", um.hasPermission(d));
                    o.put("isDefault", false);
                    out.put(o);
                }
            }
        } catch (Throwable ignored) {}

        return out.toString();
    }

    private static String safeName(BluetoothDevice d) {
        // getName() can throw without the Bluetooth permission and can return null. Both cases
        // fall back to the hardware address.
        try { String n = d.getName(); return n == null ? d.getAddress() : n; }
        catch (SecurityException se) { return d.getAddress(); }
    }

    // A row describing a transport that could not be read at all (rather than
    // read-and-empty); it carries an "error" field with the reason.
    private static JSONObject errorEntry(String transport, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("transport", transport);
            o.put("name", "");
            o.put("displayName", message);
            o.put("error", message);
        } catch (Throwable ignored) {}
        return o;
    }

    // ------------------------------------------------------------------
    // Print dispatch
    // ------------------------------------------------------------------

    /**
     * Writes {@code escpos} (base64) to the target.
     *
     * @param ctx       application context (USB manager lookup)
     * @param target    "tcp:host:port" or "net:host:port" — LAN raw socket;
     *                  "bt:address-or-name" or "bluetooth:address-or-name" — paired classic-Bluetooth;
     *                  "usb:deviceId-or-productName" — attached USB printer
     * @param escpos    base64 ESC/POS byte payload
     * @param timeoutMs socket/connect/bulk-transfer timeout, milliseconds
     */
    static void print(Context ctx, String target, String escpos, int timeoutMs) throws Exception {
        // Non-positive values mean the default; others are pinned to 1–60 s, e.g. 500 becomes 1000
        // and 90000 becomes 60000.
        final int timeout = clampTimeout(timeoutMs);
        if (escpos == null || escpos.trim().length() == 0) {
            throw new Exception("Empty print payload");
        }
        // Reject encoded input that is too long to fit the byte limit before decoding it.
        if (escpos.length() > MAX_BASE64_ARG_CHARS) {
            throw new Exception("Print payload is too large (limit 2048 KB).");
        }
        final byte[] bytes;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, such as bad
            // padding.
            bytes = Base64.decode(escpos, Base64.DEFAULT);
        } catch (IllegalArgumentException bad) {
            throw new Exception("Print payload is not valid base64 data.");
        }
        // A payload can decode to zero bytes even though the text was non-blank.
        if (bytes == null || bytes.length == 0) {
            throw new Exception("Empty print payload");
        }
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new Exception("Print payload is too large (limit 2048 KB).");
        }

        // A null target becomes "" and falls through to the unknown-target error.
        final String t = target == null ? "" : target.trim();
        if (t.startsWith("tcp:") || t.startsWith("net:")) {
            // "tcp:" and "net:" are both four characters, so one substring serves both.
            printTcp(t.substring(4), bytes, timeout);
        } else if (t.startsWith("bt:") || t.startsWith("bluetooth:")) {
            // The first ':' always ends the prefix, so Bluetooth addresses that contain colons
            // stay whole.
            String id = t.substring(t.indexOf(':') + 1).trim();
            if (id.length() == 0) throw new Exception("No Bluetooth printer selected.");
            printBluetooth(id, bytes);
        } else if (t.startsWith("usb:")) {
            String id = t.substring(4).trim();
            if (id.length() == 0) throw new Exception("No USB printer selected.");
            printUsb(ctx, id, bytes, timeout);
        } else {
            throw new Exception("Unknown printer target. Expected a tcp:, bt: or usb: prefix.");
        }
    }

    static int clampTimeout(int timeoutMs) {
        if (timeoutMs <= 0) return DEFAULT_TIMEOUT_MS;
        return Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, timeoutMs));
    }

    /** Strict normalized TCP destination. */
    static final class TcpTarget {
        final String host;
        final int port;
        TcpTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    // ------------------------------------------------------------------
    // TCP / LAN  — raw write, port 9100 by default
    // ------------------------------------------------------------------

    static TcpTarget parseTcpTarget(String hostPort) throws Exception {
        // Defaults to port 9100. "[::1]:9101" gives host ::1 and port 9101, while "printer.lan"
        // gives port 9100.
        final String raw = hostPort == null ? "" : hostPort.trim();
        if (raw.length() == 0) throw new Exception("No printer IP address configured.");
        String host = raw;
        int port = 9100;

        // Bracketed IPv6 is accepted; otherwise only a single colon is read as the
        // port separator, so strings such as "127.0.0.1:abc:80" are rejected below.
        if (raw.startsWith("[")) {
            int close = raw.indexOf(']');
            if (close < 0) throw new Exception("Printer address is not valid.");
            host = raw.substring(1, close);
            String rest = raw.substring(close + 1);
            if (rest.startsWith(":")) {
                port = parsePort(rest.substring(1));
            }
        } else {
            int idx = raw.lastIndexOf(':');
            // idx > 0 keeps a leading colon from being read as an empty host with a port.
            if (idx > 0 && raw.indexOf(':') == idx) {
                host = raw.substring(0, idx);
                port = parsePort(raw.substring(idx + 1));
            }
        }

        host = host.trim();
        if (host.length() == 0) throw new Exception("No printer IP address configured.");
        boolean bracketed = raw.startsWith("[");
        // These characters are rejected so the host cannot carry user info, a path or a second
        // port. A bare IPv6 address must be bracketed.
        if (host.indexOf('@') >= 0 || host.indexOf('/') >= 0 || host.indexOf('\\') >= 0
                || (!bracketed && host.indexOf(':') >= 0) || containsWhitespace(host)) {
            throw new Exception("Printer address is not valid.");
        }
        if (port < 1 || port > 65535) {
            throw new Exception("Printer port must be between 1 and 65535.");
        }
        return new TcpTarget(host, port);
    }

    private static int parsePort(String rawPort) throws Exception {
        try {
            // An empty port such as "host:" ends up here as a NumberFormatException.
            return Integer.parseInt(rawPort.trim());
        } catch (NumberFormatException bad) {
            throw new Exception("Printer port must be a number between 1 and 65535.");
        }
    }

    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) return true;
        }
        return false;
    }

    private static void printTcp(String hostPort, byte[] bytes, int timeout) throws Exception {
        TcpTarget target = parseTcpTarget(hostPort);
        final String host = target.host;
        final int port = target.port;

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            OutputStream os = socket.getOutputStream();
            os.write(bytes);
            os.flush();
        } catch (SocketTimeoutException timedOut) {
            throw new Exception("Printer " + host + ":" + port + " did not respond within " + timeout + "ms.");
        } catch (IOException refused) {
            throw new Exception("Cannot reach network printer " + host + ":" + port + ".");
        } finally {
            // Runs even when connect failed, so no half-open socket is left behind.
            try { socket.close(); } catch (Throwable ignored) {}
        }
    }

    // ------------------------------------------------------------------
    // Bluetooth (classic SPP to a paired printer)
    // ------------------------------------------------------------------

    private static void printBluetooth(String nameOrAddress, byte[] bytes) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new Exception("This device has no Bluetooth hardware.");
        if (!adapter.isEnabled()) {
            throw new Exception("Bluetooth is switched off. Turn it on and retry.");
        }

        BluetoothDevice target = null;
        try {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                // The first bonded device matching by address (case-insensitive) or exact name
                // wins. Duplicate names resolve to whichever is enumerated first.
                if (nameOrAddress.equalsIgnoreCase(d.getAddress())
                        || nameOrAddress.equals(safeName(d))) {
                    target = d;
                    break;
                }
            }
        } catch (SecurityException se) {
            throw new Exception("Bluetooth permission denied. Allow Nearby devices for BestPOS POS Terminal.");
        }
        if (target == null) {
            throw new Exception("Bluetooth printer '" + nameOrAddress + "' is not paired with this terminal.");
        }

        BluetoothSocket socket = null;
        try {
            socket = target.createRfcommSocketToServiceRecord(SPP_UUID);
            // Stop any running discovery before connecting.
            adapter.cancelDiscovery();
            socket.connect();
            OutputStream os = socket.getOutputStream();
            os.write(bytes);
            os.flush();
            // A short settle so the printer drains its Bluetooth buffer before the
            // socket closes and tears the link down mid-transfer.
            Thread.sleep(Math.min(1200, Math.max(200, bytes.length / 8)));
        } catch (SecurityException se) {
            throw new Exception("Bluetooth permission denied. Allow Nearby devices for BestPOS POS Terminal.");
        } catch (IOException io) {
            throw new Exception("Bluetooth printer connection failed — " + io.getMessage());
        } finally {
            if (socket != null) try { socket.close(); } catch (Throwable ignored) {}
        }
    }

    // ------------------------------------------------------------------
    // USB  (android.hardware.usb bulk-out)
    // ------------------------------------------------------------------

    private static void printUsb(Context ctx, String deviceKey, byte[] bytes, int timeout) throws Exception {
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (um == null) throw new Exception("USB host mode is not available on this device.");

        UsbDevice device = null;
        for (UsbDevice d : um.getDeviceList().values()) {
            // A device matches by its numeric id, as listed by listPrinters, or by its exact
            // product name.
            if (String.valueOf(d.getDeviceId()).equals(deviceKey)
                    || deviceKey.equals(d.getProductName())) {
                device = d;
                break;
            }
        }
        if (device == null) {
            throw new Exception("USB printer '" + deviceKey + "' is not connected.");
        }
        if (!um.hasPermission(device)) {
            // Ask the OS for permission so a retry succeeds, then fail this attempt
            // with a clear instruction rather than silently printing nothing.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                    new Intent(USB_PERMISSION_ACTION).setPackage(ctx.getPackageName()), flags);
            um.requestPermission(device, pi);
            // The first print to a device without permission therefore always fails, and the
            // caller must retry after approval.
            throw new Exception("USB printer permission not granted yet. Approve the Android prompt, then print again.");
        }

        // Locate the first bulk-OUT endpoint on any interface.
        UsbInterface iface = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    iface = candidate;
                    out = ep;
                    break;
                }
            }
            if (out != null) break;
        }
        if (out == null) {
            throw new Exception("This USB device exposes no bulk-out endpoint — raw printing is not supported on it.");
        }

        UsbDeviceConnection conn = um.openDevice(device);
        if (conn == null) throw new Exception("Could not open the USB printer connection.");
        try {
            // The true argument detaches any kernel driver holding the interface, so the write is
            // not blocked by it.
            if (!conn.claimInterface(iface, true)) {
                throw new Exception("USB printer is busy (interface already claimed).");
            }
            // Send the payload in 16 KB bulk transfers.
            final int CHUNK = 16384;
            int offset = 0;
            while (offset < bytes.length) {
                // Each chunk is copied into its own array because this bulkTransfer overload
                // always starts at index 0. For example, 40,000 bytes go out as 16,384 + 16,384 +
                // 7,232.
                int len = Math.min(CHUNK, bytes.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(bytes, offset, chunk, 0, len);
                int sent = conn.bulkTransfer(out, chunk, len, timeout);
                if (sent < 0) {
                    throw new Exception("USB bulk transfer failed after " + offset + " bytes.");
                }
                offset += len;
            }
        } finally {
            // The interface is released before the connection closes. Each step is guarded so one
            // failure does not skip the other.
            try { conn.releaseInterface(iface); } catch (Throwable ignored) {}
            try { conn.close(); } catch (Throwable ignored) {}
        }
    }
}
