import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources in chunks of at most 256 bytes, big-endian.
 */
public final class DataReader {

    /**
     * One buffer shared by all reads: one resource at a time, and n must be at most 256.
     */
    private static byte[] buffer = new byte[256];
    private static int pos;

    /** Reads exactly n bytes into the buffer and starts reading at its first byte. */
    public static final void fill(InputStream in, int n) throws IOException {
        int done = 0;
        while (done < n) {
            int got = in.read(buffer, done, n - done);
            if (got < 0)
                throw new IOException("end of data");
            done += got;
        }
        // Counts toward App.loadedBytes, which loadTexts also adds to.
        App.loadedBytes += n;
        pos = 0;
    }

    public static final short shortAt(int at) {
        // Does not move pos. For example, bytes 0x01 0x02 give 258.
        return (short) (buffer[at] << 8 | buffer[at + 1] & 0xff);
    }

    public static final int nextInt() {
        // Big-endian. For example, bytes 00 00 01 02 give 258, and pos moves on by 4.
        int v = buffer[pos] << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
        pos += 4;
        return v;
    }
}
