/*
 * Attaches emoji processing to an EditText. The constructor registers an EmojiTextWatcher on it
 * and installs EmojiEditableFactory. wrapKeyListener and wrapInputConnection then put the view's
 * key listener and input connection inside emoji-aware versions, and setEnabled turns the watcher
 * on or off. Every call goes through one EnabledHelper built in the constructor, and the boolean
 * given there becomes the watcher's defaultEnabled flag.
 */
package app.lantefen;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

public final class EmojiEditTextHelper {
    private final HelperBase helper;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int minEmojiCount = 0;

    /**
     * Rejects a null editText before any listener is attached; both branches build an
     * EnabledHelper and differ only in the flag passed on.
     */
    public EmojiEditTextHelper(EditText editText, boolean buildType){
        Preconditions.checkNotNull(editText, "editText cannot be null");
        if(buildType){
            this.helper = new EnabledHelper(editText, true);
        }else {
            this.helper = new EnabledHelper(editText, false);
        }
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return this.helper.wrapKeyListener(keyListener);
    }

    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        // A null connection comes back as null without reaching the helper, so EnabledHelper never
        // receives null here.
        return inputConnection == null?null:this.helper.wrapInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean buildType){
        helper.setEnabled(buildType);
    }

    static class HelperBase{

        KeyListener wrapKeyListener(KeyListener keyListener) {
            throw null;
        }

        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            throw null;
        }

        void setEnabled(boolean enabled) {
            throw null;
        }
    }

    private static class EnabledHelper extends HelperBase {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        EnabledHelper(EditText editText, boolean buildType){
            this.editText = editText;
            this.watcher = new EmojiTextWatcher(editText,buildType);
            // From here on, each text change on the view reaches EmojiTextWatcher.onTextChanged.
            editText.addTextChangedListener(watcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(KeyListener listener) {
            // An EmojiKeyListener is returned as is, so repeated calls never wrap it twice; a
            // NumberKeyListener also passes through unwrapped, and null stays null.
            if (listener instanceof EmojiKeyListener) {
                return listener;
            } else if (listener == null) {
                return null;
            } else {
                return listener instanceof NumberKeyListener ? listener : new EmojiKeyListener(listener);
            }
        }

        @Override
        InputConnection wrapInputConnection(InputConnection connection, EditorInfo editorInfo){
            if(connection instanceof EmojiInputConnection){
                return connection;
            }else {
                return new EmojiInputConnection(editText, connection, editorInfo);
            }
        }

        @Override
        void setEnabled(boolean enabled){
            watcher.setEnabled(enabled);
        }
    }

}
