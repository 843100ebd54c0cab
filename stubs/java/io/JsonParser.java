package io;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/** Framework layer: a JSON reader (Codename One's io.JSONParser as its peer); objects become maps, arrays lists. */
public class JsonParser {
    private final com.codename1.io.JSONParser peer = new com.codename1.io.JSONParser();

    public com.codename1.io.JSONParser getPeer() {
        return peer;
    }

    /** The JSON object read from {@code in}; a top-level array comes back under the key "root". */
    public Map<String, Object> parse(Reader in) throws IOException {
        return peer.parseJSON(in);
    }
}
