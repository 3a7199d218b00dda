/*
 * Timer task that saves the current offset, scrolls by minus half of viewBounds[3], then refreshes
 * the owner.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private final AppController owner;

    RefreshTask(AppController owner) {
        this.owner = owner;
    }

    public final void run() {
        AppController.previousOffset = AppController.currentOffset;
        AppController.scrollBy(owner, -(AppController.viewBounds[3] / 2));
        owner.refresh();
    }
}
