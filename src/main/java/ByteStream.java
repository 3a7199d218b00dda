import java.io.ByteArrayOutputStream;

final class ByteStream extends ByteArrayOutputStream {
    ByteStream(int size) {
        super(size);
    }

    // the live buffer, read while the page is still being written
    final byte[] getBuffer() {
        return this.buf;
    }
}
