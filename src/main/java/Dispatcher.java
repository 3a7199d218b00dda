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
        new DispatchThread(this).start();
    }

    static boolean consumeResult(Dispatcher owner) {
        FileNodeBase node = null;
        try {
            node = FileNodeBase.open(owner.url, Connector.READ_WRITE);
            if (!node.exists()) {
                node.create();
            }
            OutputStream out = node.openOutput();
            out.write(owner.data);
            out.close();
            return true;
        } catch (Exception e) {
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
        owner.data = null;
    }

    // copies the file at path (a path from the root, e.g. /c/photo.jpg) into out
    static void writeFileTo(String path, OutputStream out) throws IOException {
        FileNodeBase node = FileNodeBase.open("file://" + path, Connector.READ);
        try {
            InputStream in = node.openInput();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
        } finally {
            node.close();
        }
    }
}
