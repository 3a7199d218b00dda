/*
 * Adapts a JSR-75 FileConnection to FileNodeBase by forwarding each operation to the connection.
 * The two-argument constructor opens the URL through Connector with the given access mode. The
 * no-argument form opens nothing, so isClosed returns true and any method that uses the connection
 * would throw NullPointerException. listRoots reads FileSystemRegistry and needs no connection.
 * Platform listings arrive as Enumerations and are converted by the inherited toArray.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileWrapper extends FileNodeBase {
    private FileConnection connection;

    public FileWrapper() {
        super();
    }

    public FileWrapper(final String url, final int mode) throws IOException {
        super();
        if (isClosed()) {
            this.connection = (FileConnection) Connector.open(url, mode);
        }
    }

    /**
     * Returns true only while no connection has been opened; close leaves the field set.
     */
    public final boolean isClosed() {
        if (connection == null) {
            return true;
        }
        return false;
    }

    public final String[] listEntries() throws IOException {
        return toArray(connection.list());
    }

    public final boolean exists() {
        return connection.exists();
    }

    public final long fileSize() throws IOException {
        return connection.fileSize();
    }

    public final InputStream openInput() throws IOException {
        return connection.openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return connection.openOutputStream();
    }

    /**
     * Starts writing at the given byte offset into the existing file instead of at its start.
     */
    public final OutputStream openOutputAt(final long offset) throws IOException {
        return connection.openOutputStream(offset);
    }

    public final void close() throws IOException {
        connection.close();
    }

    public final void delete() throws IOException {
        connection.delete();
    }

    public final void create() throws IOException {
        connection.create();
    }

    public final boolean isDirectory() {
        return connection.isDirectory();
    }

    public final boolean canRead() {
        return connection.canRead();
    }

    public final boolean canWrite() {
        return connection.canWrite();
    }

    public final boolean isHidden() {
        return connection.isHidden();
    }

    public final long lastModified() {
        return connection.lastModified();
    }

    public final void rename(final String name) throws IOException {
        connection.rename(name);
    }

    public final String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    public final long availableSize() {
        return connection.availableSize();
    }
}
