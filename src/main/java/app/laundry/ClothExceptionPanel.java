/*
 * Lists the exception occurrences recorded for one cloth record and lets the user add or edit an
 * occurrence, or open its images, from a five-button bar. The constructor builds the layout and
 * ends in initialize, which calls reload and then fetchRecords: this clears the list, shows a
 * loading animation and makes an asynchronous server call filtered by the cloth's ID. On success,
 * populateRows has buildRows make one container per record, wraps each container in a
 * SelectableRow and stores the row-to-record pair in rowRecords. The selection is always read back
 * by scanning listPanel's children against rowRecords, and updateButtons runs after each change to
 * the list or the selection. Saving happens in the back action of the ClothExceptionPanel2 editor,
 * which then refetches the list so the saved occurrence can be selected again.
 */
package app.laundry;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Icon;
import ui.ComponentHost;
import ui.Button2;
import ui.Stroke;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Screen for one cloth's occurrences; the editor and image screens it opens return to the screen
 * that was current when they were opened.
 */
public class ClothExceptionPanel extends StatusPanel {
    /**
     * Whole map from the last successful fetch; only its "rsResult" entry is read, and a failed
     * fetch sets it back to null.
     */
    private Map<String, RecordSet> serverResult;
    /**
     * One container per record, in record order, as returned by buildRows; child 0 of each is the
     * summary row and child 1 is the detail panel.
     */
    ui.Panel[] rowPanels;
    /**
     * Child 1 of each rowPanels entry, at the same index; null when buildRows returned no rows,
     * and onRowAction does nothing to details while it is null or empty.
     */
    ui.Panel[] detailPanels;
    /**
     * Maps each SelectableRow in listPanel to its Record, in insertion order; it is cleared on
     * every fetch, so only rows from the latest result can be resolved to records.
     */
    private LinkedHashMap rowRecords;
    /**
     * Last non-empty "rsResult" set; an empty or failed fetch leaves the previous value in place.
     */
    private RecordSet resultSet;
    /**
     * Icon onRowAction puts on a toggle button after the flip when detailPanel.L3() is false;
     * buildDetailPanel also starts every toggle with it.
     */
    Icon expandIcon;
    /**
     * Icon onRowAction puts on a toggle button after the flip when detailPanel.L3() is true.
     */
    Icon collapseIcon;
    /**
     * ID of the record last opened for editing, or null for a new occurrence; the editor's back
     * action refetches with it when the result code is 2.
     */
    Long selectedId;
    Session2 server;
    /**
     * Cloth whose "ID" field filters the fetch and is handed to the editor; that field must hold a
     * Long, or the casts in fetchRecords fail.
     */
    private final Record clothRecord;
    /**
     * Passed unchanged to each OccurrenceImagePanel opened from this screen.
     */
    private final ComponentHost imageSource;
    /**
     * Shown at the center of topPanel and also passed to each OccurrenceImagePanel.
     */
    private final ComponentHost imageTarget;
    private Button2 searchButton;
    private Button2 newButton;
    private Button2 editButton;
    private Button2 imagesButton;
    private Button2 settingsButton;
    private SettingsHandler settingsMenu;
    private ui.Panel topPanel;

    /**
     * Vertical list holding one SelectableRow per record, or the loading animation while a fetch
     * is pending; only SelectableRow children are ever treated as records.
     */
    ui.Panel listPanel;

