/*
 * Wraps a code-lookup field: a text box plus a search button that opens MaterialSelectionDialog
 * with the typed argument and takes the chosen row's ID as this control's value. The chosen row's
 * columns are kept in attributes. A code name is pushed into the sibling control that the
 * descriptor's prefix finds through the SelectionView. Every setValue writes through to the
 * DataField model. Listeners are called only from search, and only while editing is set.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.Session2;
import app.model.DialogOptions;
import app.model.Form.FormField;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import java.util.ArrayList;
import java.util.HashMap;

public class CodeSearchPanel extends ui.Panel implements FormControl {
    /**
     * Gates notifyListeners in search. setValue only ever raises it, unless the descriptor is
     * non-null, and only setEditing lowers it.
     */
    private boolean editing = false;
    private ui.TextField searchField = null;
    private ui.TextField displayField = null;
    private ui.Button buttonPanel = null;
    private boolean flag = false;
    /**
     * The last value accepted by setValue, compared with equals to detect a change. fieldModel, in
     * contrast, is written on every call.
     */
    private Object value = null;
    private FormConfig session = null;
    private Session2 parent = null;
    private FormField descriptor = null;
    private SelectionView factory = null;
    private DataField fieldModel = null;
    /**
     * Columns of the last selected row, keyed by field name; null means no row is held.
     */
    private HashMap attributes = null;
    private Integer selectedId;
    private ArrayList<ResultListener> listeners = new ArrayList();

    public CodeSearchPanel(Session2 parent, SelectionView factory, DataField fieldModel, FormField descriptor) {
        this.parent = parent;
        this.factory = factory;
        this.descriptor = descriptor;
        this.session = factory.getItemList();
        this.fieldModel = fieldModel;
        this.buildUi();
        this.setValue(fieldModel.getString());
        // The setValue just before can raise editing, so the flag is reset afterwards and a new
        // panel starts out not editing.
        this.setEditing(false);
    }

    private void search(events.ActionEvent event) {
        try {
            String argument = this.displayField.B7();
            // A null or shorter-than-3 argument stops here with a message, before the dialog opens
            // and without refresh or close.
            if (argument == null || argument.length() < 3) {
                MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Para pesquisa de materiais é necessário que o argumento de pesquisa tenha menos 3 caracteres");
                return;
            }

            MaterialSelectionDialog dialog = new MaterialSelectionDialog(this.parent, "Selecionar Código", this.session, this.descriptor.getIdNumber(), argument, this.descriptor.getPaddingChar());
            dialog.Ib();
            this.setAttributes(dialog.getSelectedRow());
            if (this.hasAttributes()) {
                Long id = (Long)this.getAttribute("ID");
                String codeName;
                // The code name column depends on getPaddingChar(): 114 reads CODENAME, and any
                // other value reads SCCODENAME.
                if (this.descriptor.getPaddingChar() == 114) {
                    codeName = (String)this.getAttribute("CODENAME");
                } else {
                    codeName = (String)this.getAttribute("SCCODENAME");
                }

                String prefix = this.descriptor.getPrefix();
                FormControl field = this.factory.lookup(prefix.toUpperCase());
                if (field != null) {
                    // For the two panels here, clearing first drops the sibling's listeners, so
                    // the write below reaches none of them, and they stay dropped.
                    field.clearListeners();
                    field.setValue(codeName);
                }

                this.setValue(id);
                // Example: the value was the String "42" from the constructor and the dialog
                // returns Long 42. equals fails, so setValue raises editing (for a nullable
                // descriptor) and listeners run.
                if (this.editing) {
                    this.notifyListeners();
                }
            } else {
                this.setValue((Object)null);
                if (this.editing) {
                    this.notifyListeners();
                }
            }

            this.factory.refresh();
            this.factory.close();
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    private void buildUi() {
        this.R5(this.descriptor.getName());
        this.selectedId = this.descriptor.getIdNumber();
        this.displayField = new ui.TextField();
        this.displayField.R5(this.descriptor.getName());
        this.displayField.l1().I0(255);
        this.displayField.l1().C0(ColorPalette.colorOrchid);
        this.displayField.f0(new event.FieldListener() {
            public void focusGained(ui.Component component) {
                component.l1().C0(ColorPalette.colorOrchid);
                // Focus passes the field's B7() result through setValue, which replaces the stored
                // value and clears attributes when it is null.
                CodeSearchPanel.this.setValue(((ui.TextField) component).B7());
                if (CodeSearchPanel.this.isEditing()) {
                    CodeSearchPanel.this.buttonPanel.f5();
                }

            }

            public void focusLost(ui.Component component) {
                component.l1().C0(ColorPalette.colorLightSalmon);
            }
        });
        ui.IconFactory icon = ui.IconFactory.m0('\ue8b6', styles.StyleFactory.j().g("Button"));
        this.buttonPanel = new StyledButton();
        this.buttonPanel.i(icon);
        this.buttonPanel.f0(new event.FieldListener() {
            public void focusGained(ui.Component component) {
                CodeSearchPanel.this.buttonPanel.i8();
            }

            // Leaving the button runs search; the action listener below is empty, so this is the
            // path into search.
            public void focusLost(ui.Component component) {
                CodeSearchPanel.this.buttonPanel.h8();
                CodeSearchPanel.this.search((events.ActionEvent)null);
            }
        });
        this.buttonPanel.t(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent event) {
            }
        });
        this.displayField.U5(this.buttonPanel);
        this.displayField.S5(this.buttonPanel);
        this.V8(new layouts.BorderLayout());
        this.e7("Center", this.displayField);
        this.e7("East", this.buttonPanel);
    }

    public void clearListeners() {
        // Replaces the list rather than emptying it, so a loop in notifyListeners keeps iterating
        // the old list.
        this.listeners = new ArrayList();
    }

    public void setItem(DataField fieldModel) {
        this.fieldModel = fieldModel;
    }

    public DataField getItem() {
        return this.fieldModel;
    }

    public void addListener(ResultListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void clearAttributes() {
        this.attributes = null;
    }

    public Object getAttribute(String name) {
        if (this.attributes != null) {
            // Lookup is uppercased but keys are stored as the record gives them, so a key stored
            // as "Id" is never found.
            name = name.toUpperCase();
            if (this.attributes.containsKey(name)) {
                return this.attributes.get(name);
            }
        }

        return null;
    }

    public boolean hasAttributes() {
        return this.attributes != null;
    }

    public boolean isEditing() {
        return this.editing;
    }

    public void setAttributes(Record record) {
        if (record != null) {
            if (this.attributes == null) {
                this.attributes = new HashMap();
            }

            // Merges into any existing map, so a key from an earlier row survives unless this row
            // overwrites it.
            for (DataField field : record.fields) {
                this.attributes.put(field.getName(), field.getValue());
            }
        } else {
            this.attributes = null;
        }

    }

    public void notifyListeners() {
        for (ResultListener listener : this.listeners) {
            listener.accept(this);
        }

    }

    public void setEditing(boolean surface) {
        this.editing = surface;
    }

    public void setValue(Object value) {
        this.fieldModel.setValue(value);
        if (value == null) {
            this.clearAttributes();
            if (this.value != null) {
                this.value = null;
                if (!this.descriptor.isNonNull()) {
                    this.editing = true;
                }
            }

            this.displayField.clear();
        } else {
            if (!value.equals(this.value)) {
                if (!this.descriptor.isNonNull()) {
                    this.editing = true;
                }

                this.value = value;
            }

            this.displayField.p8(value.toString());
        }

    }

    /** The item forms' name for addListener. */
    public void addChangeListener(ResultListener listener) { addListener(listener); }
}
