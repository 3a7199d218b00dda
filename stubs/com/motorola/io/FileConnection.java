// Stand-in for the Motorola file API (not Motorola's code): the FileConnection members WebClient's FileHandle calls.
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

// Obtained as (FileConnection) Connector.open("file:///c/...", mode); the emulator serves it via emu.MotorolaFileSystem.
public interface FileConnection extends StreamConnection {
    // Full paths of the entries, e.g. "file:///c/docs/"; folders end in '/'.
    String[] list() throws IOException;

    boolean exists();

    // -1 if the file does not exist.
    long fileSize() throws IOException;

    void delete() throws IOException;

    // Makes a folder when the URL ends in '/', else an empty file.
    void create() throws IOException;

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    // A new name in the same folder, or a full "file:///" URL.
    void rename(String newName) throws IOException;

    long availableSize();
}
