/*
 * Shows one admission's vaccine records as a scrollable list of selectable rows, with a button bar
 * below for searching, viewing details, adding a vaccination, registering a dose and opening
 * settings. The constructor creates the buttons, then the layout that places them, then starts the
 * first query. Each later search, save or changed detail view calls loadRecords again, which
 * clears the list, disables the selection-bound buttons, shows a loading animation and queries the
 * session filtered by the session's id. On success, populateRows builds one expandable row per
 * record and stores each row's record in rowRecords, which getSelectedRecord and
 * updateButtonStates read.
 */
package app.activity;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.pdf.SettingsHandler;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.ButtonGroup;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import ui.Stroke;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.RoundRectBorder;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import util.IOUtils;
import app.admission.StatusPanel;
import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extends StatusPanel, whose getParentScreen is used to hide the loading state when a query
 * finishes.
 */
public class VaccineListPanel extends StatusPanel {
    
    private Button2 registerButton;
    private Button2 settingsButton;
    private SettingsHandler settingsHandler;
    /**
     * Holds the loading animation, nothing, or one SelectableRow per record; each reload empties
     * it first, so getSelectedRecord only sees rows from the latest query.
     */
    Panel listPanel;
    /**
     * Last map returned by the query service; the error callback resets it to null.
     */
    private Map<String, RecordSet> queryResult;
    private Icon greenTickIcon;
    /**
     * Content panels for the current result, in the same order as its records, so index i in
     * populateRows matches the i-th record.
     */
    Panel[] rowPanels;
    private Button2 searchButton;
    private Button2 newButton;
    private Button2 detailButton;
    /**
     * Maps each SelectableRow in listPanel to its Record; getSelectedRecord looks the selected row
     * up here, so loadRecords clears it whenever the rows are rebuilt.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap();
    /**
     * Last non-empty rsResult; an empty answer leaves the previous value in place.
     */
    private RecordSet resultSet = null;
    Session2 session;
    private final String moduleTitle;
    /**
     * The order of the calls below matters: buildLayout places the button fields that initButtons
     * creates, and the first load needs listPanel from buildLayout and the buttons touched by
     * updateButtonStates.
     */
    public VaccineListPanel(Session2 session, String strName, String moduleTitle) {
        this.setTitle(strName);
        this.session = session;
        this.moduleTitle = moduleTitle;
        {
            IwMobileApp.getInstance().showDebugMenu(this, 1);
            setOpaque(false);
            this.initButtons();
            {
                this.buildLayout();
            }

            this.loadInitialData();
        }

    }
    
    /**
     * Returns a flow panel that holds the green tick only when the record has no next programmed
     * date; when a date is set the panel is empty. greenTickIcon must already be loaded by
     * initButtons.
     */
    private Panel buildDoseStatus(Record record) throws Exception
    {
        Panel panel6 = new Panel(BoxLayout.createFlowLayout());
        Date nextDate = (Date)record.getField("NEXTPROGRAMMEDDATE").getValue();
        if (nextDate == null) {
            Component okbtn = new Button2(greenTickIcon);
            okbtn.getStyle().setHeight(0);
            panel6.add(okbtn);
        }
        
        return panel6;
    }
    
