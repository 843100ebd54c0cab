package zip;

import java.io.OutputStream;

/**
 * Framework layer: writes a zip archive to a stream (Codename One's core has no zip; this is the Java platform's
 * java.util.zip.ZipOutputStream, which every Codename One port here runs on): putNextEntry, write, close.
 */
public class ZipWriter extends java.util.zip.ZipOutputStream {
    public ZipWriter(OutputStream out) {
        super(out);
    }
}
