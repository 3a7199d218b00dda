/*
 * Background worker that takes image requests from a shared queue and hands each image to
 * AppController.setImage, pausing 30 ms between them. Producers and this loop share pendingTasks
 * under lock; the thread sleeps on lock while the queue is empty and calls owner.onImagesLoaded
 * after every round.
 */
import java.util.Vector;

final class TaskQueueThread extends Thread {
    Vector pendingTasks;
    Object lock;
    private final AppController owner;

    TaskQueueThread(AppController owner) {
        this.owner = owner;
        this.pendingTasks = new Vector();
        this.lock = new Object();
    }

    public final void run() {
        while (true) {
            try {
                while (true) {
                    try {
                        synchronized (this.lock) {
                            if (this.pendingTasks == null || this.pendingTasks.size() == 0) {
                                // An if, not a loop: any wake-up, even with the queue still empty,
                                // runs one round and the loaded callback.
                                this.lock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }

                    // each task: { Integer index, ImageCache, target }
                    int seen = 0;
                    try {
                        Object[] task;
                        // The round stops at a null or malformed entry, or when the cache's status
                        // has flag 2; the entries counted by seen are still removed, whether or
                        // not each was applied.
                        for (int i = 0; i < (seen = this.pendingTasks.size()) && (task = (Object[]) this.pendingTasks.elementAt(i)) != null && task.length == 3; ++i) {
                            int index = (Integer) task[0];
                            ImageCache cache = (ImageCache) task[1];
                            if (StringUtil.hasFlag(cache.status, 2)) {
                                break;
                            }

                            AppController.setImage(task[2], cache.getImage(index));
                            Thread.yield();
                            Thread.sleep(30L);
                        }
                    } catch (OutOfMemoryError e) {
                        // On OutOfMemoryError the round ends early, but its entries are still
                        // dequeued.
                        AppController.reportError(3);
                    }

                    // only the tasks looked at: one added meanwhile waits for the next round
                    synchronized (this.lock) {
                        for (; seen > 0; --seen) {
                            this.pendingTasks.removeElementAt(0);
                        }
                    }
                    this.owner.onImagesLoaded();
                }
            } catch (Throwable e) {
                // Any other failure is reported and the loop restarts without dequeuing.
                AppController.reportError(1);
            }
        }
    }
}
