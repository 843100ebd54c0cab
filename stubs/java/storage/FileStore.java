package storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Framework layer: the device file system (Codename One's io.FileSystemStorage as its peer). Paths are the
 * file:// paths Codename One hands out, under {@link #getAppHomePath}.
 */
public class FileStore {
    private static FileStore instance;

    private final com.codename1.io.FileSystemStorage peer;

    private FileStore(com.codename1.io.FileSystemStorage peer) {
        this.peer = peer;
    }

    public static synchronized FileStore getInstance() {
        if (instance == null) {
            instance = new FileStore(com.codename1.io.FileSystemStorage.getInstance());
        }
        return instance;
    }

    public static FileStore e() {
        return getInstance();
    }

    public com.codename1.io.FileSystemStorage getPeer() {
        return peer;
    }

    /** The app's own folder, ending with the separator. */
    public String getAppHomePath() {
        return peer.getAppHomePath();
    }

    public String getHomePath() {
        return getAppHomePath();
    }

    public String getRootPath() {
        return getAppHomePath();
    }

    public String getDirectory() {
        return getAppHomePath();
    }

    public String c() {
        return getAppHomePath();
    }

    /** Makes sure the app's folder exists before files are written to or read from it. */
    public void prepare() {
        String home = getAppHomePath();
        if (!peer.exists(home)) {
            peer.mkdir(home);
        }
    }

    public boolean exists(String path) {
        return peer.exists(path);
    }

    public boolean b(String path) {
        return exists(path);
    }

    public void delete(String path) {
        peer.delete(path);
    }

    public void a(String path) {
        delete(path);
    }

    /** The size of the file in bytes. */
    public long getLength(String path) {
        return peer.getLength(path);
    }

    /** The time the file was last changed, in milliseconds since 1970. */
    public long lastModified(String path) {
        return peer.getLastModified(path);
    }

    public long getLastModified(String path) {
        return lastModified(path);
    }

    public long f(String path) {
        return lastModified(path);
    }

    public InputStream openInputStream(String path) throws IOException {
        return peer.openInputStream(path);
    }

    public InputStream m(String path) throws IOException {
        return openInputStream(path);
    }

    public OutputStream openOutputStream(String path) throws IOException {
        return peer.openOutputStream(path);
    }

    public OutputStream openForWrite(String path) throws IOException {
        return openOutputStream(path);
    }

    public OutputStream n(String path) throws IOException {
        return openOutputStream(path);
    }
}
