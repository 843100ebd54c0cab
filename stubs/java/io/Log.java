package io;

/** Framework layer: the app log (Codename One's io.Log, static). */
public final class Log {
    private Log() {
    }

    /** Logs an error with its stack trace. */
    public static void error(Throwable t) {
        com.codename1.io.Log.e(t);
    }

    /** Sets the least level that is logged (Codename One's DEBUG 1, INFO 2, WARNING 3, ERROR 4). */
    public static void setLevel(int level) {
        com.codename1.io.Log.setLevel(level);
    }
}
