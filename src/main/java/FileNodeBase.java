/*
 * Abstract file access that callers reach only through the static factories, which pick a subclass
 * at run time by whether the device reports a FileConnection version property. open() binds a node
 * to a url and access mode, while forRoots() builds one without either; callers then use the
 * abstract operations on that node and close it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class FileNodeBase {
    // JSR-75 where the phone has it, else the Motorola file API
    public static FileNodeBase open(String url, int mode) throws IOException {
        // The property is null when the device lacks that optional API, so this test must stay in
        // step with forRoots().
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return new FileWrapper(url, mode);
        }
        return new FileHandle(url, mode);
    }

    public static FileNodeBase forRoots() {
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return new FileWrapper();
        }
        return new FileHandle();
    }

    /**
     * Drains the enumeration into an array in its order; an empty enumeration yields a zero-length
     * array, never null.
     */
    protected static String[] toArray(Enumeration e) {
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public abstract String[] listEntries() throws IOException;

    public abstract String[] listRoots();

    public abstract boolean exists();

    public abstract long fileSize() throws IOException;

    public abstract InputStream openInput() throws IOException;

    public abstract OutputStream openOutput() throws IOException;

    public abstract void close() throws IOException;

    public abstract void create() throws IOException;

    public abstract void delete() throws IOException;

    public abstract boolean isDirectory();

    public abstract long availableSize();
}
