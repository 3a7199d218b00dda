/*
 * Exercises the file manager's list window and the saving of downloads against real folders.
 * browse writes two files, opens the manager with # 7, and walks into folders and back with
 * FormTest.pick. It checks the row captions that rows reads from the page's pendingList. Folder
 * captions end in a slash, and file captions carry their size in bytes. The download test follows
 * a link to a binary answer and compares the saved file byte by byte.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class FileTest extends BrowserTest {
    /** The captions of the list window's rows. */
    static String rows() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < page().pendingList.size(); i++) {
            // Each row's caption is element 0 of the Object[] in the row's first option. Rows are
            // joined with '|', so a one-row list reads "c/|".
            sb.append(((Object[]) ((ListEntry) page().pendingList.elementAt(i)).options.elementAt(0))[0]).append('|');
        }
        return sb.toString();
    }

    static void write(File f, String text) throws Exception {
        // Parent folders are created first, so nested paths such as "c/my docs/a b.txt" can be
        // written.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
    }

    private void browse(File root) throws Exception {
        write(new File(root, "c/docs/a.txt"), "12345");
        write(new File(root, "c/my docs/a b.txt"), "123");
        Phone.keys('#', '7');
        // At the top level only the root folder "c/" is listed.
        assertEquals("c/|", rows());
        FormTest.pick("c/");
        assertTrue(rows().contains("docs/|"));
        FormTest.pick("my docs/");
        // "a b.txt" holds 3 bytes, so its caption is "a b.txt (3 B)". The spaces in the folder and
        // file names are kept.
        assertEquals("..|a b.txt (3 B)|", rows());
        FormTest.pick("..");
        FormTest.pick("docs/");
        assertEquals("..|a.txt (5 B)|", rows());
        FormTest.pick("..");
        // After ".." from docs, the listing of c/ returns with its own ".." row first.
        assertTrue(rows().startsWith("..|"));
        assertTrue(rows().contains("docs/|"));
    }

    @Test
    public void theFileManagerBrowsesRootsAndFolders() throws Exception {
        browse(files);
    }

    @Test
    public void theFileManagerBrowsesTheMotorolaFileSystem() throws Exception {
        File root = tmp.newFolder("motorola");
        new File(root, "c").mkdirs();
        // The property points the alternate file system at its own folder. start stops the
        // instance from startBrowser before it builds the new one.
        System.setProperty("motorola.fs.root", root.getPath());
        Phone.start(rms, null, "--impl", "emu.MotorolaFileSystem");
        // files is null here, so no JSR-75 implementation is registered and its version property
        // stays unset.
        assertNull(System.getProperty("microedition.io.file.FileConnection.version"));
        browse(root);
    }

    @Test
    public void aLinkToAFileIsSavedWithItsBytesAndListedInDownloads() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // i * 7 cast to byte gives varying values; for example, i = 40 gives 280, which
            // truncates to 24. A shifted or dropped byte therefore shows in the comparison.
            data[i] = (byte) (i * 7);
        }
        server.answer("/get/data set.bin", 200, "application/octet-stream", data, null);
        server.page("/dl", "Downloads", "<p><a href=\"/get/data%20set.bin\">data</a></p>");
        open("/dl");
        Phone.key(-2);
        Phone.key(-5);
        waitLoaded();
        assertEquals(1, nav().modalState);
        Phone.key(-6);
        // The saved name keeps the "%20" of the link's target as written.
        final File saved = new File(files, "c/data%20set.bin");
        // The file is written in the background. A length of 3000 means every byte has arrived.
        Phone.waitFor("the download", new Phone.Condition() {
            public boolean ok() {
                return saved.length() == 3000;
            }
        });
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        Phone.waitFor("the message", new Phone.Condition() {
            public boolean ok() {
                return nav().modalState == 1;
            }
        });
        Phone.key(-7);
        SettingsTest.menu(22);
        // The downloads list, opened from the menu, shows the saved file with its size of 3000 B.
        assertTrue(rows(), rows().contains("data%20set.bin (3000 B)|"));
    }
}
