/*
 * Shows the exception records tied to one belongings record as a scrollable list of selectable
 * cards, with a toolbar to search, create, edit, attach images and open settings. Loading goes
 * from queryRecords through an asynchronous service call. Its callback calls populateTable, which
 * turns each result row into a card via buildRows and records the card-to-record pairing in
 * rowRecords. Selection state on the cards drives updateButtons, getSelectedRecord and the edit
 * and image screens. After the create or edit screen closes, its back action saves through the
 * CAPBELONGINGSEXCEP service and reloads the list, trying to reselect the affected record by ID.
 */
package app.belongings;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import components.Badge;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

import config.CommonTransitions;

import events.ActionEvent;
import events.ActionListener;

import graphics.Colors;

import util.IOUtils;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import toast.Toast;

import app.admission.StatusPanel;

import app.pdf.SettingsHandler;

import styles.RoundRectBorder;
import styles.Border;
import styles.Style;
import styles.StyleFactory;

import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.ComponentHost;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import ui.Stroke;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BelongingsExceptionPanel extends StatusPanel {

    /**
     * Last map returned by the list service; only its "rsResult" entry is read, and it is set to
     * null when the call fails.
     */
    private Map<String, RecordSet> responseData;
    /**
     * One card panel per result row, in result order, built by buildRows; child 0 holds the
     * summary labels and child 1 the full-description panel.
     */
    Panel[] rowPanels;

    /**
     * Parallel to rowPanels: entry j is child 1 of rowPanels[j], the full description that the
     * "Ver descrição" button shows and hides.
     */
    Panel[] detailPanels;

    /**
     * Maps each SelectableRow in the table to the Record it shows, in table order;
     * getSelectedRecord and selectRecordById depend on it, so it is cleared whenever the table is
     * rebuilt.
     */
    private LinkedHashMap rowRecords = new LinkedHashMap();

    /**
     * Last non-empty "rsResult"; a later query with no rows leaves the previous value here.
     */
    private RecordSet resultSet = null;

    /**
     * Field initializers, so both icons exist before the constructor body runs and before
     * buildDetailPanel or the row listeners swap them.
     */
    Icon expandIcon = createIconButton('\ue315');
    Icon collapseIcon = createIconButton('\ue313');

    /**
     * ID of the row that was selected when the create/edit form opened, or null for a new one; the
     * back action with status 2 uses it to reselect that row after reloading.
     */
    Long selectedId = null;

    Session2 connection;

    private final Record belongingsRecord;
    private final ComponentHost frame;
    private final ComponentHost mainContainer;
    private Button2 btnSearch;
    private Button2 btnNew;
    private Button2 btnEdit;
    private Button2 btnImages;
    private Button2 btnSettings;
    /**
     * The settings button's listener reads this field only when clicked, so creating it after the
     * buttons is enough.
     */
    private SettingsHandler	actionHandler;
    private Panel toolbarPanel;

    Panel recordsTable;

    /**
     * Builds the layout (mainContainer plus separator on top, the record list in the centre, the
     * button bar at the bottom) and then starts the first load.
     */
    public BelongingsExceptionPanel(Session2 connection, String title, ComponentHost frame, ComponentHost mainContainer, Record belongingsRecord) {

        setTitle(title);
        setInEffect(CommonTransitions.none());
        setOutEffect(CommonTransitions.none());
        this.connection = connection;

        this.belongingsRecord = belongingsRecord;
        this.frame = frame;
        this.mainContainer = mainContainer;

        mainContainer.styles().setUnit((byte) 2);
        mainContainer.styles().setInsets(1, 0, 1, 0);
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        setScrollableY(false);
        // Buttons must exist before buttonRow is filled and before initialLoad, because
        // updateButtons dereferences btnEdit and btnImages.
        btnSearch = createSearchButton();
        btnNew = createNewButton();
        btnEdit = createEditButton();
        btnImages = createImagesButton();
        btnSettings = createSettingsButton();
        actionHandler = new SettingsHandler();
        // PANEL PRINCIPAL
        toolbarPanel = new Panel(new BorderLayout());
        // mainContainer is hosted inside this screen's top area, and the same container is also
        // handed on to ImagePanel.
        toolbarPanel.add("Center", mainContainer);
        toolbarPanel.add("South", ComponentFactory.createSeparator());
        toolbarPanel.setScrollableX(false);
        toolbarPanel.setScrollableY(false);
        //PANEL DA TABELA
        recordsTable = new Panel(BoxLayout.vertical());
        recordsTable.setScrollableY(true);
        recordsTable.setScrollableX(false);
        recordsTable.styles().setUnit((byte) 2);
        recordsTable.styles().setInsets(0, 0, 0, 0);
        Border pad2 = Border.line(2, Colors.lightGray);
        Border pad0 = Border.empty();
        //PANEL DA BARRA DE MENUS
        Panel menuPanel = new Panel(new BorderLayout());
        menuPanel.styles().setUnit((byte) 2);
        menuPanel.styles().setInsets(1, 0, 0, 0);
        Panel saveMarker = new Panel(new BorderLayout());
        saveMarker.styles().setUnit((byte) 2);
        saveMarker.styles().setInsets(0, 0, 0, 0);
        saveMarker.add("North", ComponentFactory.createSeparator());
        //PANEL DOS BOTÕES
        Panel buttonRow = new Panel(new GridLayout(1, 5));
        buttonRow.styles().setUnit((byte) 2);
        buttonRow.styles().setInsets(1, 1, 0, 0);
        buttonRow.styles().setBorder(Border.compound(pad2, pad0, pad0, pad0));

        buttonRow.append(btnSearch);
        buttonRow.append(btnNew);
        buttonRow.append(btnEdit);
        buttonRow.append(btnImages);
        buttonRow.append(btnSettings);

        menuPanel.place("North", saveMarker);
        menuPanel.place("Center", buttonRow);
        //DEFINE NA TELA PRINCIPAL
        this.setLayout(new BorderLayout());
        this.place("North", toolbarPanel);
        this.place("Center", recordsTable);
        this.place("South", menuPanel);

        // Runs last because queryRecords clears and refills recordsTable and calls updateButtons,
        // which need the panels and buttons built above.
        initialLoad();
    }

    /**
     * Despite the name, returns an Icon rather than a button: a material icon drawn with a copy of
     * the "Button" style recoloured in forest green.
     */
    private Icon createIconButton(char icon) {
        Style btr = StyleFactory.getInstance().getComponentStyle("Button");
        btr.setBgColor(ColorPalette.colorForestGreen);
        btr.setFgColor( ColorPalette.colorForestGreen);
        btr.setAlignment(4);
        Icon btn = IconFactory.material(icon, btr);
        return btn;
    }

    /**
     * Creates the "Novo" button, whose pressed, disabled and selected styles get the same font; it
     * starts enabled because creating needs no selection.
     */
    private Button2 createNewButton() {

        Style bns = StyleFactory.getInstance().getComponentStyle("Button");
        bns.setBgColor( ColorPalette.colorForestGreen);
        bns.setFgColor( ColorPalette.colorForestGreen);
        bns.setAlignment(4);
        Icon ic2 = IconFactory.material('\ue89c', bns).scaled(100);
        Button2 btnG =  new Button2("Novo", ic2);
        btnG.setTextPosition(2);
        btnG.styles().setAlignment(4);
        Style btn = btnG.pressedStyle();
        btn.setFont(Font.systemFont(64, 0, 8));
        btn.setFgColor(ColorPalette.colorForestGreen);
        btn.setBgColor(Colors.white);


        Style btn2 = btnG.disabledStyle();
        btn2.setFont(Font.systemFont(64, 0, 8));
        btn2.setFgColor( Colors.lightGray);
        btn2.setBgColor(Colors.lightGray);

        Style btn3 = btnG.selectedStyle();
        btn3.setFont(Font.systemFont(64, 0, 8));
        btn3.setFgColor( Colors.lightGray);
        btn3.setBgColor(Colors.lightGray);
        btnG.styles().setUnit((byte) 2);
        btnG.styles().setInsets(1, 1, 1, 2);
        btnG.styles().setAlignment(4);
        // true tells openOccurrenceForm to open an empty form and skip reading the selected row.
        btnG.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openOccurrenceForm(true);
            }
        });

        return btnG;
    }


    /**
     * Creates the "Editar" button; it passes false to openOccurrenceForm so the selected record
     * fills the form.
     */
    private Button2 createEditButton() {
        Style bns = StyleFactory.getInstance().getComponentStyle("Button");
        bns.setBgColor( ColorPalette.colorForestGreen);
        bns.setFgColor( ColorPalette.colorForestGreen);
        bns.setAlignment(4); // centraliza icon+text
        Icon ic2 = IconFactory.material('\ue745', bns).scaled(100);
        Button2 btnG =  new Button2("Editar", ic2);
        btnG.setTextPosition(2);
        btnG.styles().setAlignment(4);
        Style btn = btnG.pressedStyle();
        btn.setFont(Font.systemFont(64, 0, 8));
        btn.setFgColor(ColorPalette.colorForestGreen);
        btn.setBgColor(Colors.white);


        Style btn2 = btnG.disabledStyle();
        btn2.setFont(Font.systemFont(64, 0, 8));
        btn2.setFgColor( Colors.lightGray);
        btn2.setBgColor(Colors.lightGray);

        Style btn3 = btnG.selectedStyle();
        btn3.setFont(Font.systemFont(64, 0, 8));
        btn3.setFgColor( Colors.lightGray);
        btn3.setBgColor(Colors.lightGray);
        btnG.styles().setUnit((byte) 2);
        btnG.styles().setInsets(1, 1, 1, 1);
        btnG.styles().setAlignment(4);
        btnG.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openOccurrenceForm(false);
            }
        });
        // Disabled until updateButtons finds a selected row; the icon is rebuilt from the current
        // style so it takes the disabled look.
        btnG.setEnabled(false);
        btnG.setIcon(ComponentFactory.materialIcon(btnG.getStyle(), '\ue745'));
        return btnG;
    }


    /**
     * Creates the "Imagens" button, which opens ImagePanel for the selected record and starts
     * disabled like the edit button.
     */
    private Button2 createImagesButton() {
        Style bns = StyleFactory.getInstance().getComponentStyle("Button");
        bns.setBgColor( ColorPalette.colorForestGreen);
        bns.setFgColor( ColorPalette.colorForestGreen);
        bns.setAlignment(4); // centraliza icon+text
        Icon ic2 = IconFactory.material('\ue413', bns).scaled(100);
        Button2 btnG =  new Button2("Imagens", ic2);
        btnG.setTextPosition(2);
        btnG.styles().setAlignment(4);
        Style btn = btnG.pressedStyle();
        btn.setFont(Font.systemFont(64, 0, 8));
        btn.setFgColor(ColorPalette.colorForestGreen);
        btn.setBgColor(Colors.white);


        Style btn2 = btnG.disabledStyle();
        btn2.setFont(Font.systemFont(64, 0, 8));
        btn2.setFgColor( Colors.lightGray);
        btn2.setBgColor(Colors.lightGray);

        Style btn3 = btnG.selectedStyle();
        btn3.setFont(Font.systemFont(64, 0, 8));
        btn3.setFgColor( Colors.lightGray);
        btn3.setBgColor(Colors.lightGray);
        btnG.styles().setUnit((byte) 2);
        btnG.styles().setInsets(1, 1, 1, 1);
        btnG.styles().setAlignment(4);
        btnG.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openImagesDialog();
            }
        });
        btnG.setEnabled(false);
        btnG.setIcon(ComponentFactory.materialIcon(btnG.getStyle(), '\ue413'));
        return btnG;
    }

    /**
     * Creates the "Pesquisar" button, which reloads the list with no record to reselect.
     */
    private Button2 createSearchButton() {
        Style bns = StyleFactory.getInstance().getComponentStyle("Button");
        bns.setBgColor( ColorPalette.colorForestGreen);
        bns.setFgColor( ColorPalette.colorForestGreen);
        bns.setAlignment(4); // centraliza icon+text
        Icon ic2 = IconFactory.material('\ue8b6', bns).scaled(100);
        Button2 btnG =  new Button2("Pesquisar", ic2);
        btnG.styles().setAlignment(4);
        btnG.setTextPosition(2);
        Style btn = btnG.pressedStyle();
        btn.setFont(Font.systemFont(64, 0, 8));
        btn.setFgColor(ColorPalette.colorForestGreen);
        btn.setBgColor(Colors.lightGray);

        Style btn2 = btnG.disabledStyle();
        btn2.setFont(Font.systemFont(64, 0, 8));
        btn2.setFgColor( Colors.lightGray);
        btn2.setBgColor(Colors.lightGray);
        btnG.styles().setUnit((byte) 2);
        btnG.styles().setInsets(1, 1, 1, 2);
        btnG.styles().setAlignment(4);
        btnG.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                loadRecords();
            }
        });

        return btnG;

    }

    /**
     * Creates the "Ajustes" button, which forwards its click to the command held by actionHandler.
     */
    private Button2 createSettingsButton() {
        Style bns = StyleFactory.getInstance().getComponentStyle("Button");
        bns.setBgColor( ColorPalette.colorForestGreen);
        bns.setFgColor( ColorPalette.colorForestGreen);
        bns.setAlignment(4); // centraliza icon+text
        Icon ic2 = IconFactory.material('\ue8b8', bns).scaled(100);
        Button2 btnG =  new Button2("Ajustes", ic2);

        btnG.setTextPosition(2);
        Style btn = btnG.pressedStyle();
        btn.setFont(Font.systemFont(64, 0, 8));
        btn.setFgColor(ColorPalette.colorForestGreen);
        btn.setBgColor(Colors.lightGray);

        Style btn2 = btnG.disabledStyle();
        btn2.setFont(Font.systemFont(64, 0, 8));
        btn2.setFgColor( Colors.lightGray);
        btn2.setBgColor(Colors.lightGray);
        btnG.styles().setAlignment(4);
        btnG.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {

                actionHandler.getCommand().actionPerformed(event);
            }
        });

        return btnG;

    }

    /**
     * Opens BelongingsExceptionPanel2 for a new exception (isNew true) or for the selected one.
     * The save and the reload happen only in the form's back action, driven by its status: 1
     * saves, 2 reloads keeping the old selection, and any other value just returns.
     */
    private void openOccurrenceForm(final boolean isNew) {
        try {
            String title = "Editar ocorrência";
            Record row = null;

            // For an edit, row stays null when nothing is selected; the edit button is disabled in
            // that case, so this path normally has a row.
            if (!isNew) {
                row = getSelectedRecord();
            }

            if (isNew) {
                title = "Nova ocorrência";
                row = null;
            }



            // Captured before panel.show() so the back action returns to this list screen and not
            // to the form.
            final Screen screen = Application.getInstance().getCurrent();

            final BelongingsExceptionPanel2 panel = new BelongingsExceptionPanel2(connection, title, belongingsRecord, isNew);

            // salva o id selecionado (se houver)
            if (row != null) {
                // The ID field is read as a Long; a row whose ID is null gives selectedId null, so
                // no row is reselected later.
                final Long selId = (Long) row.field("ID").getValue();
                selectedId = selId;
            } else {
                selectedId = null;
            }

            // Only edits prefill the form; a new exception starts blank.
            if (!isNew) {
                panel.fillFromRow(row);
            }

            panel.show();
            String back = translate("TT_Back");
            // The back command replaces the form's normal return, so every outcome ends here.
            panel.setBackCommand(new Action(back) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    int status = panel.getStatus();

                    // Status 1 means the form has data to save; the data is read through
                    // getException and passed to the service as a one-row RecordSet.
                    if (status == 1) {
                        BelongingsExceptionPanel2.ExceptionData data = panel.getException();
                        // monta parâmetros pro serviço (CAPBELONGINGSEXCEP)
                        RecordSet params = new RecordSet();
                        Record record = new Record();

                        // The row goes out with a null ID, the new-row marker _NEWROW=1 and
                        // _KEYNAME naming ID as the key column; the service's answer is expected
                        // to carry the ID it assigned.
                        record.add(new DataField("ID", "Long", null));
                        record.add(new DataField("IDBelongings", "Long", data.getIdBelongings()));
                        record.add(new DataField("Classification", "Integer", data.getClassification()));
                        record.add(new DataField("ExceptionType", "Integer", data.getExceptionType()));
                        record.add(new DataField("Pendency", "Integer", data.getPendency()));
                        record.add(new DataField("Description", "String", data.getDescription()));
                        // CreationDate is stamped with the device's current time at the moment of
                        // saving.
                        record.add(new DataField("CreationDate", "Date", new Date()));
                        record.add(new DataField("_NEWROW", "Integer", 1));
                        record.add(new DataField("_KEYNAME", "String", "ID"));

                        params.add(record);

                        try {
                            // Sent through ComponentFactory.save; its returned RecordSet is read
                            // straight away on the next line.
                            RecordSet res = ComponentFactory.save(connection, "CAPBELONGINGSEXCEP", params);

                            // A returned first row with an ID field counts as a full success;
                            // anything else is treated as saved but without an ID to reselect.
                            if (res != null && !res.rows.isEmpty() && res.rows.get(0).field("ID") != null) {
                                Long newId = (Long) res.rows.get(0).field("ID").getValue();
                                data.setId( newId);
                                // volta a tela de baixo e tenta recarregar com seleção
                                screen.showBack();
                                // Reloads the list and asks selectRecordById to mark the new ID,
                                // so openImagesDialog below finds a selected record.
                                queryRecords(newId);
                                // openImagesDialog acts only if a row is selected at that point;
                                // otherwise the YES answer does nothing.
                                if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
                                        "Ocorrência registrada!\n" + "Deseja anexar imagens à ocorrência ?")) {
                                    openImagesDialog();
                                }
                                // Returns early because screen.showBack() was already called
                                // above; a second call would move back a further screen.
                                return;
                            } else {
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,"Ocorrência registrada ...");
                                loadRecords();
                            }

                        } catch (Exception ex) {
                            // Service errors carry a table of translated messages; other
                            // exceptions show their own message.
                            if (ex instanceof ServiceException) {
                                ArrayList<String> errMess = extractErrorMessages((ServiceException)ex);

                                String msg;
                                // With several messages, those containing "bad request" in any
                                // case are dropped and the rest are joined one per line; e.g.
                                // ["Bad Request", "Campo obrigatório"] shows only "Campo
                                // obrigatório".
                                if (errMess.size() == 1) {
                                    msg = errMess.get(0);
                                } else if (errMess.size() > 1) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String s : errMess) {
                                        if (s.toLowerCase().indexOf("bad request") == -1) {
                                            sb.append(s);
                                            sb.append("\n");
                                        }
                                    }
                                    msg = sb.toString();
                                } else {
                                    msg = "Erro desconhecido.";
                                }
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
                                // Returning without screen.showBack() keeps the form open after a
                                // failed save, so the user can correct and retry.
                                return;
                            } else {
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                                return;
                            }
                        }

                    } else if (status == 2) {
                        // recarrega a lista mantendo a seleção anterior
                        queryRecords(selectedId);
                    }

                    // Reached after a save whose response has no ID and for every status other
                    // than 1.
                    screen.showBack();
                }
            });

        } catch (Exception e) {
            // Catches failures while building or filling the form, before it is shown.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Returns the first selected SelectableRow in table order, or null when none is selected or
     * the table holds only the loading animation.
     */
    private SelectableRow getSelectedRow() {
        for (int i = 0; i < recordsTable.getComponentCount(); i++) {
            Component c = recordsTable.getComponentAt(i);
            if (c instanceof SelectableRow) {
                SelectableRow row = (SelectableRow)c;
                if (row.isSelected()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getSelectedRow, but returns the Record paired with the row in rowRecords; null
     * if nothing is selected.
     */
    private Record getSelectedRecord() {
        for (int i = 0; i < recordsTable.getComponentCount(); i++) {
            Component c = recordsTable.getComponentAt(i);
            if (c instanceof SelectableRow) {
                SelectableRow row = (SelectableRow)c;
                if (row.isSelected()) {
                    return (Record)rowRecords.get(row);
                }
            }
        }
        return null;
    }

    /**
     * Gives every row other than selectedButton the unselected shading (transparency 30) on its
     * Panel children. Only the look changes; each row's selected flag is left as it is.
     */
    final void deselectOtherRows(SelectableRow selectedButton) {
        int i = 0;
        while (i < recordsTable.getComponentCount()) {
            Component component = recordsTable.getComponentAt(i);
            if (component instanceof SelectableRow && (component != selectedButton)) {
                int j = 0;
                while (true) {
                    // Each SelectableRow built in populateTable holds the card panel p1 as its
                    // child, and that is the child reset here.
                    Panel panel = (Panel)(SelectableRow)component;
                    if (j >= panel.getComponentCount()) {
                        break;
                    }
                    Component child =  panel.getComponentAt(j);
                    if (child instanceof Panel) {
                        ((Panel)child).styles().setBgTransparency(30);
                    }

                    j++;
                }
            }
            i++;
        }

    }

    /**
     * Replaces the map before the first load; any exception thrown synchronously by the load is
     * shown in a dialog.
     */
    private void initialLoad() {
        try {
            rowRecords = new LinkedHashMap();
            loadRecords();
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }


    /**
     * Used by the search button and by saves without a returned ID: reload with no row to
     * reselect.
     */
    private void loadRecords() {
        queryRecords(null);
    }

    /**
     * Clears the table, shows the loading animation and calls the list service filtered by this
     * belongings record's ID. The callback fills the table and, when selectId is non-null,
     * reselects that record. Everything after the call happens in the callback.
     */
    private void queryRecords(final Long selectId) {
        recordsTable.removeAll();
        recordsTable.repaint();

        // Cleared together with the table so no stale row stays as a key; updateButtons then
        // disables edit and images, since no row exists.
        rowRecords.clear();
        updateButtons();

        // belongingsRecord must have an ID; its value is the only filter sent in rsFilter.
        DataField field = new DataField("IDBELONGINGS", "Long",(Long) belongingsRecord.field("ID").getValue());
        final Record fieldSet = new Record();
        fieldSet.add(field);
        final RecordSet filterSet = new RecordSet();
        filterSet.add(fieldSet);
        final RecordSet inputSet = new RecordSet();

        // Parameters for the generic GetRecordSql call; the form, key and ID values are passed to
        // the server as they are.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("ID", 0L);
        hashMap.put("FormID", 172L);
        hashMap.put("KeyIndex", -1209);
        hashMap.put("rsFilter", filterSet);
        hashMap.put("rsInput", inputSet);

        // On failure the table is emptied, which also removes the loading animation, and the
        // content pane is revalidated so the empty list shows.
        ServiceCallback serviceCallBack = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onFailure(ServiceError error) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getTitle() + "\n" + error.getDetail());
                // responseData is reset, but rowRecords was already cleared before the call, so no
                // selection survives.
                responseData = null;
                recordsTable.removeAll();
                getContentPane().forceRevalidate();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> aResult) {
                responseData = aResult;

                // The table is filled only when "rsResult" has rows; otherwise it is just emptied,
                // leaving an empty list.
                if(responseData != null && responseData.get("rsResult") != null && !responseData.get("rsResult").rows.isEmpty()) {
                    resultSet = responseData.get("rsResult");

                    populateTable(resultSet);
                    // Reselection runs after populateTable, because it looks the ID up in
                    // rowRecords; any exception, e.g. from a row with a null ID, is swallowed and
                    // the list simply stays unselected.
                    if(selectId != null) {
                        try {
                            selectRecordById(selectId);
                        } catch (Exception e) {
                            // no-op
                        }
                    }
                } else {
                    // Removes the loading animation when there are no rows to show.
                    recordsTable.removeAll();
                }

                getContentPane().forceRevalidate();
            }
        };
        // The animation is placed before the call; buildRows, onFailure or the empty-result branch
        // removes it.
        showLoading();
        // Only picks the toast text (server or cache); the same call below is made in both cases,
        // and a failing toast is ignored.
        boolean abc = connection.isOnline();
        try {
            if(abc) {
                Toast.make(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 0).show();
            } else {
                Toast.make(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 0).show();
            }
        } catch(Exception ex) {

        }
        // The service is named by three strings; its result reaches serviceCallBack as a map of
        // named RecordSets.
        connection.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", hashMap, serviceCallBack);
    }

    /**
     * Marks the first row whose record ID equals targetId as selected, gives its card the selected
     * shading (90) and refreshes the buttons; an unknown ID leaves everything unchanged.
     */
    private void selectRecordById(Long targetId) {
        for (int i = 0; i < recordsTable.getComponentCount(); i++) {
            Component comp = recordsTable.getComponentAt(i);
            if (comp instanceof SelectableRow) {
                SelectableRow row = (SelectableRow)comp;
                Record rec = (Record)rowRecords.get(row);
                if (rec != null) {
                    Long id = (Long) (rec).field("ID").getValue();
                    // Compared as long values; a record whose ID is null throws here, which
                    // queryRecords' callback swallows.
                    if (targetId.longValue() == id.longValue()) {
                        row.setSelected(true);
                        // getOwner() is the card panel p1 set in populateTable, the same panel the
                        // pointer listener shades 90 or 30.
                        row.getOwner().styles().setBgTransparency(90);
                        updateButtons();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces the table contents with the /Running.gif animation; if the resource cannot be read,
     * the message is printed and the table stays empty.
     */
    private void showLoading() {
        try {
            recordsTable.removeAll();
            InputStream is = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
            GifPanel myGif = new GifPanel(IOUtils.read(is, (int) 1177720));

            // The blank button is stacked under the GIF in the same cell.
            Panel p2 = BoxLayout.stack(new Button2(" "), myGif);
            recordsTable.append(p2);
        }catch(IOException ex) {
            System.out.println(ex.getMessage());
        }
        repaint();
    }

    /**
     * Wraps each card from buildRows in a toggle SelectableRow and adds the show/hide-description
     * control. It records each row in rowRecords and then refreshes the buttons. Rows are matched
     * to cards by position, which holds because both loops walk result.rows in the same order.
     */
    private void populateTable(RecordSet result) {
        // grupo das linhas selecionáveis
        final ButtonGroup btnRlBg = new ButtonGroup();

        // Nothing to show: the table keeps whatever is currently in it.
        if (result == null || result.rows.isEmpty()) {
            return;
        }

        // The server reports a failed query as a first row with an "Error" field; its text is
        // shown and no cards are built.
        if (result.rows.get(0).field("Error") != null) {
            recordsTable.removeAll();
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + result.rows.get(0).field("Error").getText() + "]");
            return;
        }

        // buildRows also empties recordsTable, which removes the loading animation before the
        // cards are added.
        Panel[] rows = buildRows(result);
        rowPanels = rows;
        detailPanels = null;
        if(rowPanels != null && rowPanels.length > 0) {

            detailPanels = new Panel[rowPanels.length];

            for (int j = 0; j < rowPanels.length; j++) {
                // Child 1 of each card is the full-description panel pa built in buildRows.
                Panel panel =  (Panel) rowPanels[j].getComponentAt(1);
                detailPanels[j] = panel;
            }
        }
        int i = 0;
        Record rec = null;
        // i advances with the iterator, so rowPanels[i] is the card for rec.
        for (Iterator elements = result.rows.iterator(); elements.hasNext();  i++) {
            rec = (Record) elements.next();

            final Panel p1 = rowPanels[i];
            // All rows share btnRlBg; setOwner(p1) is what selectRecordById shades.
            SelectableRow rb = new SelectableRow();
            rb.setOwner((Component) p1);
            rb.setToggle(true);
            rb.setGroup(btnRlBg);
            rb.add("Center", p1);
            rb.setStyleName("Label");

            rb.styles().setBgTransparency(0);
            p1.styles().setBgTransparency(30);
            // Starts hidden; the button added to the card reveals it.
            Component detailPanel;
            if (detailPanels != null && detailPanels.length != 0) {
                detailPanel = detailPanels[i];
            } else {
                detailPanel = null;
            }
            // Each row gets its own button, so a click is matched against that row's button only.
            Button2 btnDetails = ComponentFactory.createButton(true, "Ver descrição", ColorPalette.colorTeal);
            if (detailPanel != null) {
                detailPanel.setVisible(false);
                detailPanel.setHidden(true, false);
                p1.addChild((Component) buildDetailPanel(btnDetails));
            }

            // toque na linha: seleciona e, se for no botão de detalhes, mostra/oculta a descrição
            rb.addActionListener(event -> {
                // Taps are sorted by what lies under the pointer: any tap dispatches "select", and
                // only a tap on btnDetails also toggles the description and swaps the icon, e.g.
                // hidden becomes visible with collapseIcon.
                if (detailPanels != null && detailPanels.length > 0) {
                    Component clicked = rb.getComponentAtPoint(event.getX(), event.getY());
                    rb.dispatchCommand(new Action("select"));
                    if (clicked == btnDetails) {
                        rb.dispatchCommand(new Action("details"));
                        // Visibility and the hidden flag are set from the same value so the layout
                        // gives the description space only while it shows.
                        detailPanel.setVisible(!detailPanel.isVisible());
                        detailPanel.setHidden(!detailPanel.isVisible(), false);
                        if (detailPanel.isVisible()) {
                            btnDetails.setIcon(collapseIcon);
                        } else {
                            btnDetails.setIcon(expandIcon);
                        }
                        btnDetails.repaint();
                    }
                }
                recordsTable.revalidate();
            });
            // Runs on every pointer event on the row: other rows get unselected shading, this row
            // gets 90 or 30 by its own state, and the edit and image buttons follow the selection.
            rb.addPointerListener(event -> {
                deselectOtherRows(rb);
                if (rb.isSelected()) {
                    p1.styles().setBgTransparency(90);
                } else {
                    p1.styles().setBgTransparency(30);
                }
                recordsTable.revalidate();
                updateButtons();
            });
            recordsTable.addChild((Component) rb);
            // Pairs the row with its record; without this, getSelectedRecord would return null and
            // edit and images would do nothing.
            rowRecords.put(rb, rec);
        }

        recordsTable.revalidate();
        updateButtons();
    }

    /**
     * Enables edit and images exactly when some row is selected, then rebuilds their icons from
     * each button's current style so the icon colour follows the enabled or disabled look.
     */
    final void updateButtons() {
        SelectableRow selRow = getSelectedRow();
        boolean selectedSomeone;
        if (selRow != null) {
            selectedSomeone = true;
        } else {
            selectedSomeone = false;
        }

        btnEdit.setEnabled(selectedSomeone);
        btnImages.setEnabled(selectedSomeone);

        btnEdit.setIcon(ComponentFactory.materialIcon(btnEdit.getStyle(), '\ue745'));
        btnImages.setIcon(ComponentFactory.materialIcon(btnImages.getStyle(), '\ue413'));
        btnEdit.repaint();
        btnImages.repaint();
    }

    /**
     * Opens ImagePanel for the selected record; does nothing when none is selected, e.g. when the
     * list is still loading.
     */
    private void openImagesDialog() {
        Record selRow = getSelectedRecord() ;
        if(selRow == null) { return; }

        // Captured before show() so the back command returns to this list.
        final Screen screen = Application.getInstance().getCurrent();

        final ImagePanel panel = new ImagePanel(connection, "Imagens da ocorrência", frame, mainContainer, selRow);

        panel.show();
        String back = translate("TT_Back");
        panel.setBackCommand(new Action(back) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // volta à tela anterior
                screen.showBack();
            }
        });
    }

    /**
     * Builds one card per record, in result order. Each card is a vertical panel with a summary
     * part (type, date and ID, optional classification, one-line description) and a
     * full-description part that populateTable hides. The type and classification codes are turned
     * into text through CacheManager code lists.
     */
    private Panel[] buildRows(final RecordSet result) {
        // Clears the loading animation; populateTable relies on this before adding rows.
        recordsTable.removeAll();
        recordsTable.repaint();
        Panel[] panels = new Panel[result.rows.size()];
        Iterator<Record> elements = result.rows.iterator();
        Panel p4;
        int i = 0;
        while (elements.hasNext()) {
            Record rec = (Record) elements.next();
            // Every record needs an ID, because id.toString() is used for the second label line.
            Long id =(Long)rec.field("ID").getValue();
            Long belongingsId =(Long)rec.field("IDBelongings").getValue();
            Integer exceptionType = (Integer) rec.field("ExceptionType").getValue();
            Integer classification = (Integer) rec.field("Classification").getValue();
            Integer pendency = (Integer) rec.field("Pendency").getValue();
            String typeText = "";
            Date creationDate =  (Date) rec.field("CreationDate").getValue();
            Date writeOffDate = (Date) rec.field("WriteOffPendDate").getValue();
            // The description is read from the "DESCRIPTION" field; a null value becomes an empty
            // string below.
            String description = rec.field("DESCRIPTION").getText();

            // A null code leaves the text empty instead of being looked up; the classification
            // label is likewise added only when its text is non-empty.
            if (exceptionType != null) {
                typeText = CacheManager.describe( connection, "K_CAP_BELONGINGS_EXCEP_TYPE",  exceptionType);
            }

            String classifText = "";
            if (classification != null  ) {
                classifText = CacheManager.describe( connection, "K_CAP_BELONGINGS_EXCEP_CLASSIF",  classification);
                classifText = "Classif.: " + classifText;
            }

            String dateText = "";
            if (creationDate != null  ) {
                dateText = IwMobileApp.getInstance().formatDate( creationDate);
            }

            String writeOffText = "";
            if (writeOffDate != null  ) {
                writeOffText = IwMobileApp.getInstance().formatDate( writeOffDate);
            }

            if (description == null  ) {
                description = "";
            }

            p4 = new Panel(BoxLayout.vertical());
            p4.styles().setUnit((byte) 2);
            p4.styles().setInsets(1, 0, 1, 1);

            final Panel pa = new Panel(BoxLayout.vertical());

            final SpanLabel l10 = new SpanLabel( typeText);
            l10.styles().setUnit((byte) 2);
            l10.styles().setInsets(0, 0, 1, 1);
            l10.getTextStyles().setFont(Font.systemFont(64, 1, 0));
            l10.getTextStyles().setFgColor(ColorPalette.colorForestGreen);
            l10.getTextStyles().setBgColor(Colors.lightGray);
            Border pad2 = Border.line(1, Colors.lightGray);
            Border pad0 = Border.empty();
            l10.styles().setUnit((byte) 2);
            l10.styles().setInsets(1, 2, 0, 0);

            // Date and ID share one line, e.g. a formatted date followed by "   ID: 57"; with no
            // creation date the line starts with the spaces.
            final SpanLabel l11 = new SpanLabel(dateText + "   ID: " + id.toString());
            l11.styles().setUnit((byte) 2);
            l11.styles().setInsets(0, 0, 1, 1);
            l11.getTextStyles().setFont(Font.systemFont(64, 1, 8));
            l11.getTextStyles().setFgColor(ColorPalette.colorNavy);
            l11.getTextStyles().setBgColor(Colors.lightGray);

            final SpanLabel l12 = new SpanLabel(classifText);
            l12.styles().setUnit((byte) 2);
            l12.styles().setInsets(0, 0, 1, 1);
            l12.getTextStyles().setFont(Font.systemFont(64, 1, 8));
            l12.getTextStyles().setFgColor(ColorPalette.colorForestGreen);
            l12.getTextStyles().setBgColor(Colors.lightGray);

            // resumo: primeira linha da descrição, limitada a 50 caracteres
            String summary = description;
            // The summary keeps only the text before the first newline and caps it at 50
            // characters. "Wallet\nleft at desk" gives "Wallet ...", a 60-character single line
            // gives its first 50 characters plus " ...", and an empty description gives an empty
            // summary.
            if(summary.indexOf('\n') > -1) {
                summary = summary.substring(0, summary.indexOf('\n') );
            }
            if(summary.length()  > 50) {
                summary = summary.substring(0,50) +" ...";
            } else if(description.indexOf('\n') > -1) {
                summary = summary.substring(0,summary.length()) +" ...";
            }

            final SpanLabel l13 = new SpanLabel("Descrição: " + summary);
            l13.styles().setUnit((byte) 2);
            l13.styles().setInsets(0, 2, 1, 1);
            l13.getTextStyles().setFont(Font.systemFont(64, 1, 8));
            l13.getTextStyles().setFgColor(ColorPalette.colorForestGreen);
            l13.getTextStyles().setBgColor(Colors.lightGray);

            SpanLabel l14 = new SpanLabel(description);
            l14.styles().setUnit((byte) 2);
            l14.styles().setInsets(0, 0, 1, 1);
            l14.getTextStyles().setFont(Font.systemFont(64, 1, 8));
            l14.getTextStyles().setFgColor(ColorPalette.colorForestGreen);
            l14.getTextStyles().setBgColor(Colors.white);

            // Pendency 1 puts a red "P" badge on the type label by wrapping l10 in a badged panel;
            // any other value, or null, adds the label directly.
            if ((pendency != null) && (pendency.intValue() == 1) ) {
                Badge b = Badge.create("P");
                b.styles().setFont(Font.systemFont(64, 1, 0));
                b.getBadgeStyle().setBgColor(ColorPalette.colorRed);
                b.getBadgeStyle().setFgColor(Colors.white);
                Panel p = b.bindTo(new Panel(new BorderLayout()), 3, 0);
                p.addChild((Component) l10);

                p4.addChild((Component) p);
            } else {
                p4.addChild((Component) l10);
            }
            p4.addChild((Component) l11);
            // classifText is non-empty only when the record had a classification, so cards without
            // one skip this line.
            if(classifText.length() > 0){
                p4.addChild((Component) l12);
            }
            p4.addChild((Component) l13);

            pa.addChild((Component) l14);
            pa.styles().setUnit((byte) 2);
            pa.styles().setInsets(0, 1, 1, 1);

            Panel row = new Panel(BoxLayout.vertical());

            // The card order in panels[] is the record order, which populateTable and detailPanels
            // rely on.
            panels[i] = row;
            row.append((Component) p4);
            row.append((Component) pa);

            row.styles().setBgTransparency(0);
            row.styles().setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(10).stroke(new Stroke( 2.0f, 2, 0, 1)));
            row.styles().setUnit((byte) 2);
            row.styles().setInsets(0, 1, 0, 0);
            row.styles().setBgColor(ColorPalette.colorSteelBlue);
            row.styles().setFgColor(ColorPalette.colorTeal);
            i++;
        }

        return panels;


    }

    /**
     * Styles the "Ver descrição" button with expandIcon and wraps it in a bordered panel for the
     * card; the row listener swaps the icon on each toggle.
     */
    private Panel buildDetailPanel(final Button2 btnDetails) {
        btnDetails.setIcon(expandIcon);
        btnDetails.styles().setFont(Font.systemFont(64, 4, 8));
        btnDetails.styles().setUnit((byte) 2);
        btnDetails.styles().setInsets(0, 0, 0, 3);
        btnDetails.setTextPosition(1);
        btnDetails.styles().setAlignment(0);
        // The button takes the centre; the east and west slots are empty.
        Panel p = BorderLayout.centerEastWest(null, btnDetails, null);
        p.styles().setUnit((byte) 2);
        p.styles().setInsets(0, 0, 5, 5);
        btnDetails.setOwner((Component) p);
        return p;
    }

    /**
     * Collects the "translation" text of each error row, keeping the first occurrence of each
     * message in order; e.g. rows A, B, A give [A, B].
     */
    public ArrayList<String> extractErrorMessages(final ServiceException serviceException) {
        final ArrayList<String> errors = new ArrayList<String>();
        for (final Record fields : serviceException.getErrors().rows) {
            final String errorMessage = fields.field("translation").getText();
            // Duplicates are skipped so the joined message in openOccurrenceForm does not repeat a
            // line.
            if (!errors.contains(errorMessage)) {
                errors.add(errorMessage);
            }
        }
        return errors;
    }
}
