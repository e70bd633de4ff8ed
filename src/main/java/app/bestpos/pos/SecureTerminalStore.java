/*
 * Keeps terminal credentials as string entries in an encrypted SharedPreferences file protected by
 * an AES-256-GCM master key, and exchanges them with callers as JSON objects. The constructor
 * leaves the preferences null when the key or file cannot be created, and the methods check that
 * first: reads return "{}", writes throw SecureStoreUnavailableException, and clears and backend
 * checks do nothing. Two reserved keys, a health probe and the backend project reference, share
 * the file but are hidden from getAllJson. ensureCanonicalBackend wipes every stored entry when
 * the recorded project reference differs from the given one.
 */
package app.bestpos.pos;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureTerminalStore {
    private static final String FILE = "bestpos_secure_terminal";
    private static final String HEALTH_KEY = "__health";
    private static final String BACKEND_KEY = "__backend_project_ref";

    static final String UNAVAILABLE_MESSAGE =
            "Secure storage is unavailable on this device. BestPOS cannot store terminal credentials, so this terminal cannot be activated. Contact BestPOS support.";

    static final class SecureStoreUnavailableException extends Exception {
        SecureStoreUnavailableException() {
            super(UNAVAILABLE_MESSAGE);
        }
    }

    private final SharedPreferences prefs;

    /**
     * Any failure while building the key or opening the file, Errors included, is swallowed so
     * prefs stays null and the store reports itself unavailable instead of crashing.
     */
    SecureTerminalStore(Context context) {
        SharedPreferences p = null;
        try {
            MasterKey masterKey = new MasterKey.Builder(context, "bestpos_terminal_master_key")
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            p = EncryptedSharedPreferences.create(
                    context,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Throwable ignored) {
        }
        prefs = p;
    }

    boolean isEncrypted() {
        return prefs != null;
    }

    /**
     * Unlike isEncrypted, this also requires a write and read-back round trip to succeed.
     */
    boolean isAvailable() {
        return prefs != null && healthCheck();
    }

    /**
     * Only String values are exported, and any failure while reading yields "{}" rather than a
     * partial object; stored {"token":"abc","__health":"1"} comes out as {"token":"abc"}.
     */
    String getAllJson() {
        if (prefs == null) return "{}";
        JSONObject out = new JSONObject();
        try {
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (HEALTH_KEY.equals(entry.getKey()) || BACKEND_KEY.equals(entry.getKey())) continue;
                Object value = entry.getValue();
                if (value instanceof String) out.put(entry.getKey(), value);
            }
        } catch (Throwable ignored) {
            return "{}";
        }
        return out.toString();
    }

    /**
     * Merges into the existing entries: keys absent from the JSON keep their stored values,
     * numbers are stored as their text via optString, and empty strings are skipped, so this
     * cannot erase a key (clear does that).
     */
    void setJson(String json) throws Exception {
        if (prefs == null) throw new SecureStoreUnavailableException();
        JSONObject obj = new JSONObject(json == null ? "{}" : json);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = obj.optString(key, "");
            if (value.length() > 0) {
                editor.putString(key, value);
            }
        }
        // commit is synchronous, so a failed disk write surfaces as the unavailable exception
        // before the caller carries on.
        if (!editor.commit()) {
            throw new SecureStoreUnavailableException();
        }
    }

    /**
     * Null, blank or the literal text "null" wipes every entry, the backend reference included;
     * otherwise keysJson must be a JSON array, e.g. ["token","pin"] removes just those two, and
     * malformed JSON throws before anything is removed.
     */
    void clear(String keysJson) throws Exception {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (keysJson == null || keysJson.trim().length() == 0 || "null".equals(keysJson)) {
            editor.clear();
        } else {
            JSONArray arr = new JSONArray(keysJson);
            for (int i = 0; i < arr.length(); i++) {
                editor.remove(arr.optString(i));
            }
        }
        // apply updates the in-memory map at once and writes to disk asynchronously, so later
        // reads already see the removal.
        editor.apply();
    }

    /**
     * When projectRef differs from the recorded one, including the first call when none is
     * recorded, all entries are cleared and the new reference is written in the same edit,
     * dropping credentials stored for another backend.
     */
    void ensureCanonicalBackend(String projectRef) {
        if (prefs == null || projectRef == null || projectRef.length() == 0) return;
        try {
            String previous = prefs.getString(BACKEND_KEY, null);
            if (projectRef.equals(previous)) return;
            prefs.edit().clear().putString(BACKEND_KEY, projectRef).commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes a timestamp under the reserved key, reads it back and removes it; apply updates
     * memory synchronously, so the read does not wait for disk. Any exception, such as a
     * decryption failure, counts as unhealthy.
     */
    boolean healthCheck() {
        if (prefs == null) return false;
        try {
            prefs.edit().putString(HEALTH_KEY, String.valueOf(System.currentTimeMillis())).apply();
            String back = prefs.getString(HEALTH_KEY, null);
            prefs.edit().remove(HEALTH_KEY).apply();
            return back != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
