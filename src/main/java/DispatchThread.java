/**
 * Runs Dispatcher.writeData for its owner on a separate thread and calls Dispatcher.release in
 * either case, then reports onSuccess or onFailure to the owner's listener.
 */
final class DispatchThread extends Thread {
    private final Dispatcher owner;

    DispatchThread(Dispatcher owner) {
        this.owner = owner;
    }

    public final void run() {
        if (Dispatcher.writeData(owner)) {
            Dispatcher.release(owner);
            owner.listener.onSuccess();
        } else {
            Dispatcher.release(owner);
            owner.listener.onFailure();
        }
    }
}
