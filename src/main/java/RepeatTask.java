/*
 * A timer task that, on each run, maps the last key code and passes it to the canvas's key-repeat
 * handler.
 */
import java.util.TimerTask;

final class RepeatTask extends TimerTask {
    private final KeyHandlingCanvas canvas;

    RepeatTask(KeyHandlingCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        this.canvas.onKeyRepeat(KeyHandlingCanvas.mapKeyOf(this.canvas, KeyHandlingCanvas.lastKeyCode));
    }
}
