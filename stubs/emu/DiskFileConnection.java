// Stand-in for the Motorola file API (not Motorola's code): com.motorola.io.FileConnection on a folder of this machine.
package emu;

import com.motorola.io.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

// "file:///c/a/b.txt" is <base>/c/a/b.txt; each folder under <base> is a root.
public final class DiskFileConnection implements FileConnection {
    public static final String ROOT_PROPERTY = "motorola.fs.root";

    private final int mode;
    private String url;
    private File file;

    DiskFileConnection(String url, int mode) throws IOException {
        this.mode = mode;
        this.url = url;
        this.file = toFile(url);
    }

    // The folder holding the roots; a root "c" is made if it has none.
    static File base() {
        String dir = System.getProperty(ROOT_PROPERTY);
        File base = new File(dir != null ? dir : System.getProperty("user.home") + "/.microemulator/motorola");
        File[] roots = base.listFiles(File::isDirectory);
        if (roots == null || roots.length == 0) {
            new File(base, "c").mkdirs();
        }
        return base;
    }

    public static String[] roots() {
        File[] dirs = base().listFiles(File::isDirectory);
        String[] roots = new String[dirs == null ? 0 : dirs.length];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = "file:///" + dirs[i].getName() + "/";
        }
        Arrays.sort(roots);
        return roots;
    }

    private static File toFile(String url) throws IOException {
        String path = url.startsWith("file:///") ? url.substring(8)
                : url.startsWith("file://localhost/") ? url.substring(17) : null;
        if (path == null || path.startsWith("/") || ("/" + path + "/").indexOf("/../") >= 0) {
            throw new IOException("Bad file URL: " + url);
        }
        int slash = path.indexOf('/');
        File base = base();
        if (!new File(base, slash < 0 ? path : path.substring(0, slash)).isDirectory()) {
            throw new ConnectionNotFoundException("No such root: " + url);
        }
        return new File(base, path);
    }

    private void need(int access) throws IOException {
        if ((this.mode & access) == 0) {
            throw new IOException("Not opened for " + (access == Connector.READ ? "reading: " : "writing: ") + this.url);
        }
    }

    public String[] list() throws IOException {
        need(Connector.READ);
        String[] names = this.file.list();
        if (names == null) {
            throw new IOException("Not a folder: " + this.url);
        }
        Arrays.sort(names);
        String dir = this.url.endsWith("/") ? this.url : this.url + "/";
        for (int i = 0; i < names.length; i++) {
            names[i] = dir + names[i] + (new File(this.file, names[i]).isDirectory() ? "/" : "");
        }
        return names;
    }

    public boolean exists() {
        return this.file.exists();
    }

    public long fileSize() throws IOException {
        if (this.file.isDirectory()) {
            throw new IOException("Is a folder: " + this.url);
        }
        return this.file.exists() ? this.file.length() : -1;
    }

    public InputStream openInputStream() throws IOException {
        need(Connector.READ);
        return new FileInputStream(this.file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    // Creates the file if needed and writes from its start, truncating it.
    public OutputStream openOutputStream() throws IOException {
        need(Connector.WRITE);
        return new FileOutputStream(this.file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }

    public void delete() throws IOException {
        need(Connector.WRITE);
        if (!this.file.delete()) {
            throw new IOException("Cannot delete (missing or non-empty folder?): " + this.url);
        }
    }

    public void create() throws IOException {
        need(Connector.WRITE);
        if (!(this.url.endsWith("/") ? this.file.mkdir() : this.file.createNewFile())) {
            throw new IOException("Cannot create (exists or no parent?): " + this.url);
        }
    }

    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    public boolean canRead() {
        return this.file.canRead();
    }

    public boolean canWrite() {
        return this.file.canWrite();
    }

    public boolean isHidden() {
        return this.file.isHidden();
    }

    public long lastModified() {
        return this.file.lastModified();
    }

    public void rename(String newName) throws IOException {
        need(Connector.WRITE);
        String target = newName;
        if (!newName.startsWith("file://")) {
            String path = this.url.endsWith("/") ? this.url.substring(0, this.url.length() - 1) : this.url;
            target = path.substring(0, path.lastIndexOf('/') + 1) + newName;
        }
        File to = toFile(target);
        if (to.exists() || !this.file.renameTo(to)) {
            throw new IOException("Cannot rename " + this.url + " to " + target);
        }
        this.url = to.isDirectory() && !target.endsWith("/") ? target + "/" : target;
        this.file = to;
    }

    public long availableSize() {
        return base().getUsableSpace();
    }
}
