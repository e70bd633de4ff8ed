/*
 * Only the exact string true returned by evaluateJavascript counts as ready; null or any other
 * value means fall back.
 */
package app.bestpos.pos;

final class RemoteBootGuard {
    /**
     * True only when the Android compatibility flag is true and either the boot flag is set or
     * #root has visible children; errors give false.
     */
    static final String UI_READY_SCRIPT = "(function(){try{var root=document.querySelector('#root');var hasVisibleUi=!!(root&&root.childElementCount>0&&root.getBoundingClientRect().height>0);var androidReady=window.__bestposAndroidWebCompatible===true;return !!(androidReady&&(window.__bestposAppBooted||hasVisibleUi))}catch(e){return false}})()";

    private RemoteBootGuard() {}

    static boolean isReady(String evaluatedValue) {
        return "true".equals(evaluatedValue);
    }

    static boolean shouldFallback(String evaluatedValue) {
        return !isReady(evaluatedValue);
    }
}
