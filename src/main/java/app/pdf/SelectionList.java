/*
 * Single-choice list over a LinkedHashMap from Long keys to String labels, shown as a TextField
 * (listWidget) stacked over a Button2 (pickerLabel). rebuildOptions builds a fresh Dialogs popup
 * holding one TextArea per label. Pressing an option (access$600) copies its text into
 * pickerLabel, then finds the key by looking that label up in the map. Labels rather than keys
 * identify options, so when two keys share a label, selection always resolves to the first of them
 * in map order. Each path that changes or clears the selection ends in notifyListeners, which
 * calls every registered ListChangeListener.
 */
package app.pdf;

import com.iw.mobile.ColorPalette;
import ui.TextField;
import ui.Button2;
import ui.Panel;
import ui.Dialogs;
import ui.Stroke;
import ui.Font;
import ui.TextArea;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import layouts.BoxLayout;
import lists.ItemList;
import styles.RoundRectBorder;
import styles.Style;

public class SelectionList extends Panel {
    // Atributos, componentes e relacionados a popup de seleção
    TextField listWidget;
    /**
     * selectedValue and selectedKey are set together by every selection path and nulled by clear.
     * selectedKey comes from findKey, so with duplicate labels it is the first key carrying that
     * label.
     */
    String selectedValue = null;
    Long selectedKey = null;
    /**
     * Recomputed by refreshEmptyMessage from enabled and entries; it is empty whenever the list is
     * disabled.
     */
    private String emptyMessage;
    /**
     * Kept by reference. Its insertion order sets the order of items and decides which key findKey
     * returns first.
     */
    private LinkedHashMap<Long, String> entries;
    boolean enabled;
    /**
     * When true, a map with exactly one entry has that entry chosen automatically, both in
     * setAutoSelectSingle and in later setEntries calls.
     */
    private boolean notifyOnSelect = false;
    Button2 pickerLabel;
    /**
     * Holds the labels in the iteration order of entries. createPickerButton fills it at
     * construction and setEntries refills it; selectByKey walks it by index.
     */
    final ItemList<String> items = new ItemList<String>();
    /**
     * Keyed by each listener's hashCode boxed as a Long, so adding the same listener twice keeps
     * one copy, and two listeners with equal hash codes replace each other. Hashtable iteration
     * order is unspecified, so notification order is too.
     */
    private Hashtable listeners = new Hashtable();

    public SelectionList(LinkedHashMap<Long, String> entries, boolean enabled, boolean compact) {
        this.entries = entries;
        this.enabled = enabled;
        this.V8(new BoxLayout(1));
        // Both factories read enabled and entries, so those are assigned first; entries must be
        // non-null, since createPickerButton calls entries.keySet().
        listWidget = createListView();
        pickerLabel = createPickerButton();

        this.d7(listWidget);
        this.d7(pickerLabel);

        // The same switch recurs across the class: after a selection listWidget gets J5(true,
        // true) and pickerLabel gets I5(false), while clear does the reverse. Here listWidget gets
        // it when pickerLabel.g7() is non-empty or the list is disabled, otherwise pickerLabel
        // does.
        if (pickerLabel.g7().length() > 0) {
            listWidget.J5(true, true);
        } else if (enabled) {
            pickerLabel.J5(true, true);
        } else {
            listWidget.J5(true, true);
        }
        this.a9(false);

        Style relevantMenuStyle2 = this.l1();

        // compact picks a RoundRectBorder with a 2.0F stroke and I0(30); otherwise a
        // styles.Border.p() border with I0(0).
        if (compact) {
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
            relevantMenuStyle2.K0(RoundRectBorder.J0()
                    .W0(0)
                    .X0(10)
                    .V0(border)
            );
        } else {
            relevantMenuStyle2.K0(styles.Border.p()
            );
        }
        relevantMenuStyle2.G1((byte) 2);
        relevantMenuStyle2.w1(0, 0, 1, 1);
        relevantMenuStyle2.S0(Font.B(64, 1, 0));
        relevantMenuStyle2.C0(ColorPalette.colorSteelBlue);
        relevantMenuStyle2.Q0(ColorPalette.colorTeal);
        if (compact)
            relevantMenuStyle2.I0(30);
        else
            relevantMenuStyle2.I0(0);
        

        this.j0(ValueChangeHandler.create(this));
    }

