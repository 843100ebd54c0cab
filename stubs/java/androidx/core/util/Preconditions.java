package androidx.core.util;

/**
 * Stand-in: AndroidX's Preconditions (androidx.core:core, served only as an AAR): the null check
 * app.lantefen.EmojiEditTextHelper makes.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
