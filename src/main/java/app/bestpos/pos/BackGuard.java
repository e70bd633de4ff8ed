package app.bestpos.pos;

/**
 * Tracks whether a sale is currently in progress.
 */
final class BackGuard {

    /**
     * Whether a sale is in progress; written by BestPosNativeBridge.setSaleInProgress().
     * Volatile because the writer and the readers may run on different threads.
     */
    private static volatile boolean saleInProgress = false;

    /**
     * All state is static, so every bridge instance in the process shares this one flag.
     */
    private BackGuard() {}

    static void setSaleInProgress(boolean value) {
        saleInProgress = value;
    }

    static boolean isSaleInProgress() {
        return saleInProgress;
    }
}
