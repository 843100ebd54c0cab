/*
 * On each change callback from the bound TextField, copies the field's text into the DataField,
 * writing null instead of an empty string, then hands the same text to the SettingsPanel and fires
 * its change notification.
 */
package app.model;

import api.DataField;
import events.ChangeListener;
import ui.TextField;

final class AreaBindingListener implements ChangeListener {
    private final TextField target;
    private final DataField attribute;
    private final SettingsPanel container;

    private AreaBindingListener(TextField target, DataField attribute, SettingsPanel container) {
        this.target = target;
        this.attribute = attribute;
        this.container = container;
    }

    public static ChangeListener create(TextField target, DataField attribute, SettingsPanel container) {
        return new AreaBindingListener(target, attribute, container);
    }

    public void a(int first, int second) {

    		String text = target.B7();
    		// An empty field is written to the attribute as null, while the panel below still
    		// receives the empty string.
    		if(text.length() == 0)
    			attribute.w(null);
    		else
    			attribute.w(target.B7());
    		container.setText(target.B7());
    		container.fireChanged();
    }
}
