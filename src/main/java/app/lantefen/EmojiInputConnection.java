package app.lantefen;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The input connection EmojiEditTextHelper wraps around an EditText's own: the keyboard's edits go on to it.
 */
final class EmojiInputConnection extends InputConnectionWrapper {
    EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo outAttrs) {
        super(inputConnection, false);
    }
}
