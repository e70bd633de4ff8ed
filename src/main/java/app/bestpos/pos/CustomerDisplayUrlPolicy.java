/*
 * Checks whether a customer-display URL may be opened. It allows only https to one fixed host on
 * the default port or 443, with no user info, the exact path, and a valid "pair" query value. Any
 * parse or decode failure yields false.
 */
package app.bestpos.pos;

import java.net.URI;
import java.net.URLDecoder;

final class CustomerDisplayUrlPolicy {
    private CustomerDisplayUrlPolicy() {}

    static boolean isAllowed(String value) {
        if (value == null || value.trim().length() == 0) return false;
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            if (!"display-host.example".equalsIgnoreCase(uri.getHost())) return false;
            if (uri.getUserInfo() != null) return false;
            // getPort returns -1 when the URL names no port, so both an omitted port and an
            // explicit 443 pass.
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            if (!"/customer-display".equals(uri.getPath())) return false;
            String pair = queryValue(uri.getRawQuery(), "pair");
            return pair != null && pair.matches("[A-Za-z0-9_-]{4,64}");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String queryValue(String rawQuery, String wanted) throws Exception {
        if (rawQuery == null) return null;
        String[] parts = rawQuery.split("&");
        for (String part : parts) {
            // A limit of 2 keeps any later '=' inside the value, so "pair=a=b" yields "a=b". That
            // value then fails the pattern check.
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            String key = URLDecoder.decode(kv[0], "UTF-8");
            // The first matching key wins, and its value is percent-decoded: "pair=ab%2Dcd"
            // returns "ab-cd".
            if (wanted.equals(key)) return URLDecoder.decode(kv[1], "UTF-8");
        }
        return null;
    }
}
