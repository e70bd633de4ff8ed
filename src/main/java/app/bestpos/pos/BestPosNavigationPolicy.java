/*
 * Sorts a URL into one of three outcomes: render it in the WebView, hand it to another app, or
 * drop it. about:blank stays in the WebView, as does HTTPS to the canonical host or localhost on
 * the default port with no user info. HTTPS to other hosts, plain HTTP, and mailto, tel and geo
 * links go to another app. Every other scheme, and any null, blank or unparseable URL, is blocked.
 */
package app.bestpos.pos;

import android.net.Uri;

import java.util.Locale;

/** Decides which URLs may render in the POS WebView and how all other links are handled. */
final class BestPosNavigationPolicy {
    enum Decision { ALLOW_IN_WEBVIEW, OPEN_EXTERNALLY, BLOCK }

    static final String CANONICAL_HOST = "terminal.example";
    static final String BUNDLED_HOST = "localhost";

    private BestPosNavigationPolicy() {}

    static boolean isTrustedOrigin(String url) {
        return decide(url) == Decision.ALLOW_IN_WEBVIEW;
    }

    static boolean isCanonicalRemote(String url) {
        if (url == null) return false;
        Uri parsed = safeParse(url);
        if (parsed == null) return false;
        return "https".equalsIgnoreCase(nullToEmpty(parsed.getScheme())) && isExactCanonicalHost(parsed);
    }

    static boolean isBundledLocal(String url) {
        if (url == null) return false;
        Uri parsed = safeParse(url.trim());
        if (parsed == null) return false;
        if (!"https".equalsIgnoreCase(nullToEmpty(parsed.getScheme()))) return false;
        if (!BUNDLED_HOST.equalsIgnoreCase(nullToEmpty(parsed.getHost()).trim())) return false;
        if (nullToEmpty(parsed.getAuthority()).indexOf('@') >= 0) return false;
        int port = parsed.getPort();
        return port == -1 || port == 443;
    }

    static Decision decide(String url) {
        if (url == null) return Decision.BLOCK;
        String trimmed = url.trim();
        if (trimmed.length() == 0) return Decision.BLOCK;
        if ("about:blank".equalsIgnoreCase(trimmed)) return Decision.ALLOW_IN_WEBVIEW;

        if (isBundledLocal(trimmed)) return Decision.ALLOW_IN_WEBVIEW;

        Uri parsed = safeParse(trimmed);
        if (parsed == null) return Decision.BLOCK;

        String scheme = nullToEmpty(parsed.getScheme()).toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "https":
                return (isExactCanonicalHost(parsed) || isBundledLocal(trimmed))
                        ? Decision.ALLOW_IN_WEBVIEW
                        : Decision.OPEN_EXTERNALLY;
            case "http":
                return Decision.OPEN_EXTERNALLY;
            case "mailto":
            case "tel":
            case "geo":
                return Decision.OPEN_EXTERNALLY;
            // These cases and any unlisted scheme return BLOCK, including the empty scheme of a
            // relative URL.
            case "javascript":
            case "intent":
            case "file":
            case "content":
            case "data":
            case "blob":
            case "android-app":
            case "jar":
            default:
                return Decision.BLOCK;
        }
    }

    private static boolean isExactCanonicalHost(Uri parsed) {
        String host = parsed.getHost();
        if (host == null) return false;
        if (!CANONICAL_HOST.equalsIgnoreCase(host.trim())) return false;
        if (nullToEmpty(parsed.getAuthority()).indexOf('@') >= 0) return false;
        int port = parsed.getPort();
        return port == -1 || port == 443;
    }

    /**
     * Any parsing exception becomes null, which callers turn into BLOCK or false.
     */
    private static Uri safeParse(String url) {
        try {
            return Uri.parse(url);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String nullToEmpty(String value) { return value == null ? "" : value; }
}
