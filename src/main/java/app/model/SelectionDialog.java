/*
 * Shows a list picker with one row per option and records which key the user chose, or whether
 * they closed or cleared it instead. The constructor stores its arguments and then calls
 * buildContents, which may reload the options from CacheManager, orders them, and builds the rows
 * and buttons. Each row's listener, the close button (CloseAction) and the optional clear button
 * set the package-level result fields, then call onExit to dispose the dialog. Callers read the
 * outcome afterwards through getSelected, getSelectedText, isClosed and isCleared.
 */
package app.model;

import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import app.admission.BaseScreen;
import styles.Border;
import ui.Action;
import ui.Button;
import ui.Button2;
import ui.Dialogs;
import ui.Panel;
import widgets.SelectableRow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SelectionDialog extends BaseScreen {
    private ComponentFactory2 buttons = new ComponentFactory2();
    private Session2 source = null;
    private String mapKey = null;
    private Map options = null;
    private List excluded = null;
    /**
     * These fields are package-private so that CloseAction and handleAction can reset them.
     * selected holds the row's key and selectedValue holds its shown text.
     */
    Object selected = null;
    Object selectedValue = null;
    boolean cleared = false;
    boolean closed = false;
    private String keyType = null;
    private boolean showClear = false;

    /**
     * Same as the full constructor, with no excluded keys.
     */
    public SelectionDialog(Session2 cache, String label2, Map<?, ?> values, String key, Object selected, boolean showClear, String keyType, boolean labelAsTitle) {
        this(cache, label2, values, null, key, selected, showClear, keyType, labelAsTitle);
    }

    private Button createCloseButton() {
        Button btn = this.buttons.createLabel(translate("TT_Close"));
        btn.addActionListener(CloseAction.create(this));
        return btn;
    }

    private Button createClearButton() {
        Button btn = this.buttons.createLabel("Limpar");
        btn.addActionListener(ItemActionListener.create(this));
        return btn;
    }

    /**
     * Common exit for a row pick, close and clear; each caller sets the result fields before
     * calling it.
     */
    final void onExit() {
        System.out.println("exit dispose");
        dispose();
    }

    private void buildContents() {
        BorderLayout mm = new BorderLayout();
        setLayout(mm);
        TreeMap keys = new TreeMap();
        LinkedHashMap values = new LinkedHashMap();
        // A non-null mapKey replaces the passed map with cached constants, so the passed map may
        // be null only when a key is given.
        String str = this.mapKey;
        if (str != null) {
            this.options = CacheManager.getConstants(this.source, str, true);
        }
        // Without a key type the source order is kept; "ID" sorts the entries by key, any other type by value
        for (Object key : this.options.keySet()) {
            Object value = this.options.get(key);
            if (this.keyType == null) {
                // The map is inverted to value→key here, so options sharing a display value
                // collapse into one row. That row keeps the first position but the last key.
                values.put(value, key);
            } else if ("ID".equalsIgnoreCase(this.keyType)) {
                keys.put(key, value);
            } else {
                keys.put(value, key);
            }
        }
        BoxLayout mainMgr = new BoxLayout(2);
        Panel main = new Panel(mainMgr);
        main.setScrollable(true);
        Map sourceMap = this.keyType == null ? values : keys;
        for (Object key2 : sourceMap.keySet()) {
            Object key_obj = sourceMap.get(key2);
            Object value = key_obj;
            Object key_value = key2;
            // After this swap key_obj is always the option's key and key_value its display value,
            // whichever map fed the loop. For example, options {1:"Zeta", 2:"Alpha"} with keyType
            // "ID" give rows Zeta then Alpha; with any other keyType they give Alpha then Zeta.
            if ("ID".equalsIgnoreCase(this.keyType)) {
                key_value = key_obj;
                key_obj = key2;
            }
            List list = this.excluded;
            // Exclusion is tested against the key, not the shown text.
            if (list == null || !list.contains(key_obj)) {
                Button2 label = new Button2(key_value.toString());
                label.getStyle().setBgColor(Colors.blue);
                label.getStyle().setFgColor(Colors.white);
                label.getStyle().setBgTransparency(255);
                // The preselected option is drawn in inverted colours. Keys are matched by
                // toString, so an Integer 5 matches a String "5".
                if (this.selected != null && this.selected.toString().equals(key_obj.toString())) {
                    label.getStyle().setBgColor(Colors.white);
                    label.getStyle().setFgColor(Colors.blue);
                }
                SelectableRow row = new SelectableRow();
                row.putComponent("Center", label);
                row.setText(key_value.toString());
                row.setAction(new Action(key_obj.toString()));
                row.getStyle().setBorder(Border.create(2, Colors.lightGray));
                row.addActionListener(new ActionListener() {
                    @Override // events.ActionListener
                    public void actionPerformed(ActionEvent event) {
                        Action targetItem = event.getAction();
                        // selected takes the value of the row's Action, which was built from the
                        // key's string form; closed and cleared stay false.
                        SelectionDialog.this.selected = targetItem.getValue();
                        // selectedValue takes the row text, which is the display value.
                        SelectionDialog.this.selectedValue = ((SelectableRow) event.getSource()).getText();
                        SelectionDialog.this.onExit();
                    }
                });
                row.getStyle().setPadding(5, 5, 5, 5);
                main.add(row);
            }
        }
        addComponent("Center", main);
        boolean z = false;
        boolean z2 = true;
        int rows = 1;
        if (this.showClear) {
            z = true;
        }
        // The grid has two cells when the clear button is shown, otherwise one for the close
        // button alone.
        GridLayout goptions = new GridLayout(z ? 2 : rows);
        Panel gbutton = new Panel(goptions);
        if (this.showClear) {
            gbutton.add(createClearButton());
        }
        gbutton.add(createCloseButton());
        addComponent("South", gbutton);
        // z2 is never changed, so this always passes true.
        Dialogs.setActive(z2);
    }

    /**
     * Returns null until a row is picked, and again after close or clear.
     */
    public String getSelectedText() {
        Object obj = this.selectedValue;
        if (obj == null) {
            return null;
        }
        String s = obj.toString();
        return s;
    }

    public Object getSelected() {
        return this.selected;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isCleared() {
        return this.cleared;
    }

    /**
     * Returns the selected key, not the display text; getSelectedText gives the text.
     */
    public Object getSelectedValue() { return getSelected(); }

    public boolean isCancelled() { return isClosed(); }

    /** The "Limpar" button: the dialog closes with no value, marked as cleared. */
    static void handleAction(SelectionDialog dialog, ActionEvent event) {
        dialog.selected = null;
        dialog.selectedValue = null;
        // closed stays false, which is how callers tell clear apart from close.
        dialog.cleared = true;
        dialog.onExit();
    }

    public SelectionDialog(Session2 t2_cache, String label2, Map<?, ?> values, List<Object> excludedKeys, String key, Object selected, boolean showClear, String keyType, boolean labelAsTitle) {
        if (labelAsTitle) {
            // With labelAsTitle the label alone is the title; otherwise it is appended to
            // "Selecione", so label "Cidade" gives "Selecione Cidade".
            setTitle(label2 == null ? "Selecione" : label2);
        } else {
            setTitle("Selecione" + (label2 == null ? "" : " " + label2));
        }
        this.source = t2_cache;
        this.options = values;
        this.excluded = excludedKeys;
        this.mapKey = key;
        this.selected = selected;
        this.showClear = showClear;
        this.keyType = keyType;
        // Must run last, because buildContents reads every field set above, including selected for
        // highlighting.
        buildContents();
    }
}
