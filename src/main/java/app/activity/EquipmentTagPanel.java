/*
 * A screen for finding equipment tags by part of a tag number, picking one result and storing its
 * ID as this device's equipment tag through IwMobileApp. The same screen can also show the stored
 * tag's details or clear the stored tag. A search disables the search button, fills resultsPanel
 * with a loading animation and sends a remote query through session.invoke. The ServiceCallback
 * then rebuilds the list and re-enables the button. Each result row is a SelectableRow mapped to
 * its Record in recordsByCell, and registerTag reads that map through getSelectedRecord.
 * showCurrentTag looks up the stored ID with ComponentFactory.queryRecords and formats the first
 * record returned.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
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
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Dialogs;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import util.IOUtils;
import toast.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class EquipmentTagPanel extends StatusPanel {

    private Button2 searchButton;
    private Button2 registerButton;
    private Button2 currentTagButton;
    private Button2 deleteButton;
    private Button2 settingsButton;
    /**
     * Opened by the settings button's listener and refreshed after every search request is sent.
     */
    private SettingsHandler settings;

    private TextArea tagNumberField;
    private Button2 clearButton;

    private Panel tagNumberPanel;
    private Panel tagLabelPanel;
    /**
     * Raw map from each result SelectableRow to the Record it displays. populateResults clears and
     * refills it, and initResults replaces it.
     */
    private HashMap recordsByCell;
    private Panel centerPanel;
    /**
     * Vertical scrolling list that holds either the loading animation or the result rows, never
     * both, because each of those writers first calls removeAll.
     */
    Panel resultsPanel;

    public final int unsetValue;
    private int lastIndex;
    /**
     * Created once in the constructor and reused by the search, the tag detail query and the
     * producer-name lookups in CacheManager.
     */
    private Session2 session;

    public EquipmentTagPanel() {
        unsetValue = -1;
        lastIndex = -1;

        setTitle("Registrar ID Equipamento");

        session = new Session2(-1L, "");
        IwMobileApp.getInstance().showDebugMenu(this, 1);

        // Order matters. buildLayout places the buttons and tagNumberPanel that createComponents
        // builds, and initResults clears resultsPanel, which only exists once buildLayout has run.
        // Swapping any two of these calls would hit a null field.
        createComponents();
        buildLayout();
        initResults();
    }

    /**
     * Builds the button that shows the stored tag's details. The search, register and delete
     * buttons are built the same way and differ only in icon, label and listener: a white
     * background when pressed and light gray when disabled.
     */
    private Button2 createCurrentTagButton() {
        Style style = StyleFactory.shared().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        // The icon takes its colors from a copy of the shared Button style tinted forest green, so
        // the icon matches the pressed text color.
        Icon ic_tag = IconFactory.createMaterial('\ue9ef', style).scaled(100);
        Button2 bt_share = new Button2("TAG Atual", ic_tag);
        bt_share.getAllStyles().setAlignment(4);;
        bt_share.setTextPosition(2);
        Style pressedStyle = bt_share.getPressedStyle();
        pressedStyle.setFont(Font.createSystemFont(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorForestGreen);
        pressedStyle.setBgColor(Colors.white);

        Style disabledStyle = bt_share.getDisabledStyle();
        disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
        disabledStyle.setFgColor(Colors.lightGray);
        disabledStyle.setBgColor(Colors.lightGray);
        bt_share.getAllStyles().setAlignment(4);

        bt_share.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                showCurrentTag();
            }
        });

        return bt_share;
    }

    private Button2 createSearchButton() {
        Style style = StyleFactory.shared().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        Icon ic_search = IconFactory.createMaterial('\ue8b6', style).scaled(100);
        Button2 bt_search = new Button2("Pesquisar", ic_search);
        bt_search.setTextPosition(2);
        bt_search.getAllStyles().setAlignment(4);;
        Style btSearchPressed = bt_search.getPressedStyle();
        btSearchPressed.setFont(Font.createSystemFont(64, 0, 8));
        btSearchPressed.setFgColor(ColorPalette.colorForestGreen);
        btSearchPressed.setBgColor(Colors.white);

        Style btSearchDisabled = bt_search.getDisabledStyle();
        btSearchDisabled.setFont(Font.createSystemFont(64, 0, 8));
        btSearchDisabled.setFgColor(Colors.lightGray);
        btSearchDisabled.setBgColor(Colors.lightGray);
        bt_search.getAllStyles().setAlignment(4);

        bt_search.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Null or whitespace-only text shows a prompt asking for a filter tag number, and
                // no request is sent. Non-blank text is passed on untrimmed, because
                // loadTagRecords reads the field again.
                if (tagNumberField.getText() == null || tagNumberField.getText().trim().length() == 0) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Digite um Nro de TAG de filtro.");
                    return;
                }
                else {
                    searchTags();
                }
            }
        });

        return bt_search;
    }

    private Button2 createRegisterButton() {
        Style style = StyleFactory.shared().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        Icon ic_service = IconFactory.createMaterial('\ue161', style).scaled(100);
        Button2 bt_register = new Button2("Registrar", ic_service);
        bt_register.getAllStyles().setAlignment(4);;
        bt_register.setTextPosition(2);
        Style pressedStyle = bt_register.getPressedStyle();
        pressedStyle.setFont(Font.createSystemFont(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorForestGreen);
        pressedStyle.setBgColor(Colors.white);

        Style disabledStyle = bt_register.getDisabledStyle();
        disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
        disabledStyle.setFgColor(Colors.lightGray);
        disabledStyle.setBgColor(Colors.lightGray);
        bt_register.getAllStyles().setAlignment(4);

        bt_register.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                registerTag();
            }
        });

        return bt_register;
    }

    /**
     * Builds the settings button. createComponents assigns the settings field only after this
     * method returns, so the listener must read the field when clicked rather than capture it now.
     */
    private Button2 createSettingsButton() {
        Style style = StyleFactory.shared().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        Icon ic_service = IconFactory.createMaterial('\ue8b8', style).scaled(100);
        Button2 bt_settings = new Button2("Ajustes", ic_service);
        bt_settings.setTextPosition(2);
        Style pressedStyle = bt_settings.getPressedStyle();
        pressedStyle.setFont(Font.createSystemFont(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorForestGreen);
        pressedStyle.setBgColor(Colors.lightGray);

        Style disabledStyle = bt_settings.getDisabledStyle();
        disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
        disabledStyle.setFgColor(Colors.lightGray);
        disabledStyle.setBgColor(Colors.lightGray);
        bt_settings.getAllStyles().setAlignment(4);

        bt_settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Delegates to the handler's own open action, passing the click event through
                // unchanged.
                settings.getOpenAction().actionPerformed(ev);
            }
        });

        return bt_settings;
    }

    private Button2 createDeleteButton() {
        Style style = StyleFactory.shared().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        Icon ic_delete = IconFactory.createMaterial('\ue872', style).scaled(100);
        Button2 bt_delete = new Button2("Apagar TAG", ic_delete);
        bt_delete.getAllStyles().setAlignment(4);;
        bt_delete.setTextPosition(2);
        Style pressedStyle = bt_delete.getPressedStyle();
        pressedStyle.setFont(Font.createSystemFont(64, 0, 8));
        pressedStyle.setFgColor(ColorPalette.colorForestGreen);
        pressedStyle.setBgColor(Colors.white);

        Style disabledStyle = bt_delete.getDisabledStyle();
        disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
        disabledStyle.setFgColor(Colors.lightGray);
        disabledStyle.setBgColor(Colors.lightGray);
        bt_delete.getAllStyles().setAlignment(4);

        bt_delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                deleteTag();
            }
        });

        return bt_delete;
    }

    /**
     * Clears the stored equipment tag after a yes/no confirmation. Nothing is cleared when no ID
     * is stored or the user answers no. Any exception, including one from clearEquipmentCache,
     * ends in an error dialog that shows the exception message.
     */
    private void deleteTag() {
        try {
            Long equipmentId = IwMobileApp.getInstance().getEquipmentId();
            if (equipmentId != null) {
                boolean confirm = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Esta ação irá apagar a TAG registrada para este equipamento.\nDeseja continuar ? (s/n)");
                if (confirm) {
                    IwMobileApp.getInstance().clearEquipmentCache();
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "TAG apagada com sucesso.");
                }
            } else {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhuma TAG está associada a este equipamento.");
            }           
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao apagar TAG deste equipamento.\n\n" + ex.getMessage());
        }
    }

    /**
     * Queries CAPMOBILEEQUIPMENT with a one-record filter on ID and formats the first record
     * returned. It gives the tag number line and the name line, then the brand and description
     * lines only when those values are non-null. For tag "A12", name "Pump", no producer and
     * description "Spare" the result is "TAG Nro.: A12\nNome: Pump\nDescrição: Spare". Returns
     * null when the query returns null or no records.
     */
    private String buildTagDetails(Long equipmentTagId) throws Exception {
        RecordSet rsFilter = new RecordSet();
        Record rec = new Record();
        DataField dfID = new DataField("ID", "Long", equipmentTagId);
        rec.addField(dfID);
        rsFilter.addRecord(rec);

        Session2 session = this.session;
        RecordSet rsOutput;
        String name, tagNumber, description, nameValue, brandValue, tagNumberValue, descriptionValue;
        brandValue = null;
        descriptionValue = null;
            
        rsOutput = ComponentFactory.queryRecords(session, "CAPMOBILEEQUIPMENT", new RecordSet(), rsFilter, null);
        // Only records.get(0) is used. Any further matches for the same ID are ignored.
        if (rsOutput != null && !rsOutput.records.isEmpty()) {
            Record equip = rsOutput.records.get(0);
            name = equip.getField("Name").getString();
            // The Producer value is cast to Integer, so any other type throws ClassCastException,
            // which showCurrentTag catches and reports.
            Integer intBrand = (Integer) equip.getField("Producer").getValue();
            tagNumber = equip.getField("TagNumber").getString();
            description = equip.getField("Description").getString();
                
            nameValue = "Nome: " + name;
            // The producer code is turned into display text through the
            // K_CAP_MOBILE_EQUIP_PRODUCER constant table. A null producer leaves out the brand
            // line entirely.
            brandValue = intBrand != null ? "Marca: " + CacheManager.getConstantValue(session, "K_CAP_MOBILE_EQUIP_PRODUCER", intBrand.intValue()) : null;;
            tagNumberValue = "TAG Nro.: " + tagNumber;
            descriptionValue = description != null ? "Descrição: " + description : null;
    
            StringBuilder buffer = new StringBuilder();
            buffer.append(tagNumberValue);
            buffer.append("\n");
            buffer.append(nameValue);
            buffer.append("\n");
            if (brandValue != null) {
                buffer.append(brandValue);
                buffer.append("\n");
            }
            // The description, when present, is the last line and gets no trailing newline. The
            // brand line ends with a newline only because a description may follow it.
            if (descriptionValue != null) {
                buffer.append(descriptionValue);
            }
        
            return buffer.toString(); 
        } else {
            return null;
        }
    }

	/**
	 * Returns the Record of the first SelectableRow in resultsPanel that reports itself selected.
	 * Children that are not SelectableRow are skipped. When the panel holds exactly one component,
	 * that row counts as chosen even if the user never tapped it, so a single search hit can be
	 * registered directly. Returns null when no row qualifies.
	 */
	private Record getSelectedRecord() {
            int selCount = resultsPanel.getComponentCount();
            for (int i = 0; i < selCount; i++) {
                Component selItem = resultsPanel.getComponentAt(i);
                if (!(selItem instanceof SelectableRow))
                    continue;
                SelectableRow cps = (SelectableRow) selItem;
                if (cps.isSelected() || resultsPanel.getComponentCount() == 1)
                    return (Record) recordsByCell.get(cps);
                }
            return null;
    }

    /**
     * Sends the field text as it was typed, untrimmed, as the TAGNUMBER filter of the remote
     * GetRecordSql call, and the reply goes to serviceCallback. Only exceptions thrown while
     * building or sending the request are caught here. Those re-enable the search button that
     * searchTags disabled and show the exception message.
     */
    private void loadTagRecords(ServiceCallback serviceCallback) {
		try {
            RecordSet rsFilter = new RecordSet();
            Record rec = new Record();
            DataField dfServPrt = new DataField("TAGNUMBER", "String", tagNumberField.getText());
            rec.addField(dfServPrt);
            rsFilter.addRecord(rec);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ID", new Long(0));
            params.put("FormID", 172L); 
            params.put("KeyIndex", -113); 
            params.put("rsInput", new RecordSet());
            params.put("rsFilter", rsFilter);

            session.invoke("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, serviceCallback);
        } catch (Exception ex) {
            searchButton.setEnabled(true);
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter informações de tag\n\n(" + ex.getMessage() + ")");
        }
    }

    /**
     * Covers three outcomes: with no stored ID it says none is associated, for a stored ID missing
     * from the database it names that ID, and otherwise it shows the details built by
     * buildTagDetails. Query or cast failures end in an error dialog.
     */
    private void showCurrentTag() {
        try {
            IwMobileApp mobileApp = IwMobileApp.getInstance();
            Long equipmentTagId = mobileApp.getEquipmentId();
            if (equipmentTagId != null) {
                String tagDetails = buildTagDetails(equipmentTagId);
                
                if (tagDetails != null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, tagDetails);
                } else {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A TAG de ID '" + equipmentTagId + "' associada a este equipamento não existe nesta base de dados.");
                }
            } else {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhuma TAG está associada a este equipamento.");
            }           
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter TAG atual.\n\n" + ex.getMessage());
        }
    }

	/**
	 * Arranges the screen in a BorderLayout. The North region holds the tag number input card,
	 * Center holds the scrolling results list and South holds a one-row grid of four buttons.
	 */
	private void buildLayout() {
        Panel panel_tagNumber = new Panel(new BorderLayout());

        Style ns_layout = panel_tagNumber.getAllStyles();
        ns_layout.setPaddingUnit((byte) 2);
        ns_layout.setPadding(1, 1, 1, 1);

        Border separatorSpacing = Border.createLineBorder(1, Colors.lightGray);
        Border borders = Border.createEmpty();
        ns_layout.setBorder(Border.createCompound(borders, separatorSpacing, borders, borders));
        
        // centerPanel wraps tagNumberPanel, so createComponents must already have built that
        // panel.
        centerPanel = new Panel(BoxLayout.horizontal());
        centerPanel.addComponent(tagNumberPanel);

        panel_tagNumber.addToRegion("Center", centerPanel);

        resultsPanel = new Panel(BoxLayout.vertical());
        // Only vertical scrolling is allowed, so a long result list scrolls inside the Center
        // region while the South button row stays in place.
        resultsPanel.setScrollableY(true);
        resultsPanel.setScrollableX(false);

        Panel panel_buttons = new Panel(new BorderLayout());
        
        Border separatorSpacing_buttons = Border.createLineBorder(2, Colors.lightGray);
        Border borders_default_buttons = Border.createEmpty();
        panel_buttons.getAllStyles().setBorder(Border.createCompound(separatorSpacing_buttons, borders_default_buttons, borders_default_buttons, borders_default_buttons));
        panel_buttons.getAllStyles().setPaddingUnit((byte) 2);
        panel_buttons.getAllStyles().setPadding(1, 1, 0, 0);

        // The grid has four cells, and exactly four buttons fill them in this order: search,
        // register, current tag, delete.
        Panel panel_botoes = new Panel(new GridLayout(1,4));
        
        panel_botoes.add(searchButton);
        panel_botoes.add(registerButton);
        panel_botoes.add(currentTagButton);
        panel_botoes.add(deleteButton);

        panel_buttons.addToRegion("Center", panel_botoes);

        setLayout(new BorderLayout());

        addToRegion("North", panel_tagNumber);
        addToRegion("Center", resultsPanel);
        addToRegion("South", panel_buttons);
    }

    /**
     * Resets the highlight of every result row except toSelect. It sets each Panel child's
     * background transparency back to 30, the value populateResults gives unselected cards. For
     * rows A, B and C, tapping B sets the cards of A and C to 30, and B's listener then raises B's
     * card to 90.
     */
    final void clearOtherSelections(SelectableRow toSelect) {
        int selectionCriteria;
        selectionCriteria = 30;
        int rowCount = resultsPanel.getComponentCount();
        for (int i = 0; i < rowCount; i++) {
            Component selItem = resultsPanel.getComponentAt(i);
            if (!(selItem instanceof SelectableRow) || selItem == toSelect)
                continue;
            SelectableRow rowToUnselect = (SelectableRow) selItem;
            int childCount = rowToUnselect.getComponentCount();
            for (int j = 0; j < childCount; j++) {
                Component comp = rowToUnselect.getComponentAt(j);
                if (comp instanceof Panel) {
                    Panel cp = (Panel) comp;
                    cp.getAllStyles().setBgTransparency(selectionCriteria);
                }
            }

        }

    }

    /**
     * Creates the row-to-record map and empties the list. Calling it before buildLayout would
     * fail, because resultsPanel is created there.
     */
    private void initResults() {
        recordsByCell = new HashMap();
        resultsPanel.removeAll();
        resultsPanel.repaint();
    }

    /**
     * Order matters. clearButton and tagNumberField must exist before createTagNumberPanel, which
     * puts both into its input box. settings is created after its button, which is why that
     * button's listener reads the field lazily.
     */
    private void createComponents() {
        searchButton = createSearchButton();
        registerButton = createRegisterButton();
        currentTagButton = createCurrentTagButton();
        deleteButton = createDeleteButton();
        settingsButton = createSettingsButton();
        settings = new SettingsHandler();

        clearButton = createClearButton();
        tagNumberField = createTagNumberField();
        tagNumberPanel = createTagNumberPanel();
        tagLabelPanel = createTagLabelPanel();
    }

    /**
     * The callback restores the screen whatever the outcome. onError re-enables search, shows the
     * error and removes the loading animation. onSuccess rebuilds or empties the list, re-enables
     * search and shows a "no records" toast when nothing came back.
     */
    private void searchTags() {
        ServiceCallback serviceCallback = new ServiceCallback<Map<String, RecordSet>>() {

            @Override
            public void onError(ServiceError error) {
                searchButton.setEnabled(true);
                Dialogs.showAlert("Alert", error.getMessage(), "OK", null);
                resultsPanel.removeAll();
                resultsPanel.repaint();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> resultSets) {
                // The reply is a map of named record sets, and only the "rsResult" entry is used.
                // A missing entry is handled like an empty result.
                RecordSet rsResult = resultSets.get("rsResult");
                if (rsResult != null) {
                    populateResults(rsResult);
                } else {
                    resultsPanel.removeAll();
                    resultsPanel.refreshLayout();
                }
                searchButton.setEnabled(true);
                // Fires for both a missing and an empty result set. The || short-circuits, so
                // records is never read on null, and any toast failure is swallowed so the UI
                // update above still stands.
                if (rsResult == null || rsResult.records.size() == 0) 
                    try {
                        Toast toast = Toast.make(IwMobileApp.getInstance().getContext(), IwMobileApp.getInstance().translate("TT_Msg_No_Records"), 0);
                        toast.display();
                    } catch (Exception ex) {                        
                    }
            }
            
        };
        
        // Disabled before the request so a second tap cannot start another search while one is
        // pending. onError, onSuccess and the catch in loadTagRecords each re-enable it.
        searchButton.setEnabled(false);
        showLoading();
        
        try {
            Toast toast = Toast.make(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1);
            toast.display();
        } catch (Exception ex) {
        }

        loadTagRecords(serviceCallback);
        // Runs immediately after the request is handed off, not from the callback, so it does not
        // wait for the search results.
        settings.refresh();
    }

    /**
     * Stores the selected row's ID as the equipment tag. With no stored ID it saves directly. A
     * different stored ID is overwritten only after confirmation. A matching stored ID only gets a
     * note that it is already current. For example, stored 5 with selection 7 asks first, while
     * stored 7 with selection 7 changes nothing.
     */
    private void registerTag() {
        try {
            Record record = getSelectedRecord();
            if (record == null) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma TAG para prosseguir.");
                return;
            }
            
            Long tagId = (Long) record.getField("ID").getValue();
            IwMobileApp mobileApp = IwMobileApp.getInstance();
            Long equipmentTagId = mobileApp.getEquipmentId();
            boolean confirm = true;
                
            if (equipmentTagId != null) {
                
                // The IDs are compared by longValue because == on two Long objects compares
                // references, not values.
                if (equipmentTagId.longValue() != tagId.longValue()) {
                    confirm = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Já existe uma TAG definida anteriormente para este equipamento diferente da TAG selecionada.\nDeseja sobreescrever os dados existentes com a nova TAG ? (s/n)");
                    if (confirm) {
                        mobileApp.saveEquipmentId(tagId);
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "TAG redefinida com sucesso.");
                    }
                } else {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A TAG selecionada já é a TAG atual.");
                }                    
            } else {
                mobileApp.saveEquipmentId(tagId);
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "TAG definida com sucesso.");
            }
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao definir TAG\n\n" + ex.getMessage());
        }
    }


    /**
     * Replaces the list content with an animation loaded from the Running.gif resource, placed
     * beside a blank button. On IOException the message is printed and the list stays empty.
     * revalidate still runs in either case.
     */
    private void showLoading() {
		try {
            resultsPanel.removeAll();
            getComponentForm().revalidate();
            InputStream isLoading = Application.current().getResourceAsStream(Screen.class, "/Running.gif");
            byte gifData[] = IOUtils.readFully(isLoading, (int)1177720);
            GifPanel runningGif = new GifPanel(gifData);
            Button2 infoButton = new Button2(" ");
            Panel layout_Maps = BoxLayout.enclose(infoButton, runningGif);
            resultsPanel.add(layout_Maps);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        revalidate();
    }

    /**
     * Rebuilds the list from recordSet. It clears the rows and the map first, then builds one
     * toggle SelectableRow per record, all sharing a single ButtonGroup. The card text matches
     * buildTagDetails plus an "ID NOVA" line, so ID 42, tag "A12" and name "Pump" with no producer
     * or description give "TAG Nro.: A12\nID NOVA: 42\nNome: Pump\n".
     */
    private void populateResults(RecordSet recordSet) {
		resultsPanel.removeAll();
        recordsByCell.clear();
        ButtonGroup group = new ButtonGroup();
        
        for (Record record : recordSet.records) {
            // The ID must be non-null, because it is unboxed with longValue() when the card text
            // is built.
            Long id = (Long) record.getField("ID").getValue();
            String name = record.getField("Name").getString();
            Integer producer = (Integer) record.getField("Producer").getValue();
            String tagNumber = record.getField("TagNumber").getString();
            String description = record.getField("Description").getString();

            String tagNumberValue = "TAG Nro.: " + tagNumber;
            String idValue = "ID NOVA: " + id.longValue();
            String nameValue = "Nome: " + name;
            String brandValue = producer != null ? "Marca: " + CacheManager.getConstantValue(session, "K_CAP_MOBILE_EQUIP_PRODUCER", producer) : null;
            String descriptionValue = description != null ? "Descrição: " + description : null;

            StringBuilder buffer = new StringBuilder();
            buffer.append(tagNumberValue);
            buffer.append("\n");
            buffer.append(idValue);
            buffer.append("\n");
            buffer.append(nameValue);
            buffer.append("\n");
            if (brandValue != null) {
                buffer.append(brandValue);
                buffer.append("\n");             
            }
            if (descriptionValue != null) {
                buffer.append(descriptionValue);
            }

            Component tagNumberLabel = ComponentFactory.createMultilineLabel(true, buffer.toString(), ColorPalette.colorForestGreen, false);
            
            Border vertSpacing = Border.createEmpty();
            Border horizSpacing = vertSpacing;
            tagNumberLabel.getAllStyles().setBorder(Border.createCompound(vertSpacing, horizSpacing, horizSpacing, horizSpacing));

            tagNumberLabel.getAllStyles().setPaddingUnit((byte) 2);
            tagNumberLabel.getAllStyles().setPadding(0, 0, 0, 0);
            tagNumberLabel.getAllStyles().setMarginUnit((byte) 2);
            tagNumberLabel.getAllStyles().setMargin(1, 1, 1, 1);
            tagNumberLabel.getAllStyles().setBgTransparency(0);

            Panel layout_centralBox = new Panel(BoxLayout.horizontal());
            layout_centralBox.addComponent(tagNumberLabel);

            Style cb_layout = layout_centralBox.getAllStyles();
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);

            cb_layout.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(border));
            cb_layout.setPaddingUnit((byte) 2);
            cb_layout.setPadding(0, 1, 1, 0);
            cb_layout.setBgColor(ColorPalette.colorSteelBlue);
            cb_layout.setFgColor(ColorPalette.colorTeal);
            // 30 is the unselected level that clearOtherSelections restores, and the tap listener
            // raises it to 90.
            layout_centralBox.getAllStyles().setBgTransparency(30);

			SelectableRow cardPanelSelButton = new SelectableRow();
            cardPanelSelButton.setToggle(true);
            cardPanelSelButton.setGroup(group);
            cardPanelSelButton.addComponentToRegion("Center", layout_centralBox);
            cardPanelSelButton.setUIID("Label");
            cardPanelSelButton.getAllStyles().setBgTransparency(0);

            // highlight the tapped row and dim the others
			cardPanelSelButton.addSelectionListener(ev -> {
                clearOtherSelections(cardPanelSelButton);
                // The raised level stays until another row's listener resets this card to 30.
                layout_centralBox.getAllStyles().setBgTransparency(90);
                resultsPanel.refreshLayout();
            });
            resultsPanel.addComponent(cardPanelSelButton);

			// This entry is what lets getSelectedRecord turn a selected row back into its Record.
			recordsByCell.put(cardPanelSelButton, record);
        }

        resultsPanel.refreshLayout();
    }

    /**
     * Builds a rounded, lightly tinted card holding a borderless label button. It uses the same
     * border, colors and transparency as the tag number card.
     */
    private Panel createTagLabelPanel() {
        Button2 labelTagNumber = new Button2("TAG Número");
        Style l_layout = labelTagNumber.getAllStyles();
        Border zero = Border.createEmpty();
        l_layout.setBorder(zero);
        l_layout.setMarginUnit((byte) 2);   
        l_layout.setMargin(0, 0, 1, 1);
        l_layout.setAlignment(0x4);
        l_layout.setPaddingUnit((byte) 2);
        l_layout.setPadding(1, 0, 1, 1);
        l_layout.setFont(Font.createSystemFont(64, 1, 0));
        l_layout.setFgColor(ColorPalette.colorForestGreen);

        Panel panel = new Panel(BoxLayout.horizontal());
        panel.addComponent(labelTagNumber);
        panel.setUIID("Label");

        Style p_layout = panel.getAllStyles();
        Stroke p_border = new Stroke(2.0F, 2, 0, 1.0F);
        p_layout.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(p_border));
        p_layout.setMarginUnit((byte) 2);   
        p_layout.setMargin(0, 0, 0, 2);
        p_layout.setPaddingUnit((byte) 2);
        p_layout.setPadding(1, 1, 1, 1);
        p_layout.setBgColor(ColorPalette.colorSteelBlue);
        p_layout.setFgColor(ColorPalette.colorTeal);
        panel.getAllStyles().setBgTransparency(30);

        return panel;
    }

    /**
     * Builds the input card: a title above a box that holds tagNumberField and clearButton. Both
     * fields must already be set, because they are read here.
     */
    private Panel createTagNumberPanel() {
        Button2 labelTagNumber = new Button2("Número de TAG");
        Style l_layout = labelTagNumber.getAllStyles();
        Border zero = Border.createEmpty();
        l_layout.setBorder(zero);
        l_layout.setMarginUnit((byte) 2);   
        l_layout.setMargin(0, 0, 3, 0);
        l_layout.setFont(Font.createSystemFont(64, 1, 0));
        l_layout.setFgColor(ColorPalette.colorForestGreen);

        // The text field takes the center with clearButton at one side. UIID "TextField" gives the
        // box the look of a field, and its border is then replaced with an empty one.
        Component tagNumberBox = BorderLayout.centerWithSides(tagNumberField, null, clearButton);
        tagNumberBox.setUIID("TextField");

        tagNumberBox.getAllStyles().setBorder(Border.createEmpty());

        Panel panel = new Panel(BoxLayout.vertical());
        panel.addComponent(labelTagNumber);
        panel.addComponent(tagNumberBox);

        Style p_layout = panel.getAllStyles();
        Stroke p_border = new Stroke(2.0F, 2, 0, 1.0F);
        p_layout.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(p_border));
        p_layout.setMarginUnit((byte) 2);
        p_layout.setMargin(0, 0, 0, 0);
        p_layout.setPaddingUnit((byte) 2);
        p_layout.setPadding(1, 1, 1, 1);
        p_layout.setBgColor(ColorPalette.colorSteelBlue);
        p_layout.setFgColor(ColorPalette.colorTeal);

        panel.getAllStyles().setBgTransparency(30);
        return panel;
    }

    /**
     * The listener only empties the search text. Any rows already shown in resultsPanel are kept.
     */
    private Button2 createClearButton() {
        Button2 clearButton = new Button2("");
        Style styleClearAll = StyleFactory.shared().getComponentStyle("Button");
        styleClearAll.setBgColor(ColorPalette.colorForestGreen);
        styleClearAll.setFgColor(ColorPalette.colorForestGreen);
        Icon iconClear = IconFactory.createMaterial('\ue9ef', styleClearAll);
        clearButton.setIcon(iconClear);
        Style st = clearButton.getAllStyles();
        st.setPaddingUnit((byte) 2);
        st.setPadding(0, 0, 0, 0);
        st.setFgColor(ColorPalette.colorTeal);
        st.setFont(Font.createSystemFont(64, 1, 0));

        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                tagNumberField.setText("");
                tagNumberField.repaint();
            }
        });

        return clearButton;
    }

    /**
     * Builds the single-line search input, styled in bold with a plain-font hint that asks for
     * part of a tag number.
     */
    private TextArea createTagNumberField() {
        TextArea btf_tagNumber = new TextArea();
        btf_tagNumber.setSingleLine(true);
        btf_tagNumber.setMaxSize(60);
        Style tf_layout = btf_tagNumber.getAllStyles();
        Border zero = Border.createEmpty();

        tf_layout.setBorder(zero);
        tf_layout.setBgTransparency(0);
        tf_layout.setMarginUnit((byte) 2);   
        tf_layout.setMargin(0, 0,  0, 1);
        tf_layout.setPaddingUnit((byte) 2);   
        tf_layout.setPadding(0, 0, 0, 0);
   
        tf_layout.setFont(Font.createSystemFont(64, 1, 0));
        tf_layout.setBgColor(ColorPalette.colorSteelBlue);
        tf_layout.setFgColor(ColorPalette.colorTeal);

    	btf_tagNumber.setHint("Digite parte do número de TAG...");
        btf_tagNumber.getHintLabel().getAllStyles().setFont(Font.createSystemFont(64, 0, 0));

        return btf_tagNumber;
    }
}
