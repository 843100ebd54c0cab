/*
 * Single-choice picker over a list of T: a header shows the title and the current choice, and a
 * panel below holds one OptionItem radio button per item. The selected field is the one record of
 * the choice. rebuildItems recreates every OptionItem from items, and each way of choosing (a
 * click, selectIndex, selectItem) updates selected, calls changeListener and refreshes the header
 * label. Items are matched to selected by reference (==), not by equals, so an equal but distinct
 * object is never treated as chosen.
 */
package app.pdf;

import com.iw.mobile.ColorPalette;
import ui.ButtonGroup;
import ui.Component;
import ui.RadioButton;
import ui.Panel;
import ui.Font;
import widgets.SpanLabel;
import layouts.GridLayout;
import styles.Style;
import java.util.ArrayList;
import java.util.Arrays;

public class OptionPicker<T> extends cards.CardContainer {

    /**
     * One OptionItem per entry of items, in the same order; it is rebuilt from scratch by
     * rebuildItems, and selectIndex indexes straight into it.
     */
    private final ArrayList<OptionItem> options;
    /**
     * Held by reference: the list given to setItems or to the list constructor is used as is, and
     * getItems returns that same list, so outside edits reach the buttons only on the next
     * rebuildItems.
     */
    private ArrayList<T> items;
    private final OptionHeader header;
    private final OptionPanel panel;
    /**
     * Null means nothing is chosen, and refreshLabel then shows the prompt text instead of an
     * item.
     */
    private T selected;
    private final String title;
    private final boolean coloredItems;
    /**
     * Read at the moment of each notification, so setting it later still reaches every existing
     * item; it may stay null, and every call site checks for that.
     */
    events.ActionListener<events.ActionEvent> changeListener;
    
    /**
     * Clears the panel and options, then builds one OptionItem per item in order; only the item
     * identical to selected gets x8(true). Example: items [a, b, c] with selected b gives three
     * buttons, and only the second gets true. It ends with refreshLabel so the header matches
     * selected.
     */
    private void rebuildItems() {
        panel.B8();
        panel.V8(new layouts.BoxLayout(2));
        options.clear();
        ButtonGroup buttonGroup = new ButtonGroup();
        // A null element throws NullPointerException here, because OptionItem calls
        // value.toString().
        for (T item : items) {
            OptionItem optionItem = new OptionItem(item);
            // Each item forwards to the listener current at click time. A later setChangeListener
            // reaches every item.
            options.add(optionItem);
            buttonGroup.a(optionItem);
            optionItem.x8(item == selected);
            if (coloredItems) {
                optionItem.l1().Q0(optionItem.f8() ? ColorPalette.colorForestGreen : ColorPalette.colorTeal);
            }
            panel.i7(optionItem);
        }
        header.refreshLabel();
    }

