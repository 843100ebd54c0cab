package app.lantefen;

import android.text.Editable;

/**
 * The editable factory EmojiEditTextHelper gives its EditText: one shared instance that makes the framework's
 * editables, in which EmojiCompat's spans are kept like any other.
 */
final class EmojiEditableFactory extends Editable.Factory {
    private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

    private EmojiEditableFactory() {
    }

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }
}
