/*
 * Exposes a class-wide AppState reference through a static getter, beside a static string-keyed
 * map.
 */
package app.media;

import java.util.HashMap;
import java.util.Map;

public class AppContext {
    private static AppState instance;

    public static AppState getInstance() {
        return instance;
    }
    private static Map<String, Object> cache = new HashMap<String, Object>();
}
