/*
 * Builds a search screen that takes a branch, a department type and a reference time, runs a
 * server query with them and opens a ShiftPanel on the results. The constructor fills the branch
 * list from the current user's profile. It fills the department types from cached constants,
 * optionally narrowed by a system parameter, and seeds the reference time five minutes ahead.
 * onShow seeds that time again each time the screen is shown. openSchedule rejects a time earlier
 * than the current minute before querying. The back button defers to whatever back action the
 * current screen holds when pressed.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class TeamSearchPanel extends StatusPanel {
    public final int initialState;
    public final int initialMode;
    private int selectedIndex;
    private DialogFactory formBuilder;
    Session2 session;
    private Button2 searchButton;
    private Button2 backButton;
    private SettingsHandler settingsAction;
    private final Button2 settingsButton;
    private DialogFactory.ListDialog branchFilter;
    /**
     * The index -1 is what openSchedule treats as no department type chosen.
     */
    private DialogFactory.MapSelectDialog departmentTypeFilter;
    /**
     * Read through getReferenceTimeField; onShow overwrites its value each time the screen
     * appears.
     */
    private CalendarField referenceTimeField;
    private Panel centerPanel;

    public TeamSearchPanel(Session2 session0, String string) {
        this.initialState = 0;
        this.initialMode = 1;
        this.selectedIndex = 0;
        this.formBuilder = new DialogFactory();
        this.setTitle(string);
        // Assigned before the filters are built, because loadDepartmentTypes reads the session
        // through CacheManager.
        this.session = session0;
        this.searchButton = this.createSearchButton();
        this.backButton = this.createBackButton();
        this.settingsAction = new SettingsHandler();
        this.settingsButton = this.createSettingsButton();
        // Keys are branch IDs and labels are branch names, in profile record order.
        this.branchFilter = this.formBuilder.createListDialogWithFlags("Filial", this.loadBranches(), true, true);
        // The dialog is still created when loading fails, because loadDepartmentTypes then returns
        // an empty map.
        this.departmentTypeFilter = this.formBuilder.createIndexedDialog("Tipo de Setor", this.loadDepartmentTypes(), true);
        // the reference time defaults to five minutes from now
        Date date = new Date();
        date.setTime(date.getTime() + 300000L);
        // Starts with the time computed above, which onShow replaces whenever the screen is shown.
        this.referenceTimeField = new CalendarField("Hor\u00e1rio de Refer\u00eancia", date, 0, true);
        this.centerPanel = new Panel(BoxLayout.vertical());
        this.centerPanel.setScrollable(true);
        this.centerPanel.getStyle().setPaddingUnit((byte) 2);
        this.centerPanel.getStyle().setPadding(0, 0, 1, 1);
        this.centerPanel.addComponent(this.branchFilter);
        this.centerPanel.addComponent(this.departmentTypeFilter);
        this.centerPanel.addComponent(this.referenceTimeField);
        // One row of three columns holds search, back and settings, in the order they are added
        // below.
        Panel panel = new Panel(new GridLayout(1, 3));
        Style style = panel.getStyle();
        style.setPaddingUnit((byte) 2);
        style.setPadding(1, 1, 1, 1);
        panel.addComponent(this.searchButton);
        panel.addComponent(this.backButton);
        panel.addComponent(this.settingsButton);
        Panel panel2 = new Panel(new BorderLayout());
        Border spacing = Border.line(1, Colors.lightGray);
        Border spacing2 = Border.empty();
        // The light gray line is the first part of the compound border and the other three are
        // empty. This marks the button bar off from the filters.
        panel2.getStyle().setBorder(Border.compound(spacing, spacing2, spacing2, spacing2));
        panel2.getStyle().setPaddingUnit((byte) 2);
        panel2.getStyle().setPadding(0, 0, 3, 3);
        panel2.addToRegion("Center", panel);
        this.setLayout(new BorderLayout());
        // Filters fill the centre region and the button bar sits in the south region.
        this.addToRegion("Center", this.centerPanel);
        this.addToRegion("South", panel2);
    }

    /**
     * Each press runs the back action of the screen that is current at that moment, with a null
     * event. That screen must have a back action set.
     */
    private Button2 createBackButton() {
        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.create('\ue5c4', style).resize(100);
        Button2 button2 = new Button2("Voltar", (Icon)icon);
        button2.getStyle().setAlignment(4);
        button2.setTextPosition(2);
        Style style2 = button2.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setBgColor(ColorPalette.colorForestGreen);
        style2.setFgColor(Colors.white);
        Style style3 = button2.getDisabledStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setBgColor(Colors.lightGray);
        style3.setFgColor(Colors.lightGray);
        button2.getStyle().setAlignment(4);
        button2.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });
        return button2;
    }

    /**
     * Styled like the back button, plus a selected style and extra padding. Every press starts a
     * new search through openSchedule.
     */
    private Button2 createSearchButton() {
        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.create('\ue8b6', style).resize(100);
        Button2 button2 = new Button2("Pesquisar", (Icon)icon);
        button2.setTextPosition(2);
        button2.getStyle().setAlignment(4);
        Style style2 = button2.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setBgColor(ColorPalette.colorForestGreen);
        style2.setFgColor(Colors.white);
        Style style3 = button2.getDisabledStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setBgColor(Colors.lightGray);
        style3.setFgColor(Colors.lightGray);
        Style style4 = button2.getSelectedStyle();
        style4.setFont(Font.create(64, 0, 8));
        style4.setBgColor(Colors.lightGray);
        style4.setFgColor(Colors.lightGray);
        button2.getStyle().setPaddingUnit((byte) 2);
        button2.getStyle().setPadding(0, 0, 0, 1);
        button2.getStyle().setAlignment(4);
        button2.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                TeamSearchPanel.this.openSchedule();
            }
        });
        return button2;
    }

    /**
     * The pressed style keeps a light gray foreground. Presses pass their event on to the
     * SettingsHandler action.
     */
    private Button2 createSettingsButton() {
        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.create('\ue8b8', style).resize(100);
        Button2 button2 = new Button2("Ajustes", (Icon)icon);
        button2.setTextPosition(2);
        Style style2 = button2.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setBgColor(ColorPalette.colorForestGreen);
        style2.setFgColor(Colors.lightGray);
        Style style3 = button2.getDisabledStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setBgColor(Colors.lightGray);
        style3.setFgColor(Colors.lightGray);
        button2.getStyle().setAlignment(4);
        button2.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                TeamSearchPanel.this.settingsAction.getAction().actionPerformed(actionEvent);
            }
        });
        return button2;
    }

    /**
     * Returns department-type code to label. It is empty on missing constants or any failure,
     * whole when the filter parameter is unset, and otherwise only the listed codes. Example:
     * constants {4, 7, 8} with parameter "8|4" give 4 and 8, and a token "5" matches nothing and
     * is dropped. The result is a HashMap, so the parameter's order is not kept.
     */
    private HashMap loadDepartmentTypes() {
        try {
            HashMap hashMap2 = CacheManager.getConstants(this.session, "K_GLB_DEPARTMENT_TYPE", true);
            if (hashMap2 == null || hashMap2.isEmpty()) {
                return new HashMap();
            }
            HashMap hashMap3 = new HashMap();
            // "." is the fallback when the parameter is absent, and it means no filtering.
            String string = CacheManager.getSystemParameter(this.session, "IWMOBILE_DEPARTMENTTYPE_FILTER", ".");
            if (string.equals(".")) return hashMap2;
            // keep only the department types listed in the "|"-separated filter parameter
            StringTokenizer stringTokenizer = new StringTokenizer(string, "|");
            while (stringTokenizer.hasMoreTokens()) {
                String string2 = stringTokenizer.nextToken().trim();
                Set<Integer> set = (Set<Integer>) hashMap2.keySet();
                for (Integer n : set) {
                    // A non-numeric token makes parseInt throw NumberFormatException. The catch
                    // below then discards every type, not just that token.
                    if (n.intValue() != Integer.parseInt(string2)) continue;
                    hashMap3.put(n, (String)hashMap2.get(n));
                    break;
                }
            }
            return hashMap3;
        }
        catch (Exception exception) {
            // The message box shows the exception's own text. An empty map keeps the constructor
            // going.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, exception.getMessage());
            return new HashMap();
        }
    }

    /**
     * Maps each branch record's Long "ID" to its "Name" string, keeping record order. A null
     * record set or one with no records gives an empty map.
     */
    private LinkedHashMap loadBranches() {
        RecordSet recordSet = IwMobileApp.getInstance().getContext().getUser().getProfile().getBranches();
        LinkedHashMap<Long, String> linkedHashMap = new LinkedHashMap<Long, String>();
        if (recordSet == null) return linkedHashMap;
        try {
            try {
                if (recordSet.records.size() <= 0) return linkedHashMap;
                for (Record record : recordSet.records) {
                    // A wrong type or a missing field ends the loop through the catch below.
                    // Branches added before it stay. A repeated ID keeps its first position but
                    // takes the later name.
                    linkedHashMap.put((Long) record.getField("ID").getValue(), record.getField("Name").getString());
                }
            }
            catch (Exception exception) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, exception.getMessage());
            }
        }
        catch (Throwable throwable) {
            // any other failure leaves the branch list as filled so far
        }
        return linkedHashMap;
    }

    /**
     * Validates all three filters and rejects a reference time before the current minute. It then
     * queries the server and opens ShiftPanel on a non-empty result, or else shows a message and
     * stays here.
     */
    private void openSchedule() {
        // Read once and used both for the minute comparison and for the GOALDATE field.
        Date date = this.getReferenceTimeField();
        // Any missing filter stops the search with a message before the time check or the query.
        if (this.getBranchFilter() == null || this.getDepartmentTypeFilter() == -1 || this.getReferenceTimeField() == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha todos os campos de filtro para pesquisar ...");
            return;
        }
        // compare both times with seconds and milliseconds cleared
        Date date2 = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date2);
        calendar.set(14, 0);
        calendar.set(13, 0);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date);
        calendar2.set(14, 0);
        calendar2.set(13, 0);
        // Example: at 14:07:50 the current value becomes 14:07:00. A reference of 14:07:05 also
        // becomes 14:07:00 and passes because it is not less. A reference of 14:06:59 becomes
        // 14:06:00 and is rejected.
        if (calendar2.getTime().getTime() < calendar.getTime().getTime()) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A data e hora de refer\u00eancia n\u00e3o pode ser menor do que a data e hora corrente.");
            return;
        }
        // Captured before ShiftPanel is shown, so its back action returns to the screen current at
        // the click.
        final Screen screen = Application.getInstance().getCurrentScreen();
        Record record = new Record();
        record.add(new DataField("IDHEALTHPROVIDER", "Long", this.getBranchFilter()));
        record.add(new DataField("DEPARTMENTTYPE", "Integer", Integer.valueOf(this.getDepartmentTypeFilter())));
        // GOALDATE carries the time as entered, seconds included, not the truncated copy used for
        // the check. The request record goes to ShiftPanel along with the results.
        record.add(new DataField("GOALDATE", "Date", date));
        final RecordSet recordSet = new RecordSet();
        recordSet.add(record);

        try {
            RecordSet recordSet2 = ComponentFactory.runQuery(this.session, 172L, -479, recordSet);
            // A null result and an empty result both end in the "no records" message.
            if (recordSet2 != null && !recordSet2.records.isEmpty()) {
                Screen screen2 = new ShiftPanel(this.session, "Escala das Equipes", recordSet, recordSet2);
                screen2.setTransitionIn(CommonTransitions.defaultTransition());
                screen2.setTransitionOut(CommonTransitions.defaultTransition());
                screen2.setBackAction(new Action("Voltar"){

                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        screen.showBack();
                    }
                });
                screen2.show();
                return;
            }
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro encontrado.");
            return;
        }
        catch (Exception exception) {
            // Catches failures from the query and from building or showing ShiftPanel, with the
            // exception's message in brackets.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execu\u00e7\u00e3o da pesquisa.\n[" + exception.getMessage() + "]");
        }
    }

    @Override
    protected void onShow() {
        Date date = new Date();
        date.setTime(date.getTime() + 300000L);
        this.referenceTimeField.setValue(date);
    }

    public int getDepartmentTypeFilter() {
        // The dialog's index is returned unchanged; openSchedule sends it as DEPARTMENTTYPE.
        return this.departmentTypeFilter.getIndex();
    }

    public Date getReferenceTimeField() {
        // Returns the field's date, or null when it holds none.
        if (this.referenceTimeField.getDate() != null) {
            return this.referenceTimeField.getDate();
        }
        Date date = null;
        return date;
    }

    public Long getBranchFilter() {
        // Returns the selected branch ID, or null when nothing is selected.
        if (this.branchFilter.getValue() != null) {
            return this.branchFilter.getValue();
        }
        Long l = null;
        return l;
    }

}
