/*
 * Keeps a DataField in step with a TextArea: on each change callback it writes the area's text to
 * the attribute, null when empty, then sets the same text on the SettingsPanel and fires its
 * change notification.
 */
package app.model;

import api.DataField;
import events.ChangeListener;
import ui.TextArea;

final class TextBindingListener implements ChangeListener {
    private final TextArea textField;
    private final DataField attribute;
    private final SettingsPanel container;

    private TextBindingListener(TextArea textField, DataField attribute, SettingsPanel container) {
        this.textField = textField;
        this.attribute = attribute;
        this.container = container;
    }

    public static ChangeListener create(TextArea textField, DataField attribute, SettingsPanel container) {
        return new TextBindingListener(textField, attribute, container);
    }

    public void a(int first, int second) {
        String text = textField.B7();
        // An empty area stores null in the attribute, while the panel still receives the empty
        // string.
        if(text.length() == 0)
            attribute.w(null);
        else
            attribute.w(textField.B7());
        container.setText(textField.B7());
        container.fireChanged();
    }
}
