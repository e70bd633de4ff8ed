// Tells the page that it runs in the BestPOS Android shell (window.BestPOSNative is the native bridge)
// and hands the shell's callbacks on to the page as DOM events on window.
(function () {
  if (window.__bestposNativeShell) return;
  window.__bestposNativeShell = true;
  function emit(name, detail) {
    window.dispatchEvent(new CustomEvent(name, { detail: detail }));
  }
  window.__bestposNativeResolve = function (requestId, ok, payload) {
    emit('bestpos-native-resolve', { requestId: requestId, ok: ok, payload: payload });
  };
  window.__bestposNativeOnline = function (online) {
    emit('bestpos-native-online', { online: online });
  };
  window.__bestposNativeResumed = function () {
    emit('bestpos-native-resumed', {});
  };
})();
