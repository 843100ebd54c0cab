package zip;

/** Framework layer: one named file in a zip archive (the Java platform's java.util.zip.ZipEntry). */
public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(String name) {
        super(name);
    }
}