    /**
     * Builds a new popup on every call. It returns early when the list is disabled or items holds
     * no labels; otherwise it adds one styled TextArea per label, each wired to
     * ButtonPressListener with this list, the option, pickerLabel and the dialog.
     */
    final void rebuildOptions(Button2 pickerLabel) {
        if (!enabled)
            return;

        Object[] objs = items.l().toArray();
        if (objs == null || objs.length == 0)
            return;
        Dialogs dialog = new Dialogs();
        dialog.V8(BoxLayout.u());
        dialog.Y9().b9(true);
        for (int i = 0, c = objs.length; i < c; i++) {
            boolean is_selected = false;

            // With no g7() value nothing is marked. Otherwise options are marked by string
            // equality, so duplicate labels are all marked. Example: labels A, B, A with "A" in
            // pickerLabel marks the first and third options.
            if (pickerLabel.g7() != null) {
                is_selected = objs[i].toString().equals(pickerLabel.g7());
            }

            TextArea opt = createOptionButton(objs[i].toString(), is_selected);
            dialog.d7(opt);

            opt.j0(ButtonPressListener.create(this, opt, pickerLabel, dialog));
        }
        if (pickerLabel.L3())
            dialog.Rc(pickerLabel);
        else
            dialog.Rc(this.listWidget);
    }

    /**
     * Besides building the button, it fills items from entries in map order and casts each label
     * to String, so items is ready before rebuildOptions is first used.
     */
    private Button2 createPickerButton() {
        Set s = entries.keySet();
        for (Object key : s) {
            items.c((String) entries.get((Long) key));
        }
        Object[] objs = items.l().toArray();
        final Button2 pickerLabel = new Button2();

        pickerLabel.x7(true);
        pickerLabel.j0(FieldUpdateHandler.create(this, pickerLabel));

        Style relevantMenuStyle2 = pickerLabel.l1();
        relevantMenuStyle2.K0(styles.Border.p());
        relevantMenuStyle2.C0(ColorPalette.colorSteelBlue);
        relevantMenuStyle2.Q0(ColorPalette.colorTeal);
        relevantMenuStyle2.G1((byte) 2);
        relevantMenuStyle2.w1(1, 1, 2, 1);
        relevantMenuStyle2.n1((byte) 2);
        relevantMenuStyle2.d1(0, 0, 0, 0);
        relevantMenuStyle2.I0(0);
        relevantMenuStyle2.S0(Font.B(64, 1, 0));

        return pickerLabel;
    }

    /**
     * refreshEmptyMessage reads enabled and entries to choose the placeholder passed to j8, so
     * both must already be set. ClearSelectionListener is registered on the field here.
     */
    private TextField createListView() {
        TextField listView = new TextField();
        listView.f8(false);
        Style relevantMenuStyle2 = listView.l1();
        Style selectedMenuStyle2;
        relevantMenuStyle2.K0(styles.Border.p());
        relevantMenuStyle2.G1((byte) 2);
        relevantMenuStyle2.w1(0, 0, 0, 0);
        relevantMenuStyle2.n1((byte) 2);
        relevantMenuStyle2.d1(0, 0, 0, 0);
        relevantMenuStyle2.I0(0);
        relevantMenuStyle2.S0(Font.B(64, 1, 8));

        refreshEmptyMessage();
        listView.j8(emptyMessage);

        selectedMenuStyle2 = listView.t7().l1();
        selectedMenuStyle2.G1((byte) 2);
        selectedMenuStyle2.w1(1, 1, 1, 1);
        selectedMenuStyle2.S0(Font.B(64, 0, 0));

        listView.j0(ClearSelectionListener.create(SelectionList.this));
        return listView;
    }

    /**
     * Applies the same rounded 2.0F-stroke style to the styles from A2(), t2() and v2(). Only v2
     * depends on is_selected: colorNavy with I0(60) when selected, matching t2, and colorTeal with
     * I0(30) otherwise, matching A2.
     */
    private TextArea createOptionButton(String conteudo, boolean is_selected) {
        TextArea opt = new TextArea(conteudo);
        opt.f8(false);
        Style relevantMenuStyle2 = opt.A2();

        relevantMenuStyle2.G1((byte) 2);
        relevantMenuStyle2.w1(1, 1, 1, 1);

        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);

        relevantMenuStyle2.K0(RoundRectBorder.J0()
                .W0(0)
                .X0(10)
                .V0(border)
        );
        relevantMenuStyle2.C0(ColorPalette.colorSteelBlue);
        relevantMenuStyle2.Q0(ColorPalette.colorTeal);
        relevantMenuStyle2.I0(30);
        relevantMenuStyle2.S0(Font.B(64, 1, 0));

