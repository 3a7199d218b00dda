/*
 * Wraps an input stream in one of two modes. Given a content length, it passes reads straight
 * through and counts that length down in remaining. Otherwise it refills a 512-byte buffer, with
 * remaining holding the unread bytes and position the next index. Only buffered mode adds to
 * count, the number of bytes handed to callers, and close adds count once to
 * AppController.totalBytesRead.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
    private byte passthrough = 0;
    public int remaining = 0;
    private int position = 0;
    private byte[] buffer = null;
    private InputStream source = null;
    private int totalRead = 0;
    public int count = 0;

    /**
     * In passthrough mode, single-byte reads throw EOFException once contentLength bytes have been
     * taken.
     */
    public CountingInputStream(final InputStream source, final int contentLength) {
        this.remaining = contentLength;
        this.source = source;
        this.passthrough = 1;
    }

    public CountingInputStream(final InputStream source) {
        this.remaining = 0;
        this.buffer = new byte[512];
        this.source = source;
        this.totalRead = 0;
    }

    public final int read() throws IOException {
        if (passthrough == 1) {
            if (remaining <= 0) {
                throw new EOFException();
            }
            remaining--;
            return source.read();
        }

        if (remaining < 1) {
            position = 0;
            // Sets remaining to the number of bytes just fetched, or to -1 at end of stream.
            remaining = source.read( buffer, 0, 512 );

            if (remaining > 0) {
                totalRead += remaining;
            }

            if (remaining < 0) {
                return -1;
            }
        }

        remaining--;
        count++;
        return buffer[position++] & 0xFF;
    }

    public final int read(byte[] dest, int off, int len) throws IOException {
        if (passthrough == 1) {
            int result = source.read( dest, off, len );
            if (result > 0) {
                remaining -= result;
            }
            return result;
        }

        int total = 0;

        if (remaining > 0) {
            int available = Math.min( remaining, len );
            System.arraycopy( buffer, position, dest, off, available );
            remaining -= available;
            count += available;
            position += available;
            off += available;
            len -= available;
            total += available;
        }

        // After draining the buffer, reads straight from the source into dest until len bytes
        // arrive or the stream ends. A partial result is returned, and -1 only if nothing was
        // copied.
        while (len > 0) {
            int bytesRead = source.read( dest, off, len );

            if (bytesRead < 0) {
                return total == 0 ? -1 : total;
            }

            count += bytesRead;
            totalRead += bytesRead;
            total += bytesRead;
            off += bytesRead;
            len -= bytesRead;
        }
        return total;
    }

    public final boolean markSupported() {
        return false;
    }

    public final void close() throws IOException {
        super.close();
        if (count > 0) {
            AppController.totalBytesRead += count;
            // Negating count means a second close adds nothing more.
            count = -count;
        }

        if (source != null) {
            source.close();
        }

        buffer = null;
        source = null;
    }
}