    /**
     * Builds the detail button disabled, so nothing can be opened before a row is selected;
     * updateButtonStates enables it. The icon built from the shared style is finally replaced by a
     * glyph drawn in the button's own font.
     */
    private Button2 createDetailButton()
    {
        Style localStyle = StyleFactory.getInstance().createStyle("Button");
        localStyle.setBackground(ColorPalette.colorForestGreen);
        localStyle.setForeground(ColorPalette.colorForestGreen);
        localStyle.setGap(4);
        IconFactory iconfactory2 = IconFactory.createIcon('\ue745', localStyle);
        Icon icon4 = iconfactory2.scale(100);
        Button2 button3 = new Button2("Detalhar", icon4);
        button3.setIconPosition(2);
        button3.getStyle().setGap(4);
        Style localStyle2 = button3.getNormalStyle();
        localStyle2.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle2.setForeground(ColorPalette.colorForestGreen);
        localStyle2.setBackground(Colors.white);
        Style localStyle3 = button3.getFocusStyle();
        localStyle3.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle3.setForeground(Colors.lightGray);
        localStyle3.setBackground(Colors.lightGray);

        Style localStyle4 = button3.getPressedStyle();
        localStyle4.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle4.setForeground(Colors.lightGray);
        localStyle4.setBackground(Colors.lightGray);

        button3.getStyle().setAlignment((byte)2);
        button3.getStyle().setMargin(1, 1, 1, 1);
        button3.getStyle().setGap(4);
        button3.setAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionevent)
            {
                VaccineListPanel.this.openDetails();
            }

        });
        button3.setEnabled(false);
        button3.setIcon(ComponentFactory.glyphIcon(button3.getFont(), '\ue745'));
        return button3;
    }

    /**
     * Built like the other bar buttons but without a pressed style, alignment or margin;
     * updateButtonStates never changes its enabled state, so it can be clicked with or without a
     * selection.
     */
    private Button2 createNewButton()
    {
        Style localStyle = StyleFactory.getInstance().createStyle("Button");
        localStyle.setBackground(ColorPalette.colorForestGreen);
        localStyle.setForeground(ColorPalette.colorForestGreen);
        localStyle.setGap(4);
        IconFactory iconfactory2 = IconFactory.createIcon('\ue89c', localStyle);
        Icon icon4 = iconfactory2.scale(100);
        Button2 button2 = new Button2("Novo", icon4);

        button2.getStyle().setGap(4);
        button2.setIconPosition(2);

        Style localStyle5 = button2.getNormalStyle();
        localStyle5.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle5.setForeground(ColorPalette.colorForestGreen);
        localStyle5.setBackground(Colors.white);

        Style localStyle6 = button2.getFocusStyle();
        localStyle6.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle6.setForeground(Colors.lightGray);
        localStyle6.setBackground(Colors.lightGray);

        button2.getStyle().setGap(4);
        button2.setAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionevent)
            {
                VaccineListPanel.this.openNewVaccineDialog();
            }

        });
        return button2;
    }

    /**
     * Builds the register button; after every load or row click, updateButtonStates leaves it
     * enabled only while the selected record still has doses left.
     */
    private Button2 createRegisterButton()
    {
        Style localStyle = StyleFactory.getInstance().createStyle("Button");
        localStyle.setBackground(ColorPalette.colorForestGreen);
        localStyle.setForeground(ColorPalette.colorForestGreen);
        localStyle.setGap(4);
        IconFactory iconfactory2 = IconFactory.createIcon('\uf23a', localStyle);
        Icon icon4 = iconfactory2.scale(100);
        Button2 button4 = new Button2("Reg. Realização", icon4);
        button4.setIconPosition(2);

        button4.getStyle().setGap(4);
        Style localStyle2 = button4.getNormalStyle();
        localStyle2.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle2.setForeground(ColorPalette.colorForestGreen);
        localStyle2.setBackground(Colors.white);

        Style localStyle3 = button4.getFocusStyle();
        localStyle3.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle3.setForeground(Colors.lightGray);
        localStyle3.setBackground(Colors.lightGray);

        Style localStyle4 = button4.getPressedStyle();
        localStyle4.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle4.setForeground(Colors.lightGray);
        localStyle4.setBackground(Colors.lightGray);

        button4.getStyle().setAlignment((byte)2);
        button4.getStyle().setMargin(1, 1, 1, 1);
        button4.getStyle().setGap(4);

        button4.setAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionevent)
            {
                VaccineListPanel.this.registerRealization();
            }

        });
        return button4;
    }

    /**
     * Clicking the search button runs loadRecords again, discarding the current rows and
     * selection.
     */
    private Button2 createSearchButton()
    {
        Style localStyle = StyleFactory.getInstance().createStyle("Button");
        localStyle.setBackground(ColorPalette.colorForestGreen);
        localStyle.setForeground(ColorPalette.colorForestGreen);
        localStyle.setGap(4);
        IconFactory iconfactory2 = IconFactory.createIcon('\ue8b6', localStyle);
        Icon icon4 = iconfactory2.scale(100);

        Button2 button = new Button2("Pesquisar", icon4);
        button.getStyle().setGap(4);

        button.setIconPosition(2);

        Style localStyle5 = button.getNormalStyle();
        localStyle5.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle5.setForeground(ColorPalette.colorForestGreen);
        localStyle5.setBackground(Colors.lightGray);

        Style localStyle6 = button.getFocusStyle();
        localStyle6.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle6.setForeground(Colors.lightGray);
        localStyle6.setBackground(Colors.lightGray);

        button.getStyle().setAlignment((byte)2);
        button.getStyle().setMargin(1,1,1,2);
        button.getStyle().setGap(4);

        button.setAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionevent)
            {
                VaccineListPanel.this.loadRecords();
            }

        });

        return button;
    }

    /**
     * Clicks are forwarded to the handler's settings action, so settingsHandler must exist first;
     * initButtons creates it before this button.
     */
    private Button2 createSettingsButton()
    {
        Style localStyle = StyleFactory.getInstance().createStyle("Button");
        localStyle.setBackground(ColorPalette.colorForestGreen);
        localStyle.setForeground(ColorPalette.colorForestGreen);
        localStyle.setGap(4);
        IconFactory iconfactory2 = IconFactory.createIcon('\ue8b8', localStyle);
        Icon icon4 = iconfactory2.scale(100);

        Button2 button1 = new Button2("Ajustes", icon4);
        button1.setIconPosition(2);

        Style localStyle2 = button1.getNormalStyle();
        localStyle2.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle2.setForeground(ColorPalette.colorForestGreen);
        localStyle2.setBackground(Colors.lightGray);

        Style localStyle3 = button1.getFocusStyle();
        localStyle3.setBorder(Font.createRoundedBorder(64, 0, 8));
        localStyle3.setForeground(Colors.lightGray);
        localStyle3.setBackground(Colors.lightGray);
        button1.getStyle().setGap(4);

        button1.setAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionevent)
            {
                settingsHandler.getSettings().actionPerformed(actionevent);
            }

        });

        return button1;
    }

    /**
     * Remaining doses are the expected count in DOSENUMBER minus the filled realized-date fields.
     */
    private int countRemainingDoses(Record record)
    {
        Integer doseNumber = (Integer)record.getField("DOSENUMBER").getValue();
        int doses = 0;
        // Counts the six fields REALIZEDDATE1 to REALIZEDDATE6; each non-null value counts as one
        // dose given.
        for (int j5 = 1; j5 < 7; j5++)
        {
            Date realizedDate = (Date)record.getField("REALIZEDDATE"+j5).getValue();
            if (realizedDate != null) {
                doses++;
            }
        }

        // Example: DOSENUMBER 3 with REALIZEDDATE1 and REALIZEDDATE2 filled gives 3 - 2 = 1. The
        // result drops below zero when more dates are filled than DOSENUMBER allows.
        return doseNumber  - doses;
    }

    /**
     * Scans listPanel's children in order and returns the record of the first selected row found;
     * returns null when no row is selected or the list holds only the loading animation.
     */
    private Record getSelectedRecord() {
        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            Component c = listPanel.getComponent(i);
            if (c instanceof SelectableRow) {
                SelectableRow row = (SelectableRow) c;
                if (row.isSelected()) {
                    return (Record) rowRecords.get(row);
                }
            }
        }
        return null;
    }

    /**
     * Puts the scrollable list in the centre and a one-row grid of buttons at the bottom.
     */
    private void buildLayout() {
        listPanel = new Panel(BoxLayout.createBorderLayout());
        listPanel.setOpaque(true);
        listPanel.setFocusable(false);
        listPanel.setScrollable(true);

        Border border = Border.of(2, Colors.lightGray);
        Border zeroSpacing = Border.none();
        // The padding combines one light-gray border of width 2 with three empty ones.
        Border panelPadding = Border.combine(border, zeroSpacing, zeroSpacing, zeroSpacing);

        Panel buttonPanel = new Panel(new BorderLayout());

        buttonPanel.getStyle().setPadding(panelPadding);


        buttonPanel.getStyle().setAlignment((byte)2);
        buttonPanel.getStyle().setMargin(1, 0, 0, 0);
        Panel container = null;

        // The column count must match the buttons added below: 2 when the online service is ready
        // (search and detail only), otherwise 5 with new, register and settings added.
        int numcols = IwMobileApp.getInstance().isOnlineServiceReady() ? 2 : 5;
        container = new Panel(new GridLayout(1, numcols));

        container.getStyle().setAlignment((byte)2);
        container.getStyle().setMargin(1, 1, 0, 0);

        container.add(this.searchButton);
        container.add(this.detailButton);

        if (!IwMobileApp.getInstance().isOnlineServiceReady()) {
            container.add(this.newButton);
            container.add(this.registerButton);
            container.add(this.settingsButton);
        }
        buttonPanel.add("Center", container);

        this.setLayoutFor(new BorderLayout());
        this.add("Center", listPanel);
        this.add("South", buttonPanel);
    }
    /**
     * Opens the new-vaccination form. On confirm it saves only if the vaccine is cyclic, then
     * reloads the list and returns from the form.
     */
    private void openNewVaccineDialog() {
        try {
            // Read before the form is shown, so it refers to the screen that was current when the
            // button was pressed.
            final Screen screen = Application.getInstance().getCurrentScreen();
            final VaccinationPanel vaccinationPanel = new VaccinationPanel(this.session, "Nova Vacinação", session.getId(), moduleTitle);
            vaccinationPanel.show();
            vaccinationPanel.setCallback(new Action(translate("TT_Back")) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    int res = vaccinationPanel.getResult();
                    // A cancelled form skips saving and goes straight to screen.goBack().
                    if (res != vaccinationPanel.RESULT_CANCEL) {
                        try {
                            RecordSet rs = vaccinationPanel.buildVaccinationRecords();
                            // Only the first built record is checked. If the set is empty, get(0)
                            // throws and the catch below shows the message.
                            Record r = (Record) rs.records.get(0);
                            // A non-cyclic vaccine gets message code 7111 and the method returns
                            // before goBack, so the form stays open. The same happens after any
                            // exception below.
                            if (isCyclicVaccine(r)) {
                                ComponentFactory.saveRecordSet(session, "CAPVACCINECARD", rs);
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                                loadRecords();

                            } else {
                                MessageBox.showWithCode(MessageType.ATTENTION, DialogOptions.OK, 7111);
                                return;
                            }

                        } catch (Exception ex) {
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                            return;
                        }
                    }
                    screen.goBack();
                }
            });
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    /**
     * Collapses every other row's content panels to height 30 without changing their selection
     * flag; the row action calls it before resizing the clicked row.
     */
    final void deselectOtherRows(SelectableRow selectedRow) {
        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            Component c = listPanel.getComponent(i);
            if (c instanceof SelectableRow && c != selectedRow) {
                for (int j = 0; j < ((SelectableRow) c).getComponentCount(); j++) {
                    if (((SelectableRow) c).getComponent(j) instanceof Panel) {
                        ((SelectableRow) c).getComponent(j).
                                getStyle().setHeight(30);
                    }
                }
            }
        }
    }

    /**
     * Starts from an empty row map before the first query. Exceptions thrown synchronously while
     * setting up the query are shown in a message box.
     */
    private void loadInitialData()
    {
        try {
            rowRecords = new LinkedHashMap();
            this.loadRecords();

        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    private void initButtons()
    {

        this.searchButton = this.createSearchButton();
        this.newButton = this.createNewButton();
        this.detailButton = this.createDetailButton();
        this.registerButton = this.createRegisterButton();
        settingsHandler = new SettingsHandler();
        settingsButton = createSettingsButton();

        // Loaded once and scaled to width 60; buildDoseStatus puts it on each row whose next
        // programmed date is empty.
        greenTickIcon = IwMobileApp.getInstance().getResources().getImageCatalog().getImage("Green_tick.png");
        greenTickIcon = greenTickIcon.scaledToWidth(60);
    }

    /**
     * Opens the dose form for the selected record, or shows a hint when nothing is selected.
     */
    private void registerRealization()
    {
        final Record record = getSelectedRecord();

        if (record == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma vacina para registrar a realização");
        } else {
            final Screen screen = Application.getInstance().getCurrentScreen();
            final VaccineDoseForm form = new VaccineDoseForm(this.session, "Registrar vacinação", this.moduleTitle, record);
            form.setCallback(new Action(translate("TT_Back")) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    int res = form.getResult();

                    // On success it saves, reloads and leaves the form. On either error path it
                    // returns before goBack, so the user stays on the form to retry.
                    if (res != form.RESULT_CANCEL) {
                        try {

                            final RecordSet rs = form.buildRecordSet();
                            ComponentFactory.saveRecordSet(session, "CAPVACCINECARD", rs);

                            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                            loadRecords();
                            screen.goBack();

                        } catch (ServiceException ex) {
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao efetuar a operação.\n\n(" + ComponentFactory.formatError(ex.getCode()) + ")");
                            return;

                        } catch (Exception ex) {
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                            return;
                        }

                    } else {
                        screen.goBack();

                    }
                }
            });

            // The callback is attached before show, so it is in place when the form first appears.
            form.show();

        }
    }

    /**
     * Reloads the list for the admission given by session.getId(). The result arrives through the
     * callback, which builds the rows or shows an empty or error state.
     */
    private void loadRecords() {
        // Limpa o resultado anterior
        listPanel.removeAll();
        listPanel.repaint();
        rowRecords.clear();
        
        // Passing true disables the detail and register buttons because the old selection
        // disappears with the old rows.
        this.updateButtonStates(true);

        // The filter is one record with a single Long field, IDADMISSION, set from the session id.
        DataField f = new DataField("IDADMISSION", "Long", Long.valueOf(this.session.getId()));
        Record filterRecord = new Record();
        filterRecord.add(f);
        RecordSet rsfilter = new RecordSet();
        rsfilter.add(filterRecord);

        // The query parameters are fixed keys expected by the service call below; only rsFilter
        // changes between calls.
        Map<String, Object> searchData = new HashMap<String, Object>();
        searchData.put("ID", 0L);
        searchData.put("FormID", 1039L);
        searchData.put("KeyIndex", 608);
        searchData.put("rsFilter", rsfilter);
        searchData.put("rsInput", new RecordSet());

        ServiceCallback<Map<String, RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>() {

            @Override
            public void onSuccess(Map<String, RecordSet> response) {

                queryResult = response;
                // Rows are built only when the map, its rsResult entry and that entry's records
                // are all present and non-empty; every other answer is handled as an empty result.
                if (queryResult != null && queryResult.get("rsResult") != null && !queryResult.get("rsResult").records.isEmpty()) {
                    
                    resultSet = queryResult.get("rsResult");

                    populateRows(resultSet);
                    
                } else {
                    // Clearing here also removes the loading animation. A failing toast is ignored
                    // so that hideLoading below still runs.
                    listPanel.removeAll();
                    try {
                        
                        Toast.makeText(IwMobileApp.getInstance().getContext(), "Nenhum registro retornado", 0).show();
                        
                    } catch (Exception ex) {
                    }
                    
                }
                // Runs in both branches, so the loading state ends whether or not rows came back.
                getParentScreen().hideLoading();
            }

            @Override
            public void onError(ServiceError error) {
                // The error path clears the list and the loading state before reporting the code
                // and message.
                listPanel.removeAll();
                listPanel.repaint();
                getParentScreen().hideLoading();
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getCode() + "\n" + error.getMessage());
                queryResult = null;
            }
        };

        // The animation is placed in listPanel; the removeAll in onSuccess, onError or
        // buildRowPanels removes it again.
        showLoadingIndicator();

        // Only the toast text depends on this flag; the same execute call below runs either way.
        boolean onlineCheck = session.isOnline();

        try {
            if (onlineCheck)
            {
                Toast.makeText(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 0).show();
            } else {
                Toast.makeText(IwMobileApp.getInstance().getContext(), "Dados buscados do Cache ...", 0).show();
            }

        } catch (Exception ez) {

        }

        // The results or the error come back through the callback built above.
        session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", searchData, callback);
    }

    /**
     * Replaces the list content with a blank button stacked with the Running.gif animation. If
     * reading the resource fails, the message is printed and the panel is repainted without the
     * animation.
     */
    private void showLoadingIndicator() {
        try {
            
            listPanel.removeAll();
            
            InputStream stream = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
            Button2 btn = new Button2(" ");
            listPanel.add(BoxLayout.stack(btn, new GifPanel(IOUtils.readStream(stream, 1177720))));
            
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        this.repaint();
    }

    /**
     * Turns the result records into selectable rows, one per record, and fills rowRecords so each
     * row can be mapped back to its record.
     */
    private void populateRows(RecordSet rs) {    

        // A new group per load links only the current rows for selection.
        ButtonGroup group = new ButtonGroup();
        
        if (rs == null || rs.records.isEmpty()) {
            return;
        }
        // Only the first record is checked: if it has an Error field, the search failed, its text
        // is shown and no rows are built.
        DataField fld = rs.records.get(0).getField("Error");
        if (fld != null) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + rs.records.get(0).getField("Error").getString() + "]");
            return;

        }

        // buildRowPanels also empties listPanel, so the loading animation is gone before rows are
        // added.
        rowPanels = buildRowPanels(rs);
        int i = 0;

        for (Record rec : rs.records) {
            
            final Panel contPanel = rowPanels[i];
            
            final SelectableRow row = new SelectableRow();

            row.setView(contPanel);
            row.setSelectable(true);
            row.setGroup(group);
            row.addComponent("Center", contPanel);
            row.setName("Label");
            row.getStyle().setHeight(0);

            // Rows start collapsed at height 30; clicking a row expands its content to 90.
            contPanel.getStyle().setHeight(30);

            // Expande a linha selecionada e recolhe as demais
            row.setAction(evt -> {
                // Other rows are collapsed first, then the clicked row is sized by its own
                // selection state. Clicking again to deselect collapses it back to 30.
                deselectOtherRows(row);
                if (row.isSelected()) {
                    contPanel.getStyle().setHeight(90);
                } else {
                    contPanel.getStyle().setHeight(30);
                }
                listPanel.revalidate();
                // Passing false lets the buttons follow the new selection: detail on if a row is
                // selected, register on only when doses remain.
                updateButtonStates(false);
            });
            
            listPanel.addComponent(row);
            
            // The row instance is the key, so getSelectedRecord must find the same object in
            // listPanel for the lookup to succeed.
            rowRecords.put(row, rec);
            i++;
            
        }

        listPanel.revalidate();

    }

    /**
     * With clear true, both buttons are disabled whatever is selected; otherwise they follow the
     * selected record.
     */
    final void updateButtonStates(boolean clear)
    {
        boolean hasSelection = !clear && (getSelectedRecord() != null);
        detailButton.setEnabled(hasSelection);

        detailButton.setIcon(ComponentFactory.glyphIcon(detailButton.getFont(), '\ue745'));

        detailButton.repaint();

        // Example: a selected record with DOSENUMBER 2 and both REALIZEDDATE1 and REALIZEDDATE2
        // filled gives 0, so registering is disabled while details stay available.
        boolean hasRemainingDose = hasSelection
                ? (countRemainingDoses(getSelectedRecord()) > 0) : false;

        registerButton.setEnabled(hasRemainingDose);

        registerButton.setIcon(ComponentFactory.glyphIcon(registerButton.getFont(), '\uf23a'));

        registerButton.repaint();

    }

    /**
     * Shows the detail card for the selected record, or a hint when nothing is selected.
     */
    private void openDetails() {
        final Record record = getSelectedRecord();
        if (record == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma vacina para ver os detalhes.");
        } else {
            final Screen screen = Application.getInstance().getCurrentScreen();
            final VaccineCardPanel card = new VaccineCardPanel(this.session, "Detalhes da vacinação", this.moduleTitle, record);
            card.setCallback(new Action(translate("TT_Back")) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Leaves the card first, then queries again only when the card reports a
                    // change, so simply viewing a record costs no reload.
                    screen.goBack();
                    if (card.isChanged()) {
                        loadRecords();
                    }
                }
            });
            
            card.show();
        }
    }
    
    /**
     * Builds one content panel per record with its ID, name, dose status, remaining doses and the
     * dates that are present. The returned array runs parallel to rs.records.
     */
    private Panel[] buildRowPanels(RecordSet rs) {
        this.listPanel.removeAll();
        this.listPanel.repaint();
        
        Panel[] contPanel = new Panel[rs.records.size()];
        int i = 0;
        for (Record rec : rs.records) {
            Long idadmission = (Long) rec.getField("ID").getValue();
            Long idvaccine = (Long) rec.getField("IDVACCINE").getValue();
            String vaccinename = rec.getField("VACCINENAME").getString();
            Date nprogrammeddate = (Date) rec.getField("NEXTPROGRAMMEDDATE").getValue();
            Date writeoff = (Date) rec.getField("WRITEOFFDATE").getValue();

            // Lemos as datas de todas as 6 doses
            Date d1 = (Date) rec.getField("REALIZEDDATE1").getValue();
            Date d2 = (Date) rec.getField("REALIZEDDATE2").getValue();
            Date d3 = (Date) rec.getField("REALIZEDDATE3").getValue();
            Date d4 = (Date) rec.getField("REALIZEDDATE4").getValue();
            Date d5 = (Date) rec.getField("REALIZEDDATE5").getValue();
            Date d6 = (Date) rec.getField("REALIZEDDATE6").getValue();

            // Calcula doses restantes
            int remainingDoses = countRemainingDoses(rec);
            // Stays null if building the status throws; BorderLayout.of below then receives null
            // for that slot.
            Panel doseStatusPanel = null;
            try {
                doseStatusPanel = buildDoseStatus(rec);
            } catch (Exception ez) {
            }

            // An empty string marks a missing date; the label blocks below test for emptiness, not
            // for null.
            String nextDose = nprogrammeddate != null ? IwMobileApp.getInstance().formatDate(nprogrammeddate) : "";
            String writeOffStr = writeoff != null ? IwMobileApp.getInstance().formatDateTimeShort(writeoff) : "";

            Panel cont = new Panel(BoxLayout.createBorderLayout());

            cont.getStyle().setAlignment((byte) 2);
            cont.getStyle().setMargin(1, 0, 1, 1);
            
            Component panel3 = new Panel(BoxLayout.createBorderLayout());

            SpanLabel idadmlb = new SpanLabel("ID " + idadmission.toString());
            idadmlb.getStyle().setAlignment((byte) 2);
            idadmlb.getStyle().setMargin(0, 1, 1, 0);
            idadmlb.getTextStyle().setBorder(Font.createRoundedBorder(64, 0, 8));
            idadmlb.getTextStyle().setForeground(ColorPalette.colorTeal);
            idadmlb.getTextStyle().setBackground(Colors.white);

            idadmlb.getTextStyle().setGap(0);
            
            cont.addComponent(idadmlb);
                   
            SpanLabel lb_vaccinename = new SpanLabel(vaccinename);
            lb_vaccinename.getStyle().setAlignment((byte) 2);
            lb_vaccinename.getStyle().setMargin(0, 2, 1, 1);
            
            lb_vaccinename.getTextStyle().setBorder(Font.createRoundedBorder(64, 1, 16));
            lb_vaccinename.getTextStyle().setForeground(ColorPalette.colorNavy);

            lb_vaccinename.getTextStyle().setBackground(Colors.white);
            
            cont.addComponent(BorderLayout.of(lb_vaccinename, doseStatusPanel, null));
            
            SpanLabel doserest = new SpanLabel("Doses restantes: " + remainingDoses);
            doserest.getStyle().setAlignment((byte) 2);
            doserest.getStyle().setMargin(0, 0, 1, 1);

            doserest.getTextStyle().setBorder(Font.createRoundedBorder(64, 1, 0));
            doserest.getTextStyle().setForeground(ColorPalette.colorForestGreen);
            doserest.getTextStyle().setBackground(Colors.lightGray);
            
            cont.addComponent(doserest);

            // The next-dose label appears only when NEXTPROGRAMMEDDATE is set, that is, for the
            // rows that buildDoseStatus leaves without a tick.
            if (!nextDose.isEmpty()) {
                SpanLabel lastDos = new SpanLabel("Data próx dose: " + nextDose);
                lastDos.getStyle().setAlignment((byte) 2);
                lastDos.getStyle().setMargin(1, 0, 1, 1);
                
                lastDos.getTextStyle().setBorder(Font.createRoundedBorder(64, 1, 0));
                lastDos.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lastDos.getTextStyle().setBackground(Colors.white);
                
                cont.addComponent(lastDos);
                
            }
            // Each missing date takes the previous one, so d6 ends up holding the highest-numbered
            // filled date. Example: with only dates 1 and 2 filled, d3 to d6 copy d2 and the label
            // shows dose 2. When d1 is empty, no label is shown even if later dates are filled.
            if (d1 != null) {
                // Usa a data da última dose preenchida
                if (d2 == null) {
                    d2 = d1;
                }
                if (d3 == null) {
                    d3 = d2;
                }
                if (d4 == null) {
                    d4 = d3;
                }
                if (d5 == null) {
                    d5 = d4;
                }
                if (d6 == null) {
                    d6 = d5;
                }
                
                String ldose = IwMobileApp.getInstance().formatDateTimeShort(d6);
                SpanLabel lastDose = new SpanLabel("Última dose realiz.: " + ldose);
                lastDose.getStyle().setAlignment((byte) 2);
                lastDose.getStyle().setMargin(0, 0, 1, 1);
                
                lastDose.getTextStyle().setBorder(Font.createRoundedBorder(64, 1, 0));
                lastDose.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lastDose.getTextStyle().setBackground(Colors.white);

                cont.addComponent(lastDose);

            }
            
            // The write-off label appears only when WRITEOFFDATE is set.
            if (!writeOffStr.isEmpty()) {
                SpanLabel lastDt = new SpanLabel("Data da baixa: " + writeOffStr);
                lastDt.getStyle().setAlignment((byte) 2);
                lastDt.getStyle().setMargin(0, 0, 1, 1);
                
                lastDt.getTextStyle().setBorder(Font.createRoundedBorder(64, 1,0));
                lastDt.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                lastDt.getTextStyle().setBackground(Colors.white);

                cont.addComponent(lastDt);
                
            }

            panel3.getStyle().setAlignment((byte) 2);
            panel3.getStyle().setMargin(0, 1, 1, 1);
            
            // cont2 wraps the label column and is what the row displays and resizes; populateRows
            // overrides its height of 0 with 30 after this method returns.
            Panel cont2 = new Panel(BoxLayout.createBorderLayout());

            contPanel[i] = cont2;
            cont2.add(cont);

            cont2.getStyle().setHeight(0);
            
            Style style = cont2.getStyle();
            
            Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);

            // The steel-blue panel gets a square-cornered stroked outline that separates the rows
            // visually.
            style.setPadding(RoundRectBorder.create().cornerRadius(0).strokeOpacity(10).stroke(stroke));

            cont2.getStyle().setAlignment((byte) 2);
            cont2.getStyle().setMargin(0, 1, 0, 0);
            cont2.getStyle().setBackground(ColorPalette.colorSteelBlue);
            cont2.getStyle().setForeground(ColorPalette.colorTeal);

            i++;
            
        }

        return contPanel;
    }

    /**
     * Asks the query service whether the given vaccine, for the record's admission, has a cycle
     * period; the save in openNewVaccineDialog depends on this answer.
     */
    private boolean isCyclicVaccine(Record rec) throws Exception {
        RecordSet rs = new RecordSet();
        Record data = new Record();

        data.add(new DataField("IDVACCINE", "Long", rec.getField("IDVACCINE").getValue()));
        data.add(new DataField("IDADMISSION", "Long", rec.getField("IDADMISSION").getValue()));

        rs.add(data);

        // The service receives a single record holding IDVACCINE and IDADMISSION copied from the
        // checked record.
        RecordSet rsfilter = ComponentFactory.queryRecords(session, 172L, -1210, rs);

        // Only a non-empty answer whose first CYCLICPERIOD is null means not cyclic. A null or
        // empty answer counts as cyclic, so the save goes ahead.
        if (rsfilter != null && !rsfilter.records.isEmpty() && rsfilter.records.get(0).getField("CYCLICPERIOD").getValue() == null) {
            return false;
        }

        return true;
    }

}
