/*
 * Shows one form field's value as a tappable row and edits it through a PrescriptionDialog. The
 * constructor builds the row, loads the DataField's initial value through setValue and then clears
 * the modified flag. A tap opens the dialog, and a confirmed result goes through setValue.
 * setValue writes the DataField and updates the label, and it calls every registered
 * ResultListener with this control only when the value really changed.
 */
package app.prescription2;

import api.DataField;
import api.Session2;
import app.model.Form.FormField;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.util.ArrayList;
import java.util.Iterator;
import layouts.BorderLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Font;
import ui.Button2;
import ui.IconFactory;
import ui.Panel;

public class EditableField extends Panel implements FormControl {
    private boolean modified = false;
    private Button2 valueLabel = new Button2();
    private Object currentValue = null;
    private FormConfig form = null;
    private Session2 context = null;
    private FormField fieldDef = null;
    private SelectionView panelOwner = null;
    private DataField item = null;
    private ArrayList<ResultListener> listeners = new ArrayList<>();

    /**
     * buildUi must run before setValue, because setValue writes into valueLabel. No listeners
     * exist yet, so loading the initial value notifies nobody, and setModified(false) then undoes
     * the flag that load may have set.
     */
    public EditableField(Session2 session, SelectionView view, DataField dataField, FormField dataCol) {
        this.context = session;
        this.panelOwner = view;
        this.fieldDef = dataCol;
        form = view.getItemList();
        item = dataField;
        this.buildUi();
            this.setValue(dataField.getInitialValue());

        this.setModified(false);
    }

    private void openEditor(ActionEvent event) {
        try {
            String currentText = this.valueLabel.getText();
            PrescriptionDialog dialog = new PrescriptionDialog(this.context, this.fieldDef.getTranslation(), currentText, this.fieldDef.getLength(), this.fieldDef.isEnabled());

            if (IwMobileApp.getInstance().isIosDevice() ) {
                dialog.setFullScreen(true);
            }

            dialog.showWithMargins(10, 10, 10, 10);

            if (dialog.isConfirmed()) {
                String newText = dialog.getText();
                // Confirmed empty text becomes null, so clearing the text clears the value. A
                // cancelled dialog leaves the value untouched, and so does any exception, which is
                // only printed.
                this.setValue(newText.length() > 0 ? newText : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void buildUi() {
        this.setName(this.fieldDef.getName());
        Style labelStyle = this.valueLabel.getAllStyles();
        labelStyle.setAlignment(1);
        labelStyle.setFgColor(Colors.black);
        labelStyle.setFont(Font.createSystem(64, 0, 0));
        StyleFactory sf = StyleFactory.getInstance();
        Style buttonStyle = sf.getComponentStyle("Button");
        IconFactory editIcon = IconFactory.createMaterialIcon('\ue3c9', buttonStyle);
        SelectableRow selectedRow = new SelectableRow();
        Style rowStyle = this.getAllStyles();
        rowStyle.setBgColor(ColorPalette.colorOrchid);
        rowStyle.setBgTransparency(255);
        // Taps anywhere on the row open the editor; the row carries the listener, not the icon
        // button.
        selectedRow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent c) {
                EditableField.this.openEditor(c);
            }
        });
        Button2 button = new Button2(editIcon);
        Panel editPanel = new Panel(new BorderLayout());
        editPanel.add("Center", this.valueLabel);
        editPanel.add("East", button);
        selectedRow.addContent("Center", editPanel);
        this.setLayout(new BorderLayout());
        this.add("Center", selectedRow);
    }

    @Override
    public void clearListeners() {
    // Replaces the list instead of clearing it, so a notifyListeners loop still iterating the old
    // list is not disturbed.
    this.listeners = new ArrayList();
    }

    @Override
    public void setItem(DataField field) {
    this.item = field;
    }

    @Override
    public DataField getItem() {
    return this.item;
    }

    public void addListener(ResultListener listenter) {
    // Duplicates are detected with equals, so a listener added twice is still called only once per
    // change.
    if (!this.listeners.contains(listenter)) {
        this.listeners.add(listenter);
    }
    }

    public void onValueCleared() {
    }

    public void setModified(boolean flag) {
    this.modified = flag;
    }

    @Override
    public void notifyListeners() {
    Iterator iterator = this.listeners.iterator();

    while(iterator.hasNext()) {
        ResultListener l = (ResultListener)iterator.next();
        l.accept(this);
    }

}

    @Override
    public void setValue(Object value) {
    // The DataField is written on every call, even when the value is unchanged; only the
    // notification depends on a change.
    this.item.setValue(value);
    if (value == null) {
        this.onValueCleared();
        // Listeners hear only real transitions: a value followed by null notifies once, and a
        // second null notifies nothing. Fields defined as non-null never set the modified flag
        // here.
        if (this.currentValue != null) {
            this.currentValue = null;
            if (!this.fieldDef.isNonNull()) {
                this.modified = true;
            }

            this.notifyListeners();
        }

        this.valueLabel.setText((String) null);
    } else {
        // Compared with equals, so setting "abc" twice notifies once, while the label still
        // refreshes each time from toString.
        if (!value.equals(this.currentValue)) {
            if (!this.fieldDef.isNonNull()) {
                this.modified = true;
            }

            this.currentValue = value;
            this.notifyListeners();
        }

        this.valueLabel.setText(value.toString());
    }
    }

}
