package app.bestpos.pos;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A stable id for this terminal: a random UUID made once and kept in the app's private prefs. */
final class TerminalIdentity {
    private static final String PREFS = "bestpos_terminal_identity";
    private static final String DEVICE_ID = "device_id";

    private TerminalIdentity() {}

    static synchronized String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).commit();
        }
        return id;
    }
}
