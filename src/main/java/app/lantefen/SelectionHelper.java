package app.lantefen;

import android.text.Selection;
import android.text.Spannable;

/**
 * Puts back a selection that EmojiTextWatcher read before processing the text; a negative end is left out.
 */
final class SelectionHelper {
    private SelectionHelper() {
    }

    static void updateSelection(Spannable spannable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }
}
