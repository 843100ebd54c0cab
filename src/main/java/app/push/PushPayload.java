/*
 * Stores push notification fields as application properties under a fixed key prefix. Every setter
 * and clear writes through put.
 */
package app.push;

import ui.Application;

public class PushPayload {
    private static String PREFIX = "com.codename1.push.prop.";

    private static void clearKeys(final String... strings) {
        for (final String key : strings) {
            put(key, null);
        }
    }

    /**
     * "type" is not in this list, so clear() leaves any value written by setType in place.
     */
    private static String[] keys() {
        return new String[]{"title", "body", "imageUrl", "category", "metaData", "actionId", "textResponse"};
    }

    public static void clear() {
        clearKeys(keys());
    }

    public static void setActionId(final String s) {
        put("actionId", s);
    }

    public static void setBody(final String s) {
        put("body", s);
    }

    public static void setCategory(final String s) {
        put("category", s);
    }

    public static void setMetaData(final String s) {
        put("metaData", s);
    }

    /**
     * A null value is what clear writes for each listed key.
     */
    private static void put(final String key, final String value) {
        Application.getInstance().setProperty(PREFIX + key, value);
    }

    public static void setTextResponse(final String s) {
        put("textResponse", s);
    }

    public static void setTitle(final String s) {
        put("title", s);
    }

    public static void setType(final int i) {
        // Stored as decimal text, so 3 becomes "3".
        put("type", "" + i);
    }
}
