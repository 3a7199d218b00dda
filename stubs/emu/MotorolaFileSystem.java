// Stand-in for the Motorola file API (not Motorola's code): MicroEmulator extension, start with --impl emu.MotorolaFileSystem.
package emu;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

// Serves "file:" URLs as com.motorola.io.FileConnection from the folder of DiskFileConnection.base()
// (-Dmotorola.fs.root, default ~/.microemulator/motorola). Replaces JSR-75's file connector if both are given.
public final class MotorolaFileSystem extends ConnectorAdapter implements ImplementationInitialization {
    @SuppressWarnings("rawtypes")
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String url, int mode, boolean timeouts) throws IOException {
        return new DiskFileConnection(url, mode);
    }
}
