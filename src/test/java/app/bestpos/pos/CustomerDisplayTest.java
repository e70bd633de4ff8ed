/*
 * Checks the customer-facing second screen driven through BestPosNativeBridge. It covers listing
 * displays, opening a pairing page on one as a Presentation, relaying data to it and closing it.
 * It also covers refusing bad requests and restoring the page after the screen or the activity
 * goes away. Each test starts with one extra display added before launch, and showing() reports
 * which Presentation is visible after the main looper runs.
 */
package app.bestpos.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {
    private static final String PAGE = "https://display-host.example/customer-display?pair=PAIR-1234";

    private ActivityController<MainActivity> launched;
    private BestPosNativeBridge bridge;
    private int displayId;

    @Before public void launchWithSecondScreen() throws Exception {
        displayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", 2);
        launched = Terminal.launch();
        bridge = Terminal.bridge(launched.get());
    }

    /**
     * Idles 100 ms first so that posted show or dismiss work has run. Returns null when the latest
     * dialog is not a visible Presentation, which callers use to assert that the screen is closed.
     */
    private static Presentation showing() {
        Terminal.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof Presentation && dialog.isShowing() ? (Presentation) dialog : null;
    }

    private static WebView page(Presentation presentation) {
        // The customer page is expected as the first child of the Presentation's content view.
        return (WebView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
    }

    private JSONObject status() throws Exception {
        return new JSONObject(bridge.customerDisplayStatus());
    }

    private boolean open(String url, int id) throws Exception {
        // T-7 is the terminal id that the status later echoes as terminalId.
        return new JSONObject(bridge.openCustomerDisplay(url, id, "T-7")).getBoolean("ok");
    }

    @Test public void listsTheSecondScreenAndOpensThePageOnIt() throws Exception {
        JSONArray displays = new JSONArray(bridge.listCustomerDisplays());
        assertEquals(1, displays.length());
        assertEquals(displayId, displays.getJSONObject(0).getInt("id"));
        assertTrue(displays.getJSONObject(0).getBoolean("presentation"));
        assertTrue(displays.getJSONObject(0).getInt("width") > 0);

        assertTrue(open(PAGE, displayId));
        Presentation presentation = showing();
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        assertEquals(PAGE, shadowOf(page(presentation)).getLastLoadedUrl());
        assertTrue(status().getBoolean("enabled"));
        assertTrue(status().getBoolean("active"));
        assertEquals(presentation.getDisplay().getName(), status().getString("displayName"));
        assertEquals("T-7", status().getString("terminalId"));
    }

    @Test public void relaysToThePageAndCloses() throws Exception {
        open(PAGE, displayId);
        // A second open of the same page and display comes before the relay, which must still
        // reach the page that is showing.
        open(PAGE, displayId);
        WebView customerPage = page(showing());
        assertTrue(status().getBoolean("active"));
        bridge.relayCustomerDisplay("{\"total\":\"9.99\"}");
        String script = shadowOf(customerPage).getLastEvaluatedJavascript();
        // The relay runs script on the customer page that posts through a BroadcastChannel, with
        // the payload JSON-quoted into a string literal rather than inlined as an object.
        assertTrue(script.contains("new BroadcastChannel('customer-display-relay')"));
        assertTrue(script.contains(JSONObject.quote("{\"total\":\"9.99\"}")));

        assertTrue(new JSONObject(bridge.closeCustomerDisplay()).getBoolean("ok"));
        assertNull(showing());
        assertFalse(status().getBoolean("enabled"));
    }

    @Test public void refusalsDisconnectAndRestore() throws Exception {
        open(PAGE, displayId);
        assertNotNull(showing());
        String saved = bridge.customerDisplayStatus();
        // Three refusals follow: another host, another pair code, and a display id that does not
        // exist. The status string must still match the one saved before them.
        assertFalse(open("https://other.example/customer-display?pair=PAIR-1234", displayId));
        assertFalse(open(PAGE.replace("PAIR-1234", "x"), displayId));
        assertFalse(open(PAGE, displayId + 50));
        assertEquals(saved, bridge.customerDisplayStatus());

        ShadowDisplayManager.removeDisplay(displayId);
        assertNull(showing());
        assertFalse(status().getBoolean("active"));
        assertEquals("Customer screen disconnected.", status().getString("error"));
        // Adding a display again brings the page back on the new display id without another open
        // call.
        int reconnected = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", 2);
        assertEquals(reconnected, showing().getDisplay().getDisplayId());

        showing().dismiss();
        // After a manual dismiss, a pause and resume shows the page again.
        launched.pause().resume();
        assertNotNull(showing());
        launched.pause().stop().destroy();
        assertNull(showing());
        // A fresh activity reopens the page on the reconnected display, so the open state outlives
        // the destroyed activity.
        Terminal.launch();
        assertEquals(reconnected, showing().getDisplay().getDisplayId());
    }
}
