/*
 * Reads a stream in 8192-byte chunks until its end or maxSize bytes (0 or less gives an empty
 * array), closing it even when reading fails.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Framework layer: reads a stream into bytes (like Codename One's io.Util.readInputStream), at most
 * {@code maxSize} bytes; the stream is closed afterwards.
 */
public final class IOUtils {
    private IOUtils() {
    }

    public static byte[] readBytes(InputStream in, int maxSize) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(Math.max(maxSize, 0), 65536));
            byte[] buffer = new byte[8192];
            int total = 0;
            int n;
            while (total < maxSize && (n = in.read(buffer, 0, Math.min(buffer.length, maxSize - total))) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static byte[] read(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
    public static byte[] readFully(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
    public static byte[] readAll(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
    public static byte[] readImage(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
    public static byte[] loadImage(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
    public static byte[] readStream(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
    public static byte[] i0(InputStream in, int maxSize) throws IOException { return readBytes(in, maxSize); }
}
