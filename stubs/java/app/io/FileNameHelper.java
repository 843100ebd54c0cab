package app.io;

/** Framework layer: a file path (Codename One's io.File as its peer). */
public class FileNameHelper {
    private final com.codename1.io.File peer;

    public FileNameHelper(String path) {
        this.peer = new com.codename1.io.File(path);
    }

    public com.codename1.io.File getPeer() {
        return peer;
    }

    /** The last part of the path: the file's name. */
    public String getName() {
        return peer.getName();
    }

    public String d() {
        return getName();
    }
}
