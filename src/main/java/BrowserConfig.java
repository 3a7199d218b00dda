/*
 * Keeps the browser's user settings, key bindings and bookmarks in static fields and stores them
 * all as one record in the "WebClient" record store. loadSettings reads the fields in exactly the
 * order saveSettings writes them: six single-value fields, a counted list of setting strings,
 * counted key binding pairs, then counted bookmarks. Key bindings are applied to and read from
 * KeyShortcutMenu.menuItems, so loadSettings rebuilds those items before applying stored bindings.
 * A failed load keeps whatever was read before the failure; a failed save shows a message.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class BrowserConfig {
    /**
     * The five int modes are written with writeByte and read back with readByte, so only values in
     * -128..127 survive a save and load.
     */
    static int displayMode = 1;
    static int preloadMode = 0;
    static int rotationMode = 0;
    static boolean smoothScroll = true;
    static int theme = 0;
    static int screenMode = 0;
    // search address, statistics address, download folder, free storage in bytes
    static String[] settings = { "http://www.google.com/search?q=", "http://stats.webclient.invalid/collect", "", "65536" };
    // each bookmark: { title, url }
    static Vector bookmarks = new Vector();

    /**
     * Trims before parsing, so " 65536 " gives 65536; text that is not a number throws
     * NumberFormatException to the caller.
     */
    static int parseSetting(String value) {
        return Integer.parseInt(value.trim());
    }

    static boolean imagesEnabled() {
        return displayMode != 0;
    }

    static void loadSettings() {
        KeyShortcutMenu.buildItems();
        bookmarks = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("WebClient", true);
            // An empty store means nothing was saved yet, so the defaults and the empty bookmark
            // list stay.
            if (store.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            displayMode = in.readByte();
            preloadMode = in.readByte();
            rotationMode = in.readByte();
            smoothScroll = in.readBoolean();
            theme = in.readByte();
            screenMode = in.readByte();
            int n = in.readByte();
            for (int i = 0; i < n; ++i) {
                String value = in.readUTF();
                // Strings beyond the current array length are still read, to keep the stream
                // positioned for the sections after them, but are dropped.
                if (i < settings.length) {
                    settings[i] = value;
                }
            }
            // key bindings are kept as { default key, assigned key } pairs
            for (int i = in.readShort(); i > 0; --i) {
                short id = in.readShort();
                short code = in.readShort();
                // Stored pairs are matched by default key; an id with no matching item is skipped,
                // and every item sharing that default key gets the assigned key.
                for (int k = 0; k < KeyShortcutMenu.menuItems.length; ++k) {
                    short[] keys = (short[]) ((Object[]) KeyShortcutMenu.menuItems[k])[1];
                    if (keys[0] == id) {
                        keys[1] = code;
                    }
                }
            }
            for (int i = in.readShort(); i > 0; --i) {
                bookmarks.addElement(new String[] { in.readUTF(), in.readUTF() });
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(displayMode);
            out.writeByte(preloadMode);
            out.writeByte(rotationMode);
            out.writeBoolean(smoothScroll);
            out.writeByte(theme);
            out.writeByte(screenMode);
            out.writeByte(settings.length);
            for (int i = 0; i < settings.length; ++i) {
                out.writeUTF(settings[i]);
            }
            // Without built menu items, zero bindings are written, so the record still has the
            // layout loadSettings expects.
            Object[] items = KeyShortcutMenu.menuItems == null ? new Object[0] : KeyShortcutMenu.menuItems;
            out.writeShort(items.length);
            for (int i = 0; i < items.length; ++i) {
                short[] keys = (short[]) ((Object[]) items[i])[1];
                out.writeShort(keys[0]);
                out.writeShort(keys[1]);
            }
            out.writeShort(bookmarks.size());
            for (int i = 0; i < bookmarks.size(); ++i) {
                String[] bookmark = (String[]) bookmarks.elementAt(i);
                out.writeUTF(bookmark[0]);
                out.writeUTF(bookmark[1]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("WebClient", true);
            // Only record 1 is used; the first addRecord on an empty store creates it, and later
            // saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            WebClient.app.showText(WebClient.messageTexts[10]);
        } finally {
            close(store);
        }
    }

    /**
     * Close failures are ignored so they cannot replace the load or save outcome.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
