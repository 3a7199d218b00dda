import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

// Writes bytes to a file in the background and tells its listener how it went.
final class Dispatcher {
    interface Listener {
        void onSuccess();

        void onFailure();
    }

    Listener listener;
    private String url;
    private byte[] data;

    Dispatcher(String url, byte[] data, Listener listener) {
        this.url = url;
        this.data = data;
        this.listener = listener;
        // the fields are assigned before the thread starts, so it never sees them unset
        new DispatchThread(this).start();
    }

    static boolean writeData(Dispatcher owner) {
        return write(owner.url, owner.data);
    }

    // writes the file at url afresh
    static boolean write(String url, byte[] data) {
        FileNodeBase node = null;
        try {
            node = FileNodeBase.open(url, Connector.READ_WRITE);
            // an existing file is removed first, so no bytes of a longer old file remain after
            // data
            if (node.exists()) {
                node.delete();
            }
            node.create();
            OutputStream out = node.openOutput();
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            // any failure, null data included, reports false; the node is still closed below
            return false;
        } finally {
            try {
                if (node != null) {
                    node.close();
                }
            } catch (Exception e) {
            }
        }
    }

    static void release(Dispatcher owner) {
        // drops the buffer so it can be collected once written
        owner.data = null;
    }

    // copies the file at path (a path from the root, e.g. /c/photo.jpg) into out
    static void writeFileTo(String path, OutputStream out) throws IOException {
        FileNodeBase node = FileNodeBase.open("file://" + path, Connector.READ);
        try {
            pipe(node.openInput(), out);
        } finally {
            node.close();
        }
    }

    // copies in to its end into out, then closes in
    static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        // with a non-empty buffer read returns at least one byte or -1, so the loop runs to the
        // end of the stream
        for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
