/*
 * Tests the encrypted terminal store through BestPosNativeBridge. Values are set as a JSON object,
 * read back as one, and cleared by key list or all at once. It also covers behaviour across
 * launches, backend changes and a missing AndroidKeyStore provider.
 */
package app.bestpos.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private static final String OK = "{\"ok\":true}";

    @Test public void setGetAndClearThroughTheBridge() throws Exception {
        BestPosNativeBridge bridge = Terminal.bridge(Terminal.launch().get());
        assertTrue(bridge.secureStoreEncrypted());
        assertTrue(bridge.secureStoreAvailable());
        assertTrue(bridge.secureStoreHealthy());
        assertEquals(OK, bridge.secureSet("{\"token\":\"abc\",\"terminalId\":\"T-1\"}"));
        JSONObject stored = new JSONObject(bridge.secureGet());
        assertEquals(2, stored.length());
        assertEquals("abc", stored.getString("token"));
        assertEquals("T-1", stored.getString("terminalId"));
        // Clearing takes a JSON array of keys and removes only those keys.
        assertEquals(OK, bridge.secureClear("[\"token\"]"));
        assertEquals("{\"terminalId\":\"T-1\"}", bridge.secureGet());
    }

    @Test public void storeRules() throws Exception {
        MainActivity activity = Terminal.launch().get();
        BestPosNativeBridge bridge = Terminal.bridge(activity);
        bridge.secureSet("{\"token\":\"abc\"}");
        // An empty value is accepted but ignored, leaving the earlier value.
        assertEquals(OK, bridge.secureSet("{\"token\":\"\"}"));
        assertEquals("{\"token\":\"abc\"}", bridge.secureGet());
        // Malformed JSON answers ok false with a message and changes nothing.
        JSONObject invalid = new JSONObject(bridge.secureSet("{\"token\":\"new\""));
        assertFalse(invalid.getBoolean("ok"));
        assertTrue(invalid.getString("error").length() > 0);
        assertEquals("{\"token\":\"abc\"}", bridge.secureGet());

        // The same backend at the next launch keeps the values; another one drops them.
        bridge = Terminal.bridge(Terminal.launch().get());
        assertEquals("{\"token\":\"abc\"}", bridge.secureGet());
        // Switching the backend id empties the store at once.
        new SecureTerminalStore(activity).ensureCanonicalBackend("another-project");
        assertEquals("{}", bridge.secureGet());
        bridge.secureSet("{\"token\":\"def\"}");
        // The next launch reapplies its own backend and drops values written under the other one.
        bridge = Terminal.bridge(Terminal.launch().get());
        assertEquals("{}", bridge.secureGet());

        bridge.secureSet("{\"a\":\"1\",\"b\":\"2\"}");
        // A null key list clears everything.
        assertEquals(OK, bridge.secureClear(null));
        assertEquals("{}", bridge.secureGet());
    }

    @Test public void withoutKeystoreTheStoreIsUnavailableAndNeverPlain() throws Exception {
        // Without the AndroidKeyStore provider the store reports itself unencrypted and
        // unavailable, refuses writes with UNAVAILABLE_MESSAGE, and reads back as empty.
        Security.removeProvider("AndroidKeyStore");
        BestPosNativeBridge bridge = Terminal.bridge(Terminal.launch().get());
        assertFalse(bridge.secureStoreEncrypted());
        assertFalse(bridge.secureStoreAvailable());
        JSONObject answer = new JSONObject(bridge.secureSet("{\"token\":\"abc\"}"));
        assertFalse(answer.getBoolean("ok"));
        assertEquals(SecureTerminalStore.UNAVAILABLE_MESSAGE, answer.getString("error"));
        assertEquals("{}", bridge.secureGet());
    }
}
