// Stand-in for the Motorola file API (not Motorola's code): the FileSystemRegistry member WebClient's FileHandle calls.
package com.motorola.io;

public final class FileSystemRegistry {
    private FileSystemRegistry() {
    }

    // Full root paths, e.g. "file:///c/".
    public static String[] listRoots() {
        return emu.DiskFileConnection.roots();
    }
}
