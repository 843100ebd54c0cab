package storage;

import java.io.IOException;
import java.io.InputStream;

/** Framework layer: a URL to read from (Codename One's io.URL as its peer). */
public class ResourceStream {
    private final com.codename1.io.URL peer;

    public ResourceStream(String url) throws java.net.URISyntaxException {
        this.peer = new com.codename1.io.URL(url);
    }

    public com.codename1.io.URL getPeer() {
        return peer;
    }

    /** A stream over the content at the URL (URL.openStream). */
    public InputStream f() throws IOException {
        return peer.openStream();
    }

    /** The whole content at the URL. */
    public byte[] readAll() throws IOException {
        InputStream in = f();
        try {
            return com.codename1.io.Util.readInputStream(in);
        } finally {
            in.close();
        }
    }
}
