package json;

import java.util.Map;

/** Framework layer: JSON text for a map of values (Codename One's io.JSONParser.mapToJson). */
public class JsonWriter {
    private final Map<String, ?> map;

    @SuppressWarnings("unchecked")
    public JsonWriter(Map<?, ?> map) {
        this.map = (Map<String, ?>) map;
    }

    /** The map as JSON text. */
    @Override
    public String toString() {
        return com.codename1.io.JSONParser.mapToJson(map);
    }
}
