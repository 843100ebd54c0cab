package t0;

/** Framework layer: the app's preferences (Codename One's io.Preferences, static), kept across runs. */
public final class u_2 {
    private u_2() {
    }

    /** Stores {@code value} under {@code key} (Preferences.set). */
    public static void i(String key, boolean value) {
        com.codename1.io.Preferences.set(key, value);
    }

    /** The value stored under {@code key}, or {@code defaultValue} when none was set (Preferences.get). */
    public static boolean e(String key, boolean defaultValue) {
        return com.codename1.io.Preferences.get(key, defaultValue);
    }
}
