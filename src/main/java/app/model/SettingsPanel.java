/*
 * Panel that holds the text of one form field, optionally backed by a TextArea and tied to a
 * DataField model. It notifies its registered FormListeners when fireChanged is called. Until a
 * TextArea is attached the panel keeps the text itself; once one is attached, getText reads the
 * TextArea instead.
 */
package app.model;

import api.DataField;
import layouts.LayoutManager;
import ui.TextArea;
import ui.Panel;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingsPanel extends Panel implements FormContainer {
    private String text = null;
    private TextArea component = null;
    private DataField model = null;
    private ArrayList<FormListener> listeners = new ArrayList<>();

    public SettingsPanel(LayoutManager layManager) {
        super(layManager);
    }

    public void setModel(DataField model) {
        this.model = model;
    }

    @Override // app.model.FormContainer
    public DataField getAttribute() {
        return this.model;
    }

    /** What the field shows: a field bound to no attribute keeps no copy of what is typed in it. */
    public String getText() {
        return this.component != null ? this.component.getText() : this.text;
    }

    public void fireChanged() {
        Iterator<FormListener> it = this.listeners.iterator();
        // Listeners are notified in registration order with this panel as the argument; a listener
        // added twice is notified twice.
        while (it.hasNext()) {
            it.next().formChanged(this);
        }
    }

    public void setComponent(TextArea fld) {
        // Stored text is not copied into the new TextArea, so getText loses earlier text until
        // setText is called again.
        this.component = fld;
    }

    public void setText(String text) {
        this.text = text;
        if (getTextField() != null) {
            getTextField().setText(text);
        }
    }

    @Override // app.model.FormContainer
    public TextArea getTextField() {
        return this.component;
    }

    @Override // app.model.FormContainer
    public void addListener(FormListener listener) {
        this.listeners.add(listener);
    }
}
