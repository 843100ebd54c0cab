/*
 * Shows a person's phone numbers as selectable rows and lets the user add, edit or remove one,
 * writing the whole list back as one TELEPHONE string on a "GlbPerson" record. The constructor
 * stores its inputs, then runs initComponents, buildLayout and initPhones in that order: the type
 * map and buttons must exist before the layout uses them, and rootPanel must exist before rows are
 * added. populateRows rebuilds rootPanel and rowToPhone together, and findSelectedPhone relies on
 * that pairing to map the selected row back to its Record. A successful add, edit or remove
 * rebuilds the string from phones, saves it (for add and edit only when personId is set), updates
 * phones in memory, sets changed to 1 and redraws the rows.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.text.Splitter;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import widgets.SelectableRow;

/**
 * Callers read the outcome through getResult, getTelephoneText and getTelephones after the user
 * has worked with the panel.
 */
public class PhoneEditor extends StatusPanel {
    Panel rootPanel;
    private Button2 editButton;
    private Button2 newButton;
    private Button2 removeButton;
    /**
     * Keys are the SelectableRow instances currently in rootPanel and values are the Record
     * objects taken from phones, so both are cleared and refilled together in populateRows.
     */
    private HashMap rowToPhone;
    /**
     * Maps an Integer type code to its display text; it is read in both directions, code to text
     * for labels and saved strings, text to code when parsing.
     */
    private HashMap phoneTypes;
    /**
     * Holds the string built by the last successful add or edit; it stays null until then, and
     * removePhone does not update it.
     */
    private String phoneString;
    public final int NO_SELECTION = -1;
    public final int INITIAL_MODE = 1;
    /**
     * Starts at -1 and becomes 1 after any successful add, edit or removal; it never returns to
     * -1.
     */
    private int changed = -1;
    Session2 session;
    private Long secondaryId;
    private Long personId;
    private RecordSet phones;
    /**
     * Read only in initPhones, and only when phones is null or has no records.
     */
    private String initialPhoneString;

    /**
     * Passes a null initial string, so a null or empty recordSet here leaves the editor with an
     * empty list.
     */
    public PhoneEditor(Session2 session, String str, Long l, Long l2, RecordSet recordSet) {
        this(session, str, l, l2, recordSet, null);
    }

    /**
     * The true flag puts editPhone in add mode: no selection is needed and the form opens empty.
     */
    private void addPhone() {
        editPhone(true);
    }

    /**
     * Sets opacity 30, the same value populateRows gives every row's panel, on the direct Panel
     * children of every row except the given one; the caller then raises the given row's panel to
     * 90.
     */
    final void deselectOthers(SelectableRow detail) {
        for (int i = 0; i < this.rootPanel.getComponentCount(); i++) {
            Component componentAt = this.rootPanel.getComponent(i);
            if ((componentAt instanceof SelectableRow) && componentAt != detail) {
                int i2 = 0;
                for (SelectableRow row = (SelectableRow) componentAt; i2 < row.getComponentCount(); i2++) {
                    Component componentAt2 = row.getComponent(i2);
                    if (componentAt2 instanceof Panel) {
                        ((Panel) componentAt2).getStyle().setOpacity(30);
                    }
                }
            }
        }
    }

    /**
     * Needs phoneTypes and rootPanel, which is why the constructor runs it last.
     */
    private void initPhones() {
        this.rowToPhone = new HashMap();
        this.rootPanel.removeAll();
        this.rootPanel.revalidate();
        RecordSet recordSet = this.phones;
        // A non-empty RecordSet passed in always wins; the initial string is only a fallback for a
        // missing or empty set.
        if (recordSet == null || recordSet.records.isEmpty()) {
            String str = this.initialPhoneString;
            if (str != null) {
                this.phones = parsePhones(str);
            }
        }
        // Guarantees phones is non-null from here on, so later loops and adds never need a null
        // check.
        if (this.phones == null) {
            this.phones = new RecordSet();
        }
        populateRows(this.phones);
    }