        relevantMenuStyle2 = opt.t2();
        relevantMenuStyle2.G1((byte) 2);
        relevantMenuStyle2.w1(1, 1, 1, 1);
        relevantMenuStyle2.K0(RoundRectBorder.J0()
                .W0(0)
                .X0(10)
                .V0(border)
        );
        relevantMenuStyle2.C0(ColorPalette.colorSteelBlue);
        relevantMenuStyle2.Q0(ColorPalette.colorNavy);
        relevantMenuStyle2.I0(60);
        relevantMenuStyle2.S0(Font.B(64, 1, 0));

        if (is_selected) {
            opt.v2().G1((byte) 2);
            opt.v2().w1(1, 1, 1, 1);

            opt.v2().K0(RoundRectBorder.J0()
                    .W0(0)
                    .X0(10)
                    .V0(border)
            );
            opt.v2().C0(ColorPalette.colorSteelBlue);
            opt.v2().Q0(ColorPalette.colorNavy);
            opt.v2().I0(60);
            opt.v2().S0(Font.B(64, 1, 0));
        } else {
            opt.v2().G1((byte) 2);
            opt.v2().w1(1, 1, 1, 1);
            border = new Stroke(2.0F, 2, 0, 1.0F);
            opt.v2().K0(RoundRectBorder.J0()
                    .W0(0)
                    .X0(10)
                    .V0(border)
            );
            opt.v2().C0(ColorPalette.colorSteelBlue);
            opt.v2().Q0(ColorPalette.colorTeal);
            opt.v2().I0(30);
            opt.v2().S0(Font.B(64, 1, 0));
        }
        return opt;
    }

    // Entry points used by the handler classes attached to the fields and options
    static void access$300(SelectionList list, Button2 pickerLabel, events.ActionEvent event) {
        // All three entry points ignore event and only rebuild the popup: this one for the button
        // passed in, the next two for the list's own pickerLabel.
        list.rebuildOptions(pickerLabel);
    }

    static void access$400(SelectionList list, events.ActionEvent event) {
        list.rebuildOptions(list.pickerLabel);
    }

    static void access$500(SelectionList list, events.ActionEvent event) {
        list.rebuildOptions(list.pickerLabel);
    }

    /**
     * Handles a press on a popup option. A non-null B7() is copied into pickerLabel, then
     * selectedKey is found from that text, so duplicate labels give the first matching key. A null
     * B7() clears the whole selection instead. Either way the dialog gets E9() and listeners are
     * notified; after the clear branch they hear twice, because clear also notifies.
     */
    static void access$600(SelectionList list, TextArea opt, Button2 pickerLabel, Dialogs dialog, events.ActionEvent event) {
        if (opt.B7() != null) {
            pickerLabel.J7(opt.B7());
            list.selectedKey = list.findKey(pickerLabel.g7());
            list.selectedValue = pickerLabel.g7();
            if (list.enabled) {
                list.listWidget.J5(true, true);
                pickerLabel.I5(false);
            }
        } else {
            list.clear();
        }
        dialog.E9();
        list.notifyListeners();
    }

    /**
     * Three cases: disabled gives an empty message whatever entries holds; enabled with a null or
     * empty map gives the no-items text; otherwise the select prompt. It only updates the field,
     * and callers such as clear and setEntries pass it to listWidget themselves.
     */
    private void refreshEmptyMessage() {
        if (!enabled) {
            emptyMessage = "";
        } else {
            if (entries == null || entries.isEmpty()) {
                emptyMessage = "A lista não possui itens.";
            } else {
                emptyMessage = "Selecione um item...";
            }
        }
    }

    /**
     * Turning the flag on with exactly one entry selects it at once through selectByKey, which
     * notifies listeners. With zero or several entries, or with the flag off, nothing is selected
     * now, and the flag only affects later setEntries calls.
     */
    public void setAutoSelectSingle(boolean notify) {
        this.notifyOnSelect = notify;
        if (this.notifyOnSelect && entries != null && entries.size() == 1) {
            Iterator<Long> keys = entries.keySet().iterator();
            if (keys.hasNext()) {
                this.selectByKey(keys.next());
            }
        }
    }

    @Override
    public boolean C() {
        return this.enabled;
    }

    /**
     * Listeners are notified even when nothing was selected. The placeholder and the J5 switch are
     * only updated when the list is enabled.
     */
    public void clear() {
        selectedKey = null;
        selectedValue = null;

        pickerLabel.J7("");
        if (enabled) {
            pickerLabel.J5(true, true);
            listWidget.I5(false);

            refreshEmptyMessage();
            listWidget.j8(emptyMessage);
        }

        o();
        h();
        notifyListeners();
    }

    /**
     * Accepts any object, but notifyListeners casts each one to ListChangeListener, so a listener
     * of another type throws ClassCastException at notification time, not here.
     */
    public void addListener(Object listener) {
        this.listeners.put(new Long(listener.hashCode()), listener);
    }

    /**
     * Null-safe size: a null map counts as 0.
     */
    public int getCount() {
        if (entries == null || entries.isEmpty()) {
            return 0;
        } else {
            return entries.size();
        }
    }

    public String getSelectedValue() {
        return this.selectedValue;
    }

    public Long getSelectedKey() {
        return this.selectedKey;
    }

    /**
     * Linear scan in map order that returns the first key whose label equals value, or null when
     * there is none, including when value is null. Example: {1:"A", 2:"B", 3:"A"} with "A" gives
     * 1.
     */
    public Long findKey(String value) {
        Long key = null;
        for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            key = (Long) entry.getKey();
            if (entries.get(key) != null && entries.get(key).equals(value)) {
                break;
            } else {
                key = null;
            }
        }
        return key;
    }

    /**
     * A listener that adds a listener during the loop makes the next it.next() throw
     * ConcurrentModificationException. That is logged to System.err and ends the loop, so the
     * remaining listeners are skipped; any other exception propagates.
     */
    public void notifyListeners() {
        Iterator it = this.listeners.values().iterator();
        while (it.hasNext()) {
            try {
                ((ListChangeListener) it.next()).onListChanged(this);
            } catch (ConcurrentModificationException ex) {
                System.err.println(this.x() + ".notifyIwServiceListChangedListeners.ConcurrentModificationException");
                return;
            }
        }
    }

    public void rebuildPicker() {
        rebuildOptions(this.pickerLabel);
    }

    /**
     * Alias of rebuildPicker.
     */
    public void showOptions() { rebuildPicker(); }

    /**
     * setOptions and w9 are aliases for setEntries.
     */
    public void setOptions(LinkedHashMap<Long, String> entries) { setEntries(entries); }

    public void w9(LinkedHashMap<Long, String> entries) { setEntries(entries); }

    /**
     * Order matters: clear runs first while the old map is still set, so listeners hear the
     * cleared selection; then items.o() is called and items is refilled from the new map. A null
     * map throws NullPointerException at keySet, after the clear has already happened.
     */
    public void setEntries(LinkedHashMap<Long, String> entries) {
        this.clear();
        this.items.o();
        this.entries = entries;
        Set s = entries.keySet();
        for (Object key : s) {
            items.c((String) this.entries.get((Long) key));
        }
        this.selectedKey = null;
        this.selectedValue = null;

        refreshEmptyMessage();
        this.listWidget.j8(emptyMessage);

        // Sets both fields straight from the sole entry and notifies again, so listeners hear
        // twice: once from clear with nothing selected, then with the entry.
        if (this.notifyOnSelect && this.getCount() == 1) {
            Object o = this.entries.entrySet().iterator().next();
            Long key = ((Map.Entry<Long, String>) o).getKey();
            String value = ((Map.Entry<Long, String>) o).getValue();
            this.selectedKey = key;
            this.selectedValue = value;
            
            pickerLabel.J7(value);
            if (enabled) {
                listWidget.J5(true, true);
                pickerLabel.I5(false);
            }
            this.h();
            this.notifyListeners();
        }
    }

    /**
     * Only the flag and emptyMessage change; the text shown by listWidget stays until clear or
     * setEntries passes the new message on. rebuildOptions checks enabled on each call, so a
     * disabled list shows no popup.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshEmptyMessage();
    }

    /**
     * Finds the key's label in items by string equality and selects the first position holding it.
     * An unknown key gives a null label, and obj.equals(null) is false, so nothing happens.
     * selectedKey is re-derived with findKey: with {1:"A", 2:"A"}, selectByKey(2) stores key 1.
     * Unlike clear, the J5 switch here happens whether or not the list is enabled.
     */
    public void selectByKey(Long key) {
        for (int i = 0, c = this.items.h(); i < c; i++) {
            String obj = this.items.f(i);
            String value = entries.get(key);

            if (!obj.equals(value)) {
                continue;
            }
            this.items.j(i);

            this.selectedKey = this.findKey(value);
            this.selectedValue = value;
            
            pickerLabel.J7(value);
            listWidget.J5(true, true);
            pickerLabel.I5(false);
            notifyListeners();
            break;
        }
    }

    /**
     * A null value is ignored. Otherwise the first key in map order with that label is selected,
     * and no match selects nothing. A null label stored in the map throws NullPointerException at
     * equals.
     */
    public void selectByValue(String value) {
        if (value == null) {
            return;
        }

        for (Long key : entries.keySet()) {
            if (entries.get(key).equals(value)) {
                selectByKey(key);
                break;
            }
        }
    }
}
