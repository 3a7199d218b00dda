/*
 * Closes a PageLoadTask's request body on its own thread and records the outcome in bodyStatus: 1
 * after a clean close, and 0 after a failure, in which case the connection is also closed.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

final class StreamCloser extends Thread {
    private final PageLoadTask owner;

    StreamCloser(PageLoadTask owner) {
        this.owner = owner;
    }

    public final void run() {
        // Takes snapshots before clearing requestBody. The sequence checks below stop a stale
        // close from overwriting the status of a newer request.
        short seq = owner.requestSeq;
        DataOutputStream body = owner.requestBody;
        HttpConnection socket = owner.connection;
        owner.requestBody = null;

        try {
            try {
                body.close();
                body = null;
                if (seq == owner.requestSeq) {
                    owner.bodyStatus = 1;
                }
                return;
            } catch (Exception e) {
                if (seq == owner.requestSeq) {
                    owner.bodyStatus = 0;
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            try {
                // Body is still set here only when the first close threw, so this retries it once.
                if (body != null) {
                    body.close();
                }
            } catch (Exception bodyClose) {
            }
        }
    }
}