    private void initComponents() {
        // Must be loaded before initPhones, since parsePhones and populateRows both read this map.
        this.phoneTypes = CacheManager.getConstants(this.session, "K_GLB_COMM_TYPE", true);
        this.newButton = createNewButton();
        this.editButton = createEditButton();
        this.removeButton = createRemoveButton();
    }

    private void setPhoneString(String str) {
        this.phoneString = str;
    }

    /**
     * Turns each "type|number" pair from parseTelephones into a Record with PhoneType and
     * PhoneNumber fields; for "tel:Home(555)" the pair is "Home|555", giving number "555" and the
     * code of the first type whose text contains "Home".
     */
    private RecordSet parsePhones(String str) {
        RecordSet recordSet = new RecordSet();
        Iterator it = parseTelephones(str).iterator();
        while (it.hasNext()) {
            String[] split = Splitter.of("|").split((String) it.next());
            // Pairs that do not split into exactly two parts are dropped without a record.
            if (split.length == 2) {
                Record record = new Record();
                // Iteration follows HashMap order, so when several type texts contain the parsed
                // text, which code is picked is not fixed.
                Iterator it2 = this.phoneTypes.keySet().iterator();
                int i = -1;
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    Integer num = (Integer) it2.next();
                    if (((String) this.phoneTypes.get(num)).contains(split[0])) {
                        i = num;
                        break;
                    }
                }
                // -1 serves as the no-match marker, and a missing match stores a null PhoneType,
                // which later shows as an empty label.
                record.add(new DataField("PhoneType", "Integer", i != -1 ? Integer.valueOf(i) : null));
                record.add(new DataField("PhoneNumber", "String", split[1]));
                recordSet.add(record);
            }
        }
        return recordSet;
    }

    /**
     * Rebuilds every row from scratch, so any earlier selection is lost; all rows share one
     * ButtonGroup created per call.
     */
    private void populateRows(RecordSet recordSet) {
        this.rootPanel.removeAll();
        this.rowToPhone.clear();
        ButtonGroup buttonGroup = new ButtonGroup();
        for (Record record : recordSet.records) {
            Integer num = (Integer) record.getField("PhoneType").getValue();
            // A null code or one missing from phoneTypes yields an empty label instead of failing.
            String str = (num == null || !this.phoneTypes.containsKey(Integer.valueOf(num.intValue()))) ? "" : (String) this.phoneTypes.get(Integer.valueOf(num.intValue()));
            String string = record.getField("PhoneNumber").getString();
            Component createLabel = ComponentFactory.createLabel(true, str, Colors.gray, false);
            Border zero = Border.zero();
            createLabel.getStyle().setMargin(Border.of(zero, zero, zero, zero));
            createLabel.getStyle().setAlignment((byte) 2);
            createLabel.getStyle().setInsets(0, 0, 1, 0);
            // Label and value start fully transparent; the panel's opacity of 30 below is the
            // dimmed, unselected look that deselectOthers restores.
            createLabel.getStyle().setOpacity(0);
            Component createValue = ComponentFactory.createValue(true, string, ColorPalette.colorForestGreen, false);
            createValue.getStyle().setMargin(Border.of(zero, zero, zero, zero));
            createValue.getStyle().setAlignment((byte) 2);
            createValue.getStyle().setInsets(0, 0, 1, 0);
            createValue.getStyle().setOpacity(0);
            Panel panel = new Panel(BoxLayout.flow());
            panel.add(createLabel);
            panel.add(createValue);
            Style style = panel.getStyle();
            Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
            style.setMargin(RoundRectBorder.builder().withTop(0).withLeft(10).withBorder(border));
            style.setAlignment((byte) 2);
            style.setInsets(0, 1, 0, 0);
            style.setBackground(ColorPalette.colorSteelBlue);
            style.setForeground(ColorPalette.colorTeal);
            // Every row starts dimmed; only the click listener below raises one to 90.
            panel.getStyle().setOpacity(30);
            SelectableRow selectableRow = new SelectableRow();
            selectableRow.setSelectable(true);
            selectableRow.setGroup(buttonGroup);
            selectableRow.add("Center", panel);
            selectableRow.addLabel("Label");
            selectableRow.getStyle().setOpacity(0);
            // Highlight the clicked row and dim all the others
            selectableRow.setCancelListener(actionEvent -> {
                deselectOthers(selectableRow);
                panel.getStyle().setOpacity(90);
                this.rootPanel.refresh();
            });
            this.rootPanel.add(selectableRow);
            // The stored Record is the same object held in phones, which findSelectedPhone returns
            // to removePhone and editPhone.
            this.rowToPhone.put(selectableRow, record);
        }
        this.rootPanel.refresh();
    }

    /**
     * The three button factories build the same styled button and differ only in text, icon
     * character and the action they call.
     */
    private Button2 createRemoveButton() {
        Style style = StyleFactory.getInstance().create("Button");
        style.setBackground(ColorPalette.colorForestGreen);
        style.setForeground(ColorPalette.colorForestGreen);
        style.setPadding(4);
        Icon withSize = IconFactory.createIcon((char) 59694, style).withSize(100);
        Button2 button2 = new Button2("Remover", withSize);
        button2.getStyle().setPadding(4);
        button2.setIconTextGap(2);
        Style normalStyle = button2.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style pressedStyle = button2.getPressedStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        // Clicking runs removePhone, which works on whichever row is selected at that moment.
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                PhoneEditor.this.removePhone();
            }
        });
        return button2;
    }

    private Button2 createEditButton() {
        Style style = StyleFactory.getInstance().create("Button");
        style.setBackground(ColorPalette.colorForestGreen);
        style.setForeground(ColorPalette.colorForestGreen);
        style.setPadding(4);
        Icon withSize = IconFactory.createIcon((char) 58313, style).withSize(100);
        Button2 button2 = new Button2("Editar", withSize);
        button2.getStyle().setPadding(4);
        button2.setIconTextGap(2);
        Style normalStyle = button2.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style pressedStyle = button2.getPressedStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        button2.getStyle().setPadding(4);
        // Opens the form in edit mode; without a selected row editPhone shows a message and
        // returns.
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                PhoneEditor.this.editPhone(false);
            }
        });
        return button2;
    }

    private Button2 createNewButton() {
        Style style = StyleFactory.getInstance().create("Button");
        style.setBackground(ColorPalette.colorForestGreen);
        style.setForeground(ColorPalette.colorForestGreen);
        style.setPadding(4);
        Icon withSize = IconFactory.createIcon((char) 59548, style).withSize(100);
        Button2 button2 = new Button2("Novo", withSize);
        button2.getStyle().setPadding(4);
        button2.setIconTextGap(2);
        Style normalStyle = button2.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style pressedStyle = button2.getPressedStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        button2.getStyle().setPadding(4);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                PhoneEditor.this.addPhone();
            }
        });
        return button2;
    }

    /**
     * Asks for confirmation, saves the list without the selected phone, then removes it from
     * phones and redraws; declining the dialog changes nothing.
     */
    private void removePhone() {
        Record findSelectedPhone = findSelectedPhone();
        if (findSelectedPhone == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum item foi selecionado.");
        } else if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Esta operação irá excluir o telefone selecionado.\nDeseja Continuar ?")) {
            try {
                String str = null;
                // Builds the string to save from every record that does not match the selection by
                // both number and type, in the form "|type(number)" per entry.
                for (Record record2 : this.phones.records) {
                    Integer num = (Integer) record2.getField("PhoneType").getValue();
                    String str2 = (num == null || !this.phoneTypes.containsKey(Integer.valueOf(num.intValue()))) ? "" : (String) this.phoneTypes.get(Integer.valueOf(num.intValue()));
                    String string = record2.getField("PhoneNumber").getString();
                    Integer num2 = (Integer) findSelectedPhone.getField("PhoneType").getValue();
                    boolean equals = findSelectedPhone.getField("PhoneNumber").getString().equals(string);
                    // Types match when both codes are non-null and equal or when both are null;
                    // one null and one non-null never match.
                    boolean z2 = (num2 == null || num == null) ? (num2 == null || num != null) && (num2 != null || num == null) : num2.intValue() == num.intValue();
                    if (!equals || !z2) {
                        if (string != null) {
                            // Parentheses are replaced so the number cannot break the "(number)"
                            // wrapping, e.g. "(11)5555" becomes " 11-5555" and then "11-5555".
                            string = string.replace('(', ' ').replace(')', '-').trim();
                        }
                        if (str == null) {
                            str = "";
                        }
                        str = str + "|" + str2 + "(" + string + ")";
                    }
                }
                // If no other phone remains, str is still null and TELEPHONE is saved as null.
                RecordSet recordSet = new RecordSet();
                Record record3 = new Record();
                record3.add(new DataField("ID", "Long", this.personId));
                record3.add(new DataField("TELEPHONE", "String", str));
                recordSet.add(record3);
                ComponentFactory.saveRecords(this.session, "GlbPerson", recordSet);
                // Removes only the first record equal to the selection and breaks at once, since
                // continuing a for-each over a list after removing from it throws
                // ConcurrentModificationException.
                for (Record record : this.phones.records) {
                    Integer num3 = (Integer) record.getField("PhoneType").getValue();
                    String string2 = record.getField("PhoneNumber").getString();
                    Integer num4 = (Integer) findSelectedPhone.getField("PhoneType").getValue();
                    boolean equals2 = findSelectedPhone.getField("PhoneNumber").getString().equals(string2);
                    boolean z3 = (num4 == null || num3 == null) ? (num4 == null || num3 != null) && (num4 != null || num3 == null) : num4.intValue() == num3.intValue();
                    if (equals2 && z3) {
                        this.phones.records.remove(record);
                        break;
                    }
                }
                // Reached only if saveRecords did not throw; a failure goes to the catch, leaving
                // phones and changed as they were.
                this.changed = 1;
                populateRows(this.phones);
            } catch (Exception e) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            }
        }
    }

    /**
     * z true means add and false means edit; edit mode prefills the form from the selected record
     * and later replaces that record.
     */
    private void editPhone(boolean z) {
        String str;
        Integer num;
        String str2;
        try {
            Record findSelectedPhone = findSelectedPhone();
            String str3 = z ? "Adicionar Número" : "Editar Número";
            if (!z) {
                if (findSelectedPhone == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum item foi selecionado.");
                    return;
                } else {
                    num = (Integer) findSelectedPhone.getField("PhoneType").getValue();
                    str2 = findSelectedPhone.getField("PhoneNumber").getString();
                }
            } else {
                str2 = null;
                num = null;
            }
            PhoneContactForm phoneContactForm = new PhoneContactForm(this.session, str3, num, str2);
            phoneContactForm.show();
            // Only a result of 1 continues; any other result leaves phones, the saved string and
            // changed untouched.
            if (phoneContactForm.getResult() == 1) {
                String phoneNumber = phoneContactForm.getPhoneNumber();
                Integer phoneType = phoneContactForm.getPhoneType();
                String str4 = (phoneType == null || !this.phoneTypes.containsKey(Integer.valueOf(phoneType.intValue()))) ? "" : (String) this.phoneTypes.get(Integer.valueOf(phoneType.intValue()));
                phoneContactForm.dispose();
                this.changed = 1;
                // Rebuilds the string from the current records, skipping in edit mode those equal
                // to the old number and type; the new entry is appended at the end, so with phones
                // A and B, editing A gives "|typeB(B)|typeNew(new)".
                Iterator<Record> it = this.phones.records.iterator();
                String str5 = null;
                while (true) {
                    boolean z2 = false;
                    if (!it.hasNext()) {
                        break;
                    }
                    Record next = it.next();
                    String string = next.getField("PhoneNumber").getString();
                    Integer num2 = (Integer) next.getField("PhoneType").getValue();
                    if (num2 == null || !this.phoneTypes.containsKey(num2.intValue())) {
                        str = "";
                    } else {
                        str = (String) this.phoneTypes.get(num2.intValue());
                    }
                    if (!z) {
                        boolean equals = str2.equals(string);
                        if (num != null && num2 != null) {
                            z2 = num.intValue() == num2.intValue();
                        } else if ((num == null || num2 != null) && (num != null || num2 == null)) {
                            z2 = true;
                        }
                        if (equals && z2) {
                            continue;
                        }
                    }
                    if (string != null) {
                        string = string.replace('(', ' ').replace(')', '-').trim();
                    }
                    if (str5 == null) {
                        str5 = "";
                    }
                    str5 = str5 + "|" + str + "(" + string + ")";
                }
                if (phoneNumber != null) {
                    phoneNumber = phoneNumber.replace('(', ' ').replace(')', '-').trim();
                }
                // When no other record was written, the result is just "|type(number)"; every
                // entry, including the first, starts with the separator.
                String str6 = str5 == null ? "" : str5;
                String str7 = str6 + "|" + str4 + "(" + phoneNumber + ")";
                setPhoneString(str7);
                // Without a personId nothing is saved, and the new string is only available
                // through getPhoneString or getTelephoneText.
                if (this.personId != null) {
                    RecordSet recordSet = new RecordSet();
                    Record record = new Record();
                    record.add(new DataField("ID", "Long", this.personId));
                    record.add(new DataField("TELEPHONE", "String", str7));
                    recordSet.add(record);
                    ComponentFactory.saveRecords(this.session, "GlbPerson", recordSet);
                }
                // In edit mode the first record equal to the old values is removed before the new
                // one is added, matching the order used in the saved string.
                if (!z) {
                    Iterator<Record> it2 = this.phones.records.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        Record next2 = it2.next();
                        Integer num3 = (Integer) next2.getField("PhoneType").getValue();
                        boolean equals2 = str2.equals(next2.getField("PhoneNumber").getString());
                        boolean z3 = (num == null || num3 == null) ? (num == null || num3 != null) && (num != null || num3 == null) : num.intValue() == num3.intValue();
                        if (equals2 && z3) {
                            this.phones.records.remove(next2);
                            break;
                        }
                    }
                }
                // The new record holds the number already stripped of parentheses and a fixed
                // PHONEMODE value.
                DataField dataField = new DataField("PHONETYPE", "Integer", phoneType);
                DataField dataField2 = new DataField("PHONENUMBER", "String", phoneNumber);
                DataField dataField3 = new DataField("PHONEMODE", "String", "Cuidador");
                Record record2 = new Record();
                record2.add(dataField);
                record2.add(dataField2);
                record2.add(dataField3);
                this.phones.add(record2);
                populateRows(this.phones);
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    // Keeps the entries starting with "tel" and turns each one into "<type>|<number>",
    // taking the type from after the 4-character prefix and the number from inside the parentheses.
    public static ArrayList<String> parseTelephones(String str) {
        // Entries are matched against "tel" after trimming and lower-casing, so the prefix check
        // ignores case and surrounding spaces.
        String[] split = Splitter.of("|").split(str);
        ArrayList arrayList = new ArrayList();
        for (String str2 : split) {
            if (str2.trim().toLowerCase().startsWith("tel")) {
                arrayList.add(str2);
            }
        }
        ArrayList<String> arrayList2 = new ArrayList<>();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str3 = (String) it.next();
            int indexOf = str3.indexOf("(");
            int indexOf2 = str3.indexOf(")");
            // Uses the first "(" and the first ")"; entries missing either, or with ")" before
            // "(", are dropped.
            if (str3.contains("(") && str3.contains(")") && indexOf < indexOf2) {
                // For "tel:Home(555)" the type runs from index 4 to the "(" at 8, giving "Home",
                // and the number from 9 to 12, giving "555", so the entry becomes "Home|555".
                arrayList2.add(str3.substring(4, indexOf) + "|" + str3.substring(indexOf + 1, indexOf2));
            }
        }
        return arrayList2;
    }

    /**
     * Returns the record of the first selected row in component order, or null when none is
     * selected, which both removePhone and editPhone report as no selection.
     */
    private Record findSelectedPhone() {
        for (int i = 0; i < this.rootPanel.getComponentCount(); i++) {
            Component componentAt = this.rootPanel.getComponent(i);
            if (componentAt instanceof SelectableRow) {
                SelectableRow selectableRow = (SelectableRow) componentAt;
                if (selectableRow.isSelected()) {
                    return (Record) this.rowToPhone.get(selectableRow);
                }
            }
        }
        return null;
    }

    /**
     * Creates rootPanel, so it must run before initPhones, and after initComponents so the three
     * buttons added here are already built.
     */
    private void buildLayout() {
        Panel panel = new Panel(BoxLayout.border());
        this.rootPanel = panel;
        panel.setOpaque(true);
        this.rootPanel.setFocusable(false);
        Panel panel2 = new Panel(new BorderLayout());
        Border withBorder = Border.withBorder(1, Colors.lightGray);
        Border zero = Border.zero();
        panel2.getStyle().setMargin(Border.of(withBorder, zero, zero, zero));
        panel2.getStyle().setAlignment((byte) 2);
        panel2.getStyle().setInsets(0, 0, 1, 1);
        // One row of three equal cells holds the buttons in the order new, edit, remove.
        Panel panel3 = new Panel(new GridLayout(1, 3));
        Style style = panel3.getStyle();
        style.setAlignment((byte) 2);
        style.setInsets(0, 1, 0, 0);
        panel3.addComponent(this.newButton);
        panel3.addComponent(this.editButton);
        panel3.addComponent(this.removeButton);
        panel2.addComponent("Center", panel3);
        // The phone rows fill the centre and the button bar sits below them.
        setLayout(new BorderLayout());
        addComponent("Center", this.rootPanel);
        addComponent("South", panel2);
    }

    /**
     * Null until a successful add or edit; removals do not change it.
     */
    public String getPhoneString() {
        return this.phoneString;
    }

    public RecordSet getPhones() {
        return this.phones;
    }

    /**
     * Returns -1 when nothing was changed, otherwise 1.
     */
    public int getChanged() {
        return this.changed;
    }

    /**
     * l is stored as personId and l2 as secondaryId; str2 is the fallback phone string parsed when
     * recordSet is null or empty.
     */
    public PhoneEditor(Session2 session2, String str, Long l, Long l2, RecordSet recordSet, String str2) {
        setTitle(str);
        this.session = session2;
        this.secondaryId = l2;
        this.personId = l;
        this.phones = recordSet;
        this.initialPhoneString = str2;
        // Called before the components are built, with this panel and the value 1.
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        initComponents();
        buildLayout();
        initPhones();
    }

    /**
     * Same value as getChanged: 1 after any successful change, otherwise -1.
     */
    public int getResult() { return getChanged(); }

    /**
     * Same value as getPhoneString, so it stays null when the user only removed phones.
     */
    public String getTelephoneText() { return getPhoneString(); }

    /**
     * Returns the live phones set that this editor keeps changing, not a separate list.
     */
    public RecordSet getTelephones() { return getPhones(); }
}
