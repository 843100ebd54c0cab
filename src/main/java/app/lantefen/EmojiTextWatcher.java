/*
 * Runs EmojiCompat over an EditText's text as it changes. When EmojiCompat has loaded,
 * onTextChanged processes just the inserted range. In states 0 and 3 it instead registers a
 * WeakEditTextCallback, which later reprocesses the whole text through processEditable. Both paths
 * are gated by the enabled flag that setEnabled flips, and turning it on reprocesses the whole
 * text at once.
 */
package app.lantefen;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private  final boolean defaultEnabled;
    /**
     * Starts true whatever defaultEnabled is; only setEnabled changes it.
     */
    private boolean enabled;
    private int maxSpanCount = Integer.MAX_VALUE;
    private int minSpanCount = 0;
    private EmojiCompat.InitCallback callback;

    EmojiTextWatcher(EditText editText, boolean defaultEnabled) {
        this.editText = editText;
        this.defaultEnabled = defaultEnabled;
        this.enabled = true;
    }

    private EmojiCompat.InitCallback getCallback() {
        if(this.callback == null){
            // Built once and reused, so setEnabled unregisters the same instance that
            // onTextChanged registered.
            this.callback = new EmojiTextWatcher.WeakEditTextCallback(this.editText);
        }
        return this.callback;
    }

    static void processEditable(EditText editText, int emojiCompatState) {
        if(emojiCompatState == 1) {
            // The null check covers a cleared weak reference from WeakEditTextCallback, and a view
            // not attached to a window is left untouched.
            if(editText != null && editText.isAttachedToWindow()) {
                Editable content = editText.getEditableText();
                // Selection bounds are read before the whole Editable is processed and handed to
                // SelectionHelper.updateSelection afterwards.
                int start = Selection.getSelectionStart(content);
                int end = Selection.getSelectionEnd(content);
                EmojiCompat.get().process(content);
                SelectionHelper.updateSelection(content, start, end);
            }
        }
    }

    private boolean shouldSkipProcessing() {
        // Skips when disabled, or when defaultEnabled is false and EmojiCompat is not configured;
        // with defaultEnabled true only the enabled flag counts.
        return !this.enabled || !this.defaultEnabled && !EmojiCompat.isConfigured();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int after) {
        // Only edits that don't shrink the text (before <= after) on Spannable text are handled,
        // so deletions and the layout editor's edit mode are ignored.
        if(!this.editText.isInEditMode() && !this.shouldSkipProcessing() && before <= after && charSequence instanceof Spannable) {
            int emojiCompatState = EmojiCompat.get().getLoadState();
            switch(emojiCompatState) {
                // States 0 and 3 defer to the init callback, which passes state 1 to
                // processEditable; state 1 processes now, and any other state does nothing.
                case 0:
                case 3:
                    EmojiCompat.get().registerInitCallback(this.getCallback());
                    break;
                case 1:
                    Spannable spannable = (Spannable)charSequence;
                    // Only the inserted range is processed: typing two characters at offset 5
                    // gives after = 2 and processes 5 to 7.
                    EmojiCompat.get().process(spannable, start, start + after, this.maxSpanCount, this.minSpanCount);
                    break;
                default:
                    return;
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setEnabled(boolean buildType) {
        if(this.enabled != buildType) {
            // A pending init callback is dropped on every real switch, either way.
            if(this.callback != null) {
                EmojiCompat.get().unregisterInitCallback(this.callback);
            }

            this.enabled = buildType;
            if(this.enabled) {
                processEditable(this.editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    private static class WeakEditTextCallback extends EmojiCompat.InitCallback {
        private final Reference<EditText> editTextRef;

        WeakEditTextCallback(EditText editText) {
            // Holding the view weakly keeps the EmojiCompat registration from keeping it
            // reachable; a null from get is handled by processEditable.
            this.editTextRef = new WeakReference(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            EmojiTextWatcher.processEditable((EditText)this.editTextRef.get(), 1);
        }
    }

}
