/*
 * Wraps a Motorola FileConnection opened through Connector.open and passes each file operation
 * straight to it. The connection field is set only by the two-argument constructor. Every method
 * except isClosed and listRoots dereferences it, so they need an instance built that way. The open
 * connection should end with close(). The two listing methods run their results through baseNames,
 * which cuts each returned path down to its last segment.
 */
import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class FileHandle extends FileNodeBase {
    private FileConnection connection;

    public FileHandle() {
    }

    /**
     * The mode is handed unchanged to Connector.open. The isClosed check always passes here
     * because the field starts null, so a connection is opened on every call to this constructor.
     */
    public FileHandle(String pathOrUrl, int mode) throws IOException {
        if (this.isClosed()) {
            this.connection = (FileConnection) Connector.open(pathOrUrl, mode);
        }
    }

    public final boolean isClosed() {
        if (this.connection == null) {
            return true;
        }
        return false;
    }

    /**
     * The array returned by the connection is rewritten in place by baseNames, and that same array
     * is what this method returns.
     */
    public final String[] listEntries() throws IOException {
        return baseNames(this.connection.list());
    }

    public final boolean exists() {
        return this.connection.exists();
    }

    public final long fileSize() throws IOException {
        return this.connection.fileSize();
    }

    public final InputStream openInput() throws IOException {
        return this.connection.openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return this.connection.openOutputStream();
    }

    public final OutputStream openOutputAt(long offset) throws IOException {
        return this.connection.openOutputStream();
    }

    public final void close() throws IOException {
        this.connection.close();
    }

    public final void delete() throws IOException {
        this.connection.delete();
    }

    public final void create() throws IOException {
        this.connection.create();
    }

    public final boolean isDirectory() {
        return this.connection.isDirectory();
    }

    public final boolean canRead() {
        return this.connection.canRead();
    }

    public final boolean canWrite() {
        return this.connection.canWrite();
    }

    public final boolean isHidden() {
        return this.connection.isHidden();
    }

    public final long lastModified() {
        return this.connection.lastModified();
    }

    public final void rename(String newPathOrUrl) throws IOException {
        this.connection.rename(newPathOrUrl);
    }

    /**
     * Reads the registry's roots directly and never touches the connection, so it also works on an
     * instance made with the no-argument constructor.
     */
    public final String[] listRoots() {
        return baseNames(FileSystemRegistry.listRoots());
    }

    public final long availableSize() {
        return this.connection.availableSize();
    }

    // Reduces each path to its last segment, keeping a trailing '/' for directories.
    private static final String[] baseNames(String[] paths) {
        // The loop ends only when the index passes the last element. It then returns the same
        // array it was given, with every element replaced.
        for (int i=0;; ++i) {
            if (i >= paths.length) {
                return paths;
            }
            String path = paths[i];
            boolean directory = path.endsWith( "/" );
            if (directory) {
                path = path.substring(0, path.length() - 1);
            }
            String value = path;
            int j = path.length() - 1;
            while (true) {
                if (j < 0) {
                    break;
                }
                if (value.charAt( j ) == 47) {
                    value = value.substring( j + 1, value.length() );
                    break;
                }
                j += -1;
            }
            // Puts back the slash removed earlier, so "dir" becomes "dir/". A bare "/" comes out
            // as "/" again.
            if (directory) {
                value = new StringBuffer().append( value ).append( '/' ).toString();
            }
            paths[i] = value;
        }
    }
}