    /**
     * Appends to items, which may be the caller's own list, then rebuilds every button; selected
     * is kept.
     */
    public void addItem(T item) {
        this.items.add(item);
        rebuildItems();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public T getSelected() {
        return selected;
    }

    /**
     * Resets selected to null before rebuilding, so no button is marked and the header shows the
     * prompt; changeListener is not called.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        this.selected = null;
        rebuildItems();
    }

    /**
     * An index at or past options.size() is ignored with no notification. Example: with 3 options,
     * selectIndex(3) does nothing.
     */
    public void selectIndex(int index) {
        if (index < options.size()) {
            options.get(index).x8(true);
            this.selected = options.get(index).getValue();
            if (changeListener != null) {
                changeListener.g(new events.ActionEvent(this, events.ActionEvent.Type.Other));
            }
            header.refreshLabel();
        }
    }

    /**
     * Matches by reference and does not stop at the first hit, so an object listed twice in items
     * marks both copies and fires changeListener twice; an unmatched item changes nothing.
     */
    public void selectItem(T item) {
        for (OptionItem optionItem : options) {
            if (item == optionItem.getValue()) {
                this.selected = item;
                optionItem.x8(true);
                if (coloredItems) {
                    optionItem.refreshColors();
                }
                if (changeListener != null) {
                    changeListener.g(new events.ActionEvent(this, events.ActionEvent.Type.Other));
                }
                header.refreshLabel();
            }
        }
    }

    public void setChangeListener(events.ActionListener<events.ActionEvent> actionListener) {
        this.changeListener = actionListener;
    }

    /**
     * A null list gives an empty picker; otherwise the given list itself becomes items.
     */
    public OptionPicker(String title, T selected, ArrayList<T> items, boolean coloredItems) {
        options = new ArrayList<OptionItem>();
        this.title = title;
        this.coloredItems = coloredItems;
        if (items == null){
            this.items = new ArrayList<T>();
        } else {
          this.items = items; 
        }
        this.selected = selected;
        this.header = new OptionHeader();
        this.panel = new OptionPanel();
        o9(this.header, this.panel);
        this.l1().I0(255);

        // Runs last because rebuildItems uses both panel and header, which exist only from here.
        rebuildItems();
    }

    public OptionPicker(String title, T selected, ArrayList<T> items) {
        this(title, selected, items, false);
    }

    /**
     * Chains to the array constructor with coloredItems false.
     */
    public OptionPicker(String title, T selected, T[] items) {
        this(title, selected, items, false);
    }

    /**
     * Copies the array into a new list, so later changes to the array do not reach the picker; a
     * null array gives an empty picker.
     */
    public OptionPicker(String title, T selected, T[] items, boolean coloredItems) {
        options = new ArrayList<OptionItem>();
        this.title = title;
        this.coloredItems = coloredItems;
        this.items = new ArrayList<T>();

        if (items != null){
            this.items.addAll(Arrays.asList(items));
        }
        this.selected = selected;
        this.header = new OptionHeader();
        this.panel = new OptionPanel();
        o9(this.header, this.panel);
        this.l1().I0(0);

        rebuildItems();
    }

    /**
     * Radio button labelled with value.toString() that keeps value, so clicks and selectItem can
     * map a button back to its item.
     */
    class OptionItem extends RadioButton {

        T value;

        public OptionItem(T value) {
            super(value.toString());
            this.value = value;
            if (coloredItems){
                l1().Q0(f8() ? ColorPalette.colorForestGreen : ColorPalette.colorTeal);
            }
            // On a click the choice is recorded before anything else, so the header and
            // changeListener both see the new value. The event passed on has the picker, not the
            // button, as its source, and copies e(), h() and i() from the original event.
            t(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent e) {
                    selected = getValue();
                    OptionPicker.this.header.refreshLabel();

                    OptionPicker.this.q9(OptionPicker.this.t9());
                    OptionPicker.this.p7(250);

                    if (changeListener != null) {
                        changeListener.g(new events.ActionEvent(OptionPicker.this, e.e(), e.h(), e.i()));
                    }
                    // A click can change more than one button, so refreshColors recolors every
                    // sibling, not just this one.
                    if (coloredItems){
                        refreshColors();
                        o();
                    }
                    OptionPicker.this.h();
                }
            });
            l1().d1(20, 20, 0, 0);
        }

        /**
         * Acts only when the parent from Z1() is a Panel. It then treats every RadioButton child
         * as an OptionItem, so a different RadioButton in the same panel throws
         * ClassCastException.
         */
        private void refreshColors(){
            if (coloredItems){
                if (this.Z1() instanceof Panel){
                    for (Component cc : this.Z1()){
                        if (cc instanceof RadioButton){
                            OptionPicker.OptionItem optionItem = (OptionPicker.OptionItem)cc;
                            optionItem.l1().Q0(optionItem.f8() ? ColorPalette.colorForestGreen : ColorPalette.colorTeal);
                        }
                    }
                    this.Z1().h();
                }
            }            
        }
        
        public T getValue() {
            return value;
        }
    }

    class OptionHeader extends Panel {

        private final SpanLabel label;

        public OptionHeader() {
            V8(new GridLayout(1, 1));
            label = new SpanLabel();

            if (coloredItems){
                Style labelStyle = label.l9();
                labelStyle.S0(Font.B(64, 1, 0));
                labelStyle.Q0(ColorPalette.colorTeal);
            }

            i7(label);
        }

        /**
         * Caption is the title plus a newline, then the selected item's text or the prompt.
         * Example: title "Cor" with "Azul" selected gives "Cor", a newline and "Azul"; a null
         * title gives just "Azul". With coloredItems the label gets colorForestGreen when
         * something is chosen and colorTeal otherwise.
         */
        public void refreshLabel() {
            String caption = "";
            if (title != null) {
                caption = title + "\n";
            }
            T it = OptionPicker.this.getSelected();
            if (it != null) {
                caption = caption + it.toString();
            } else {
                caption = caption + "Selecione a opção...";
            }
            label.p9(caption);
            if (coloredItems){
                Style labelStyle = label.l9();
                labelStyle.S0(Font.B(64, 1, 0));
                labelStyle.Q0(it != null ? ColorPalette.colorForestGreen : ColorPalette.colorTeal);
            }
            label.h();
        }
    }

    class OptionPanel extends Panel {

        public OptionPanel() {
        }
    }
}