    /**
     * All five buttons and listPanel must exist before initialize runs, because fetchRecords
     * touches listPanel and updateButtons touches editButton and imagesButton.
     */
    public ClothExceptionPanel(Session2 server, String title, ComponentHost imageSource, ComponentHost imageTarget, Record cloth) {
        this.rowRecords = new LinkedHashMap();
        this.resultSet = null;
        this.expandIcon = this.createIcon('\ue315');
        this.collapseIcon = this.createIcon('\ue313');
        this.selectedId = null;
        this.Bb(title);
        this.Eb(config.CommonTransitions.n());
        this.Fb(config.CommonTransitions.n());
        this.server = server;
        this.clothRecord = cloth;
        this.imageSource = imageSource;
        this.imageTarget = imageTarget;
        imageTarget.l1().n1((byte) 2);
        imageTarget.l1().d1(1, 0, 1, 0);
        IwMobileApp app = IwMobileApp.getInstance();
        app.registerScreen(this, 1);
        this.b9(false);
        this.searchButton = this.createSearchButton();
        this.newButton = this.createNewButton();
        this.editButton = this.createEditButton();
        this.imagesButton = this.createImagesButton();
        this.settingsButton = this.createSettingsButton();
        // Created after the settings button; the button's listener reads this field only when
        // clicked, so the order is harmless.
        this.settingsMenu = new SettingsHandler();
        this.topPanel = new ui.Panel(new layouts.BorderLayout());
        this.topPanel.e7("Center", imageTarget);
        this.topPanel.e7("South", ComponentFactory.createSeparator());
        this.topPanel.a9(false);
        this.topPanel.b9(false);
        this.listPanel = new ui.Panel(layouts.BoxLayout.u());
        this.listPanel.b9(true);
        this.listPanel.a9(false);
        this.listPanel.l1().n1((byte) 2);
        this.listPanel.l1().d1(0, 0, 0, 0);
        // Together with defaultSpacing, it builds the four-sided border given to buttonRow below.
        styles.Border lightSpacing = styles.Border.E(2, Colors.lightGray);
        styles.Border defaultSpacing = styles.Border.p();
        ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
        bottomPanel.l1().n1((byte) 2);
        bottomPanel.l1().d1(1, 0, 0, 0);
        ui.Panel topRow = new ui.Panel(new layouts.BorderLayout());
        topRow.l1().n1((byte) 2);
        topRow.l1().d1(0, 0, 0, 0);
        topRow.e7("North", ComponentFactory.createSeparator());
        // One row of five cells, one for each button added below, in display order: search, new,
        // edit, images, settings.
        ui.Panel buttonRow = new ui.Panel(new layouts.GridLayout(1, 5));
        buttonRow.l1().n1((byte) 2);
        buttonRow.l1().d1(1, 1, 0, 0);
        buttonRow.l1().K0(styles.Border.i(lightSpacing, defaultSpacing, defaultSpacing, defaultSpacing));
        buttonRow.i7(this.searchButton);
        buttonRow.i7(this.newButton);
        buttonRow.i7(this.editButton);
        buttonRow.i7(this.imagesButton);
        buttonRow.i7(this.settingsButton);
        bottomPanel.j7("North", topRow);
        bottomPanel.j7("Center", buttonRow);
        this.V8(new layouts.BorderLayout());
        this.j7("North", this.topPanel);
        this.j7("Center", this.listPanel);
        this.j7("South", bottomPanel);
        // Starts the first fetch; it must stay last because the fetch needs every field set above.
        this.initialize();
    }

