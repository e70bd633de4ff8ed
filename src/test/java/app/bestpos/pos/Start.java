package app.bestpos.pos;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the app in its host (Robolectric) from the launcher intent, runs the
 * main looper through the launch and prints what the terminal shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Terminal.launch().get();
        Terminal.idle(0);
        print(activity, "launched");
        // No page renders here, so the ready check goes unanswered and the 12 s fail-safe acts.
        Terminal.idle(12_000);
        print(activity, "after 12 s");
    }

    private static void print(MainActivity activity, String when) {
        TextView status = activity.findViewById(R.id.bestpos_launch_status);
        System.out.println("[" + when + "] overlay: " + (status == null ? "(dismissed)" : status.getText())
                + " | WebView loaded: " + shadowOf(Terminal.webView(activity)).getLastLoadedUrl());
    }
}
