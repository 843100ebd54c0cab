/*
 * Passes every KeyListener call unchanged to the listener given at construction and returns that
 * listener's result. The EditText therefore behaves exactly as it did with its own listener, and
 * no key is handled here.
 */
package app.lantefen;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * The key listener EmojiEditTextHelper wraps around an EditText's own: every key goes on to the wrapped listener.
 */
final class EmojiKeyListener implements KeyListener {
    /**
     * The EditText's original listener. It is not checked for null, so a null one makes every call
     * below throw NullPointerException.
     */
    private final KeyListener keyListener;

    EmojiKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public int getInputType() {
        // The input type comes from the wrapped listener, so the keyboard the EditText asks for
        // does not change.
        return keyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
        return keyListener.onKeyDown(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
        return keyListener.onKeyUp(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable content, KeyEvent event) {
        return keyListener.onKeyOther(view, content, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        keyListener.clearMetaKeyState(view, content, states);
    }
}