    /**
     * Builds an icon from a glyph, using the style named "Button" with both colors set to the
     * primary palette color.
     */
    private Icon createIcon(char glyph) {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.PRIMARY);
        style.Q0(ColorPalette.PRIMARY);
        style.l0(4);
        return ui.IconFactory.m0(glyph, style);
    }

    /**
     * The "Novo" button opens the editor with isNew true. It gets no initial state call and
     * updateButtons never touches it, unlike the edit and images buttons.
     */
    private Button2 createNewButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.PRIMARY);
        style.Q0(ColorPalette.PRIMARY);
        style.l0(4);
        Icon icon = ui.IconFactory.m0('\ue89c', style).c0(100);
        Button2 button = new Button2("Novo", icon);
        button.K7(2);
        button.l1().l0(4);
        styles.Style normal = button.A2();
        normal.S0(ui.Font.B(64, 0, 8));
        normal.Q0(ColorPalette.PRIMARY);
        normal.C0(Colors.white);
        styles.Style pressed = button.f2();
        pressed.S0(ui.Font.B(64, 0, 8));
        pressed.Q0(Colors.lightGray);
        pressed.C0(Colors.lightGray);
        styles.Style focused = button.v1();
        focused.S0(ui.Font.B(64, 0, 8));
        focused.Q0(Colors.lightGray);
        focused.C0(Colors.lightGray);
        button.l1().n1((byte) 2);
        button.l1().d1(1, 1, 1, 2);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent ae) {
                ClothExceptionPanel.this.openOccurrence(true);
            }
        });
        return button;
    }

    /**
     * The "Editar" button opens the editor for the selected row. It starts with B5(false) and a
     * state icon built from n3(), and updateButtons repeats both with the current selection state.
     */
    private Button2 createEditButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.PRIMARY);
        style.Q0(ColorPalette.PRIMARY);
        style.l0(4);
        Icon icon = ui.IconFactory.m0('\ue745', style).c0(100);
        Button2 button = new Button2("Editar", icon);
        button.K7(2);
        button.l1().l0(4);
        styles.Style normal = button.A2();
        normal.S0(ui.Font.B(64, 0, 8));
        normal.Q0(ColorPalette.PRIMARY);
        normal.C0(Colors.white);
        styles.Style pressed = button.f2();
        pressed.S0(ui.Font.B(64, 0, 8));
        pressed.Q0(Colors.lightGray);
        pressed.C0(Colors.lightGray);
        styles.Style focused = button.v1();
        focused.S0(ui.Font.B(64, 0, 8));
        focused.Q0(Colors.lightGray);
        focused.C0(Colors.lightGray);
        button.l1().n1((byte) 2);
        button.l1().d1(1, 1, 1, 1);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent ae) {
                ClothExceptionPanel.this.openOccurrence(false);
            }
        });
        button.B5(false);
        button.i(ComponentFactory.createStateIcon(button.n3(), '\ue745'));
        return button;
    }

    /**
     * The "Imagens" button opens the image screen for the selected occurrence. It starts in the
     * same state as the edit button, and updateButtons keeps the two in step.
     */
    private Button2 createImagesButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.PRIMARY);
        style.Q0(ColorPalette.PRIMARY);
        style.l0(4);
        Icon icon = ui.IconFactory.m0('\ue413', style).c0(100);
        Button2 button = new Button2("Imagens", icon);
        button.K7(2);
        button.l1().l0(4);
        styles.Style normal = button.A2();
        normal.S0(ui.Font.B(64, 0, 8));
        normal.Q0(ColorPalette.PRIMARY);
        normal.C0(Colors.white);
        styles.Style pressed = button.f2();
        pressed.S0(ui.Font.B(64, 0, 8));
        pressed.Q0(Colors.lightGray);
        pressed.C0(Colors.lightGray);
        styles.Style focused = button.v1();
        focused.S0(ui.Font.B(64, 0, 8));
        focused.Q0(Colors.lightGray);
        focused.C0(Colors.lightGray);
        button.l1().n1((byte) 2);
        button.l1().d1(1, 1, 1, 1);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent ae) {
                ClothExceptionPanel.this.openImages();
            }
        });
        button.B5(false);
        button.i(ComponentFactory.createStateIcon(button.n3(), '\ue413'));
        return button;
    }

    /**
     * The "Pesquisar" button refetches the whole list through reload, so no row is reselected
     * afterwards.
     */
    private Button2 createSearchButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.PRIMARY);
        style.Q0(ColorPalette.PRIMARY);
        style.l0(4);
        Icon icon = ui.IconFactory.m0('\ue8b6', style).c0(100);
        Button2 button = new Button2("Pesquisar", icon);
        button.l1().l0(4);
        button.K7(2);
        styles.Style normal = button.A2();
        normal.S0(ui.Font.B(64, 0, 8));
        normal.Q0(ColorPalette.PRIMARY);
        normal.C0(Colors.lightGray);
        styles.Style pressed = button.f2();
        pressed.S0(ui.Font.B(64, 0, 8));
        pressed.Q0(Colors.lightGray);
        pressed.C0(Colors.lightGray);
        button.l1().n1((byte) 2);
        button.l1().d1(1, 1, 1, 2);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent ae) {
                ClothExceptionPanel.this.reload();
            }
        });
        return button;
    }

    /**
     * The "Ajustes" button hands its click event to the menu listener of settingsMenu.
     */
    private Button2 createSettingsButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.PRIMARY);
        style.Q0(ColorPalette.PRIMARY);
        style.l0(4);
        Icon icon = ui.IconFactory.m0('\ue8b8', style).c0(100);
        Button2 button = new Button2("Ajustes", icon);
        button.K7(2);
        styles.Style normal = button.A2();
        normal.S0(ui.Font.B(64, 0, 8));
        normal.Q0(ColorPalette.PRIMARY);
        normal.C0(Colors.lightGray);
        styles.Style pressed = button.f2();
        pressed.S0(ui.Font.B(64, 0, 8));
        pressed.Q0(Colors.lightGray);
        pressed.C0(Colors.lightGray);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent ae) {
                // Reads settingsMenu at click time, which is why it may be created after this
                // button.
                ClothExceptionPanel.this.settingsMenu.getMenuListener().g(ae);
            }
        });
        return button;
    }

    /**
     * Opens ClothExceptionPanel2 as a new screen, loaded with the selected record when editing or
     * empty when isNew is true. The work on the result happens later, in the back action
     * registered below.
     */
    private void openOccurrence(boolean isNew) {
        try {
            String title = "Editar ocorrência";
            Record selectedRecord = null;
            if (!isNew) {
                selectedRecord = getSelectedRecord();
            } else {
                title = "Nova ocorrência";
            }
            // The current screen is read before panel.Ib() runs; the back action later calls Kb()
            // on this same screen object.
            final ui.Screen screen = ui.Application.f0().Q();
            final ClothExceptionPanel2 panel = new ClothExceptionPanel2(this.server, title, this.clothRecord, isNew);
            if (selectedRecord != null) {
                // The record's ID must be a Long; a different type throws inside the outer try and
                // ends in the error box at the bottom.
                this.selectedId = ((Long) selectedRecord.getField("ID").getValue()).longValue();
            } else {
                this.selectedId = null;
            }
            if (!isNew) {
                panel.loadRecord(selectedRecord);
            }
            panel.Ib();
            String backText = this.translate("TT_Back");
            // Back action labelled with the translation of "TT_Back". It branches on the editor's
            // result code: 1 saves, 2 refetches with selectedId, and any other code only calls
            // screen.Kb().
            panel.kb(new ui.Action(backText) {
                @Override
                public void g(events.ActionEvent ae) {
                    int result = panel.getResultCode();
                    if (result == 1) {
                        ClothExceptionPanel2.ClothExceptionData data = panel.getException();
                        // A single-row set built from the editor's data, with ID null, _NEWROW 1,
                        // _KEYNAME "ID" and the device's current time as CreationDate.
                        RecordSet resultSet = new RecordSet();
                        Record resultRecord = new Record();
                        resultRecord.add(new DataField("ID", "Long", null));
                        resultRecord.add(new DataField("IDCloth", "Long", data.getIdCloth()));
                        resultRecord.add(new DataField("Classification", "Integer", data.getClassification()));
                        resultRecord.add(new DataField("ExceptionType", "Integer", data.getExceptionType()));
                        resultRecord.add(new DataField("Pendency", "Integer", data.getPendency()));
                        resultRecord.add(new DataField("Description", "String", data.getDescription()));
                        resultRecord.add(new DataField("CreationDate", "Date", new Date()));
                        resultRecord.add(new DataField("_NEWROW", "Integer", 1));
                        resultRecord.add(new DataField("_KEYNAME", "String", "ID"));
                        resultSet.add(resultRecord);
                        try {
                            // Saves into "CAPCLOTHEXCEPTION". When the first returned row has an
                            // ID field, that ID is stored in the data, the list is refetched to
                            // reselect it and the user is offered the image screen.
                            RecordSet response = ComponentFactory.saveRecords(ClothExceptionPanel.this.server, "CAPCLOTHEXCEPTION", resultSet);
                            if (response != null && !response.rows.isEmpty() && response.rows.get(0).getField("ID") != null) {
                                Long exceptionId = (Long) response.rows.get(0).getField("ID").getValue();
                                data.setId(exceptionId);
                                screen.Kb();
                                // The fetch is asynchronous, so the reselection of exceptionId
                                // happens in its callback, not before this method continues.
                                ClothExceptionPanel.this.fetchRecords(exceptionId);
                                if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
                                        "Ocorrência registrada!\nDeseja anexar imagens à ocorrência ?")) {
                                    ClothExceptionPanel.this.openImages();
                                }
                                return;
                            } else {
                                // Reached when the response is null, has no rows or has no ID
                                // field; the list is reloaded without a selection, and control
                                // then falls through to screen.Kb().
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Ocorrência registrada ...");
                                ClothExceptionPanel.this.reload();
                            }
                        } catch (Exception ex) {
                            // A ServiceException's de-duplicated messages are shown: one message
                            // as is, none as "Erro desconhecido.", and several joined with
                            // newlines, dropping any that contain "bad request" in any case. For
                            // example, ["Bad Request", "Campo inválido"] gives "Campo inválido\n".
                            if (ex instanceof ServiceException) {
                                ServiceException se = (ServiceException) ex;
                                ArrayList<String> errors = ClothExceptionPanel.this.extractMessages(se);
                                String msg;
                                if (errors.size() == 1) {
                                    msg = errors.get(0);
                                } else if (errors.size() > 1) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String err : errors) {
                                        if (err.toLowerCase().indexOf("bad request") == -1) {
                                            sb.append(err);
                                            sb.append("\n");
                                        }
                                    }
                                    msg = sb.toString();
                                } else {
                                    msg = "Erro desconhecido.";
                                }
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
                            } else {
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                            }
                            // The editor stays open so the user can correct the data
                            return;
                        }
                    } else if (result == 2) {
                        // Reselects the record that was being edited; when selectedId is null, the
                        // list is refetched with nothing selected.
                        ClothExceptionPanel.this.fetchRecords(ClothExceptionPanel.this.selectedId);
                    }
                    // This is reached for every outcome except a failed save or a save that
                    // returned an ID, which return early above.
                    screen.Kb();
                }
            });
        } catch (Exception ex) {
            // Catches failures while building or opening the editor, before any back action
            // exists.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    /**
     * Returns the first child of listPanel that is a widgets.SelectableRow with u9() true, or null when there is
     * none.
     */
    private widgets.SelectableRow findSelectedRow() {
        for (int i = 0; i < this.listPanel.X7(); i++) {
            ui.Component child = this.listPanel.V7(i);
            if (child instanceof widgets.SelectableRow) {
                widgets.SelectableRow row = (widgets.SelectableRow) child;
                if (row.u9()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as findSelectedRow, but returns the record that rowRecords holds for the selected
     * row; null when no row is selected or the row has no entry in rowRecords.
     */
    private Record getSelectedRecord() {
        for (int i = 0; i < this.listPanel.X7(); i++) {
            ui.Component child = this.listPanel.V7(i);
            if (child instanceof widgets.SelectableRow) {
                widgets.SelectableRow row = (widgets.SelectableRow) child;
                if (row.u9()) {
                    return (Record) this.rowRecords.get(row);
                }
            }
        }
        return null;
    }

    // Handles a tap on a row; a tap on the toggle button shows or hides the full description
    void onRowAction(widgets.SelectableRow row, Button2 toggleButton, ui.Component detailPanel, events.ActionEvent ae) {
        // Nothing is selected or toggled unless detail panels were collected; listPanel.h() at the
        // end runs in every case.
        ui.Panel[] details = this.detailPanels;
        if (details != null && details.length > 0) {
            // The child that row.W7 returns for the event is compared with toggleButton to decide
            // whether the tap hit the toggle.
            ui.Component target = row.W7(ae.h(), ae.i());
            // The "select" action is fired for every tap; a tap on the toggle also fires
            // "details".
            row.x9(new ui.Action("select"));
            if (target == toggleButton) {
                row.x9(new ui.Action("details"));
                detailPanel.C6(!detailPanel.L3());
                detailPanel.J5(!detailPanel.L3(), false);
                // The icon is chosen from L3() after the two calls above flip it, so the icon
                // follows the new state.
                if (detailPanel.L3()) {
                    toggleButton.i(this.collapseIcon);
                } else {
                    toggleButton.i(this.expandIcon);
                }
                toggleButton.o();
            }
        }
        this.listPanel.h();
    }

    /**
     * Collapses the other rows first, then gives this row's content I0(90) if it is selected or
     * I0(30) if not. 30 is the value populateRows and collapseOtherRows use, and 90 is also used
     * by selectRow.
     */
    void onRowSelectionChanged(widgets.SelectableRow row, ui.Panel content) {
        this.collapseOtherRows(row);
        if (row.u9()) {
            content.l1().I0(90);
        } else {
            content.l1().I0(30);
        }
        this.listPanel.h();
        // Runs after the selection change so the edit and images buttons follow it.
        this.updateButtons();
    }

    /**
     * Applies 30 to every ui.Panel nested directly in each row except selectedRow. The selected row
     * itself is left untouched.
     */
    final void collapseOtherRows(widgets.SelectableRow selectedRow) {
        for (int i = 0; i < this.listPanel.X7(); i++) {
            ui.Component child = this.listPanel.V7(i);
            // The selected row is skipped. The summary panel that populateRows adds to each
            // SelectableRow is one of the nested ui.Panel children reached here.
            if (child instanceof widgets.SelectableRow && child != selectedRow) {
                for (int j = 0; j < ((widgets.SelectableRow) child).X7(); j++) {
                    ui.Component nested = ((widgets.SelectableRow) child).V7(j);
                    if (nested instanceof ui.Panel) {
                        ((ui.Panel) nested).l1().I0(30);
                    }
                }
            }
        }
    }

    /**
     * Starts with a fresh rowRecords and a reload; only exceptions thrown before the asynchronous
     * call returns land in this catch, and server errors go to the callback's onFailure.
     */
    private void initialize() {
        try {
            this.rowRecords = new LinkedHashMap();
            this.reload();
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Full refresh with no row to reselect.
     */
    private void reload() {
        this.fetchRecords((Long) null);
    }

    /**
     * Clears the list and the row map, builds a filter on the cloth's ID, shows the loading
     * animation and makes an asynchronous server call. When a non-empty "rsResult" arrives, the
     * list is rebuilt and, if selectId is not null, the row with that ID is selected.
     */
    private void fetchRecords(final Long selectId) {
        this.listPanel.B8();
        this.listPanel.o();
        this.rowRecords.clear();
        // Called with the list emptied, so findSelectedRow finds no row and the edit and images
        // buttons get the no-selection state until rows come back.
        this.updateButtons();
        // One-field filter row: "IDCLOTH" set to the cloth's Long ID, wrapped in a one-row
        // RecordSet under "rsFilter".
        DataField filterField = new DataField("IDCLOTH", "Long", (Long) this.clothRecord.getField("ID").getValue());
        Record filterRecord = new Record();
        filterRecord.add(filterField);
        RecordSet filterRs = new RecordSet();
        filterRs.add(filterRecord);
        Map<String, Object> params = new HashMap<>();
        params.put("ID", 0L);
        params.put("FormID", 172L);
        params.put("KeyIndex", -1207);
        params.put("rsFilter", filterRs);
        params.put("rsInput", new RecordSet());
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onFailure(ServiceError error) {
                // The error text is the message and the detail joined by a newline.
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage() + "\n" + error.getDetail());
                // On failure serverResult and the list, with its loading animation, are cleared.
                ClothExceptionPanel.this.serverResult = null;
                ClothExceptionPanel.this.listPanel.B8();
                ClothExceptionPanel.this.Y9().Q7();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                ClothExceptionPanel.this.serverResult = result;
                // Needs a non-null map, a non-null "rsResult" and at least one row; any other case
                // takes the else branch.
                if (ClothExceptionPanel.this.serverResult != null &&
                        ClothExceptionPanel.this.serverResult.get("rsResult") != null &&
                        !((RecordSet) ClothExceptionPanel.this.serverResult.get("rsResult")).rows.isEmpty()) {
                    ClothExceptionPanel.this.resultSet = ClothExceptionPanel.this.serverResult.get("rsResult");
                    ClothExceptionPanel.this.populateRows(ClothExceptionPanel.this.resultSet);
                    // Runs after populateRows because selectRow scans the rows just added.
                    // Exceptions from it, such as a record with a null ID, are ignored, so the
                    // list still shows.
                    if (selectId != null) {
                        try {
                            ClothExceptionPanel.this.selectRow(selectId);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // An empty result leaves listPanel with no record rows; resultSet and
                    // rowPanels keep their earlier values.
                    ClothExceptionPanel.this.listPanel.B8();
                }
                ClothExceptionPanel.this.Y9().Q7();
            }
        };
        // The animation goes in after the list was cleared above; each callback path calls
        // listPanel.B8(), directly or through buildRows, before anything new is added.
        this.showLoading();
        // The online flag only chooses the toast text; the same service call is made either way. A
        // failing toast is ignored so it cannot stop the fetch.
        boolean online = this.server.isOnline();
        try {
            if (online) {
                toast.Toast.b(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 0).c();
            } else {
                toast.Toast.b(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 0).c();
            }
        } catch (Exception ignored) {
        }
        // Asks the "BOGetDpcExec" service for "GetRecordSql" with the params above; the callback
        // receives a map whose "rsResult" entry holds the rows.
        this.server.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, callback);
    }

    /**
     * Scans listPanel for the first row whose record ID equals id, compared as long values. That
     * row gets P9(true), its Y1() gets I0(90) and the buttons are refreshed. With no match,
     * nothing changes.
     */
    private void selectRow(Long id) {
        for (int i = 0; i < this.listPanel.X7(); i++) {
            ui.Component child = this.listPanel.V7(i);
            if (child instanceof widgets.SelectableRow) {
                Object obj = this.rowRecords.get((widgets.SelectableRow) child);
                if (obj != null) {
                    Record record = (Record) obj;
                    Long recordId = (Long) record.getField("ID").getValue();
                    // Unboxing throws when either ID is null; the caller in fetchRecords ignores
                    // that exception.
                    if (id.longValue() == recordId.longValue()) {
                        widgets.SelectableRow row = (widgets.SelectableRow) child;
                        row.P9(true);
                        row.Y1().l1().I0(90);
                        this.updateButtons();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds the "/Running.gif" resource, shown in a GifPanel next to a blank button, as the list's
     * only content. A read failure is only printed and leaves the list empty; o() runs in both
     * cases.
     */
    private void showLoading() {
        try {
            this.listPanel.B8();
            InputStream is = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");
            this.listPanel.i7(layouts.BoxLayout.n(new Button2(" "), new widgets.GifPanel(util.IOUtils.i0(is, 1177720))));
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        this.o();
    }

    /**
     * An empty or null set adds nothing. A first row with an "Error" field is treated as a failed
     * query, and its text is shown in brackets. Otherwise, each record becomes a SelectableRow
     * around its container, and all rows share one ButtonGroup.
     */
    private void populateRows(RecordSet recordSet) {
        ui.ButtonGroup group = new ui.ButtonGroup();
        if (recordSet != null && !recordSet.rows.isEmpty()) {
            if (recordSet.rows.get(0).getField("Error") != null) {
                this.listPanel.B8();
                MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                        "Erro na execução da pesquisa.\n[" + recordSet.rows.get(0).getField("Error").getText() + "]");
            } else {
                // buildRows returns its containers in record order, so index i here matches record
                // i in the loop below.
                this.rowPanels = this.buildRows(recordSet);
                this.detailPanels = null;
                if (this.rowPanels != null && this.rowPanels.length > 0) {
                    this.detailPanels = new ui.Panel[this.rowPanels.length];
                    for (int i = 0; i < this.rowPanels.length; i++) {
                        // Index 1 is the detail panel, because buildRows adds the summary row
                        // first and the detail panel second. The toggle panel appended later lands
                        // after both.
                        ui.Panel detailContainer = (ui.Panel) this.rowPanels[i].V7(1);
                        this.detailPanels[i] = detailContainer;
                    }
                }
                int idx = 0;
                // idx advances once per record, in the same order buildRows used, so
                // rowPanels[idx] is this record's container.
                for (Record rec : recordSet.rows) {
                    ui.Panel row = this.rowPanels[idx];
                    widgets.SelectableRow selectableRow = new widgets.SelectableRow();
                    selectableRow.X5(row);
                    selectableRow.O9(true);
                    selectableRow.C9(group);
                    selectableRow.e7("Center", row);
                    selectableRow.z6("Label");
                    selectableRow.l1().I0(0);
                    // 30 is the starting value that collapseOtherRows and onRowSelectionChanged
                    // also apply to rows that are not selected.
                    row.l1().I0(30);
                    // Falls back to null when no detail panels were collected; in that case the
                    // row gets no toggle panel.
                    final ui.Component detailPanel = (this.detailPanels != null && this.detailPanels.length != 0)
                            ? this.detailPanels[idx] : null;
                    Button2 toggleButton = ComponentFactory.createLinkButton(true, "Ver descrição", ColorPalette.ACCENT);
                    if (detailPanel != null) {
                        detailPanel.C6(false);
                        detailPanel.J5(true, false);
                        // The toggle's panel is appended to this record's container, after the
                        // summary row and the detail panel.
                        row.d7(this.buildDetailPanel(toggleButton));
                    }
                    // Each lambda captures this iteration's row, toggle and detail panel, so a tap
                    // only affects its own record.
                    selectableRow.i0(ae -> this.onRowAction(selectableRow, toggleButton, detailPanel, ae));
                    selectableRow.t(ae -> this.onRowSelectionChanged(selectableRow, row));
                    this.listPanel.d7(selectableRow);
                    // This entry is what getSelectedRecord and selectRow use to get from a row
                    // back to its record.
                    this.rowRecords.put(selectableRow, rec);
                    ++idx;
                }
                this.listPanel.h();
                this.updateButtons();
            }
        }
    }

    /**
     * Gives the edit and images buttons the selection state through B5 and rebuilds their state
     * icons from n3() with the same glyphs used at creation; the other three buttons are not
     * touched.
     */
    final void updateButtons() {
        boolean hasSelection = this.findSelectedRow() != null;
        this.editButton.B5(hasSelection);
        this.imagesButton.B5(hasSelection);
        this.editButton.i(ComponentFactory.createStateIcon(this.editButton.n3(), '\ue745'));
        this.imagesButton.i(ComponentFactory.createStateIcon(this.imagesButton.n3(), '\ue413'));
        this.editButton.o();
        this.imagesButton.o();
    }

    /**
     * Returns at once when no row is selected. Otherwise, opens OccurrenceImagePanel for the
     * selected record, and its back action only calls Kb() on the screen read before grid.Ib(),
     * without refreshing the list.
     */
    private void openImages() {
        Record occurrence = this.getSelectedRecord();
        if (occurrence == null) {
            return;
        }
        final ui.Screen screen = ui.Application.f0().Q();
        ui.Screen grid = new OccurrenceImagePanel(this.server, "Imagens da ocorrência", this.imageSource, this.imageTarget, occurrence);
        grid.Ib();
        String backText = this.translate("TT_Back");
        grid.kb(new ui.Action(backText) {
            @Override
            public void g(events.ActionEvent ae) {
                screen.Kb();
            }
        });
    }

    /**
     * Builds one vertical container per record: a summary row with type, creation time and ID, an
     * optional classification line and a short description, then a detail panel with the full
     * description.
     */
    private ui.Panel[] buildRows(RecordSet recordSet) {
        this.listPanel.B8();
        this.listPanel.o();
        ui.Panel[] rows = new ui.Panel[recordSet.rows.size()];
        int rowIndex = 0;
        for (Record record : recordSet.rows) {
            // getValue or getText is called on each of these fields without a check, so every
            // record must carry all of them, and the ID value must not be null, because
            // id.toString() is called on it below.
            Long id = (Long) record.getField("ID").getValue();
            Long clothId = (Long) record.getField("IDCloth").getValue();
            Integer exceptionType = (Integer) record.getField("ExceptionType").getValue();
            Integer classification = (Integer) record.getField("Classification").getValue();
            Integer pendency = (Integer) record.getField("Pendency").getValue();
            Date creationDate = (Date) record.getField("CreationDate").getValue();
            Date deadlineDate = (Date) record.getField("WriteOffPendDate").getValue();
            String description = record.getField("DESCRIPTION").getText();
            String typeText = "";
            if (exceptionType != null) {
                // Type and classification codes are turned into text through the cached constants
                // named "K_CAP_CLOTH_EXCEPTION_TYPE" and "K_CAP_CLOTH_EXCEPTION_CLASSIF"; a null
                // code leaves the text empty.
                typeText = CacheManager.getConstantValue(this.server, "K_CAP_CLOTH_EXCEPTION_TYPE", exceptionType.intValue());
            }
            String classifText = "";
            if (classification != null) {
                classifText = "Classif." + ": " + CacheManager.getConstantValue(this.server, "K_CAP_CLOTH_EXCEPTION_CLASSIF", classification);
            }
            String createdText = "";
            if (creationDate != null) {
                createdText = IwMobileApp.getInstance().formatDateTimeShort(creationDate);
            }
            if (deadlineDate != null) {
                IwMobileApp.getInstance().formatDateTimeShort(deadlineDate);
            }
            if (description == null) {
                description = "";
            }
            ui.Panel row = new ui.Panel(layouts.BoxLayout.u());
            row.l1().n1((byte) 2);
            row.l1().d1(1, 0, 1, 1);
            ui.Panel detailPanel = new ui.Panel(layouts.BoxLayout.u());
            widgets.SpanLabel typeLabel = new widgets.SpanLabel(typeText);
            typeLabel.l1().n1((byte) 2);
            typeLabel.l1().d1(0, 0, 1, 1);
            typeLabel.l9().S0(ui.Font.B(64, 1, 0));
            typeLabel.l9().Q0(ColorPalette.PRIMARY);
            typeLabel.l9().C0(Colors.lightGray);
            styles.Border.E(1, Colors.lightGray);
            styles.Border.p();
            typeLabel.l1().n1((byte) 2);
            typeLabel.l1().d1(1, 2, 0, 0);
            widgets.SpanLabel createdLabel = new widgets.SpanLabel(createdText + "   ID: " + id.toString());
            createdLabel.l1().n1((byte) 2);
            createdLabel.l1().d1(0, 0, 1, 1);
            createdLabel.l9().S0(ui.Font.B(64, 1, 8));
            createdLabel.l9().Q0(ColorPalette.SECONDARY);
            createdLabel.l9().C0(Colors.lightGray);
            widgets.SpanLabel classifLabel = new widgets.SpanLabel(classifText);
            classifLabel.l1().n1((byte) 2);
            classifLabel.l1().d1(0, 0, 1, 1);
            classifLabel.l9().S0(ui.Font.B(64, 1, 8));
            classifLabel.l9().Q0(ColorPalette.PRIMARY);
            classifLabel.l9().C0(Colors.lightGray);
            // Only the first line of the description, at most 50 characters, is shown in the row
            String shortDescription;
            // Example traces: "Mancha\nna manga" gives "Mancha ..."; a 60-character single line
            // gives its first 50 characters plus " ..."; "Rasgo" stays "Rasgo".
            if (description.indexOf('\n') > -1) {
                shortDescription = description.substring(0, description.indexOf('\n'));
            } else {
                shortDescription = description;
            }
            if (shortDescription.length() > 50) {
                shortDescription = shortDescription.substring(0, 50) + " ...";
            } else if (description.indexOf('\n') > -1) {
                shortDescription = shortDescription.substring(0, shortDescription.length()) + " ...";
            }
            widgets.SpanLabel descShort = new widgets.SpanLabel("Descrição: " + shortDescription);
            descShort.l1().n1((byte) 2);
            descShort.l1().d1(0, 2, 1, 1);
            descShort.l9().S0(ui.Font.B(64, 1, 8));
            descShort.l9().Q0(ColorPalette.PRIMARY);
            descShort.l9().C0(Colors.lightGray);
            widgets.SpanLabel descFull = new widgets.SpanLabel(description);
            descFull.l1().n1((byte) 2);
            descFull.l1().d1(0, 0, 1, 1);
            descFull.l9().S0(ui.Font.B(64, 1, 8));
            descFull.l9().Q0(ColorPalette.PRIMARY);
            descFull.l9().C0(Colors.white);
            // Only a pendency of exactly 1 wraps the type label in a panel with a "P" badge; null
            // or any other value adds the plain label.
            if (pendency != null && pendency == 1) {
                components.Badge pendBadge = components.Badge.u8("P");
                pendBadge.l1().S0(ui.Font.B(64, 1, 0));
                pendBadge.v2().C0(ColorPalette.ALERT);
                pendBadge.v2().Q0(Colors.white);
                ui.Panel pendPanel = pendBadge.t8(new ui.Panel(new layouts.BorderLayout()), 3, 0);
                pendPanel.d7(typeLabel);
                row.d7(pendPanel);
            } else {
                row.d7(typeLabel);
            }
            row.d7(createdLabel);
            // The classification line is left out when the classification was null, since
            // classifText is then empty.
            if (!classifText.isEmpty()) {
                row.d7(classifLabel);
            }
            row.d7(descShort);
            detailPanel.d7(descFull);
            detailPanel.l1().n1((byte) 2);
            detailPanel.l1().d1(0, 1, 1, 1);
            // Child order matters: the summary row is added first and the detail panel second,
            // because populateRows reads the detail panel as child 1.
            ui.Panel container = new ui.Panel(layouts.BoxLayout.u());
            rows[rowIndex] = container;
            container.i7(row);
            container.i7(detailPanel);
            container.l1().I0(0);
            styles.Style containerStyle = container.l1();
            Stroke borderTrbl = new Stroke(2.0F, 2, 0, 1.0F);
            containerStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(borderTrbl));
            containerStyle.n1((byte) 2);
            containerStyle.d1(0, 1, 0, 0);
            containerStyle.C0(ColorPalette.ROW_COLOR);
            containerStyle.Q0(ColorPalette.ACCENT);
            ++rowIndex;
        }
        return rows;
    }

    /**
     * Prepares a toggle button that starts with expandIcon and returns it wrapped in a
     * BorderLayout panel, which populateRows appends to the record's container.
     */
    private ui.Panel buildDetailPanel(Button2 toggleButton) {
        toggleButton.i(this.expandIcon);
        toggleButton.K7(1);
        toggleButton.l1().S0(ui.Font.B(64, 4, 8));
        toggleButton.l1().n1((byte) 2);
        toggleButton.l1().d1(0, 0, 0, 3);
        toggleButton.l1().l0(0);
        ui.Panel panel = layouts.BorderLayout.n(null, toggleButton, null);
        panel.l1().n1((byte) 2);
        panel.l1().d1(0, 0, 5, 5);
        toggleButton.X5(panel);
        return panel;
    }

    /**
     * Collects the "translation" text of each error record in order, keeping only the first copy
     * of each; for example, "A", "B", "A" gives ["A", "B"]. With no error rows, the list is empty.
     */
    public ArrayList<String> extractMessages(ServiceException se) {
        ArrayList<String> list = new ArrayList<>();
        for (Record rec : se.getErrors().rows) {
            String message = rec.getField("translation").getText();
            if (!list.contains(message)) {
                list.add(message);
            }
        }
        return list;
    }
}
