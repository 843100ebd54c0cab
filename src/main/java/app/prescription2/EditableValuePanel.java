/*
 * Wraps a plain text field whose trimmed text becomes the control's value, with blank text treated
 * as null. Focus gain and each change reported through access$400 call applyValue with notify
 * false, so typing never rewrites the field. setValue and setItem pass true, so the field shows
 * the new value. Listeners are called whenever the stored value actually changes, and editing is
 * raised then unless the descriptor is non-null.
 */
package app.prescription2;

import api.DataField;
import api.Session2;
import app.model.Form.FormField;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;

public class EditableValuePanel extends ui.Panel implements FormControl {
    private boolean editing = false;
    ui.TextField textField = null;
    private boolean flag = false;
    private Object value = null;
    private FormConfig session = null;
    private Session2 parent = null;
    private FormField descriptor = null;
    private SelectionView factory = null;
    private DataField fieldModel = null;
    private ArrayList<ResultListener> listeners = new ArrayList<ResultListener>();

    public EditableValuePanel(Session2 parent, SelectionView factory, DataField fieldModel, FormField descriptor) {
        this.parent = parent;
        this.factory = factory;
        this.descriptor = descriptor;
        this.session = factory.getItemList();
        this.fieldModel = fieldModel;
        this.buildUi();
        this.setValue(fieldModel.getString());
        // setValue above may raise editing, so the flag is reset after it.
        this.setEditing(false);
        textField.f8(descriptor.isEnabled());
        if (textField.C()) {
            this.l1().C0(ColorPalette.colorOrchid);
            this.l1().I0(255);
        }
    }

    private void buildUi() {
        this.R5(this.descriptor.getName());
        this.textField = new ui.TextField();
        this.textField.n8(false);
        this.textField.l8(this.descriptor.getLength());
        this.textField.R5(this.descriptor.getName());
        this.textField.f0(new event.FieldListener() {
            public void focusGained(ui.Component component) {
                if (EditableValuePanel.this.textField.C()) {
                    // Trimmed empty text becomes null; false keeps the typed text in the field
                    // untouched.
                    String value = EditableValuePanel.this.textField.B7().trim();
                    if (value.length() <= 0) {
                        EditableValuePanel.this.applyValue((Object)null, false);
                    } else {
                        EditableValuePanel.this.applyValue(value, false);
                    }
                }

            }

            public void focusLost(ui.Component component) {
            }
        });
        this.textField.b7(SizeChangeListener.create(this));
        IwMobileApp.getInstance().getResourceFor("iw02-icone-editar-on.png");
        this.V8(new layouts.BorderLayout());
        this.e7("Center", this.textField);
    }

    // Applies the typed text whenever the text field reports a change.
    static void access$400(EditableValuePanel panel, int type, int index) {
        if (panel.textField.C()) {
            String value = panel.textField.B7().trim();
            // false leaves the text as the user typed it.
            panel.applyValue(value.length() <= 0 ? null : value, false);
        }
    }

    public void clearListeners() {
        this.listeners = new ArrayList<ResultListener>();
    }

    public void setItem(DataField fieldModel) {
        this.fieldModel = fieldModel;
        // Re-applies the new model's own value with notify true, so the field text follows it, and
        // listeners run if it differs from the stored one.
        this.setValue(fieldModel.getValue());
    }

    public DataField getItem() {
        return this.fieldModel;
    }

    public void addListener(ResultListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void onChanged() {
    }

    public void setEditing(boolean surface) {
        this.editing = surface;
    }

    /**
     * notify only decides whether the text field is rewritten; listeners run on any real change
     * regardless of it. fieldModel is written on every call.
     */
    public void applyValue(Object value, boolean notify) {
        this.fieldModel.setValue(value);
        if (value == null) {
            this.onChanged();
            if (this.value != null) {
                this.value = null;
                if (!this.descriptor.isNonNull()) {
                    this.editing = true;
                }

                this.notifyListeners();
            }

            if (notify) {
                this.textField.p8("");
            }
        } else {
            // Example: typing "abc" and then "abc " trims to an equal value, so nothing is stored
            // and no listener runs.
            if (!value.equals(this.value)) {
                if (!this.descriptor.isNonNull()) {
                    this.editing = true;
                }

                this.value = value;
                this.notifyListeners();
            }

            if (notify) {
                this.textField.p8(value.toString());
            }
        }

    }

    public void notifyListeners() {
        for (ResultListener listener : this.listeners) {
            listener.accept(this);
        }

    }

    public void setValue(Object value) {
        this.applyValue(value, true);
    }
}
