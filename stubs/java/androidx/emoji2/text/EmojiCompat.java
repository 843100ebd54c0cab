package androidx.emoji2.text;

/**
 * Stand-in: AndroidX's EmojiCompat (androidx.emoji2:emoji2, served only as an AAR, which Maven puts on no class
 * path), with the members app.lantefen calls. No emoji font is to be had on this host, so it is never configured and
 * its load state stays LOAD_STATE_DEFAULT (3): text is processed as it is, and the init callbacks registered wait
 * for a load that does not come.
 */
public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;
    public static final int LOAD_STATE_FAILED = 2;
    public static final int LOAD_STATE_DEFAULT = 3;

    private static final EmojiCompat INSTANCE = new EmojiCompat();

    private final java.util.List<InitCallback> callbacks = new java.util.ArrayList<InitCallback>();

    private EmojiCompat() {
    }

    public static EmojiCompat get() {
        return INSTANCE;
    }

    public static boolean isConfigured() {
        return false;
    }

    public int getLoadState() {
        return LOAD_STATE_DEFAULT;
    }

    public CharSequence process(CharSequence text) {
        return text;
    }

    public CharSequence process(CharSequence text, int start, int end, int maxEmojiCount, int replaceStrategy) {
        return text;
    }

    public void registerInitCallback(InitCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void unregisterInitCallback(InitCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Told when the emoji font has loaded. */
    public abstract static class InitCallback {
        public void onInitialized() {
        }
    }
}
