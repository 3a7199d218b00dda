/**
 * Thread that passes StringUtil's pending name and data to flushPending, then clears both static
 * fields.
 */
final class CleanupThread extends Thread {
    CleanupThread(AppController owner) {
    }

    public final void run() {
        StringUtil.flushPending(StringUtil.pendingName, StringUtil.pendingData);
        StringUtil.pendingName = null;
        StringUtil.pendingData = null;
    }
}
