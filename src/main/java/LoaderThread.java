/**
 * Tries a stats upload on a background thread, clearing stats on success or recording the current
 * time otherwise.
 */
final class LoaderThread extends Thread {
    public final void run() {
        try {
            if (PageLoadTask.sendStats()) {
                PageLoadTask.clearStatsNow();
            } else {
                PageLoadTask.setLastRecordTime(System.currentTimeMillis());
            }

        } catch (Throwable e) {
        } finally {
            // Runs even when the upload throws, since every Throwable is caught above.
            PageLoadTask.resetSending((byte) 0);
        }
    }
}
