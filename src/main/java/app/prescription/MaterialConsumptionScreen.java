/*
 * Records the materials or medications consumed for one prescription schedule row, whose values
 * are read from formData, and writes the result to the local cache tables. The constructor loads
 * cost centers and builds a header plus two tabs: a list of pending entries and an entry form. For
 * material policy 1 it also preloads the lot "*". The form is filled from a scanned or typed
 * barcode (parseBarcode, then findCachedMaterial), from a list of cached lots (searchMaterial,
 * then selectMaterial) or from the lot editor (editProducer); each path, on success, builds a new
 * currentEntry. confirmEntry validates the form and stores clones of currentEntry in
 * pendingEntries. saveRecord totals those clones, checks the total against the prescribed
 * quantity, updates MCAPPRESCSCHEDEX and MCAPPRESCRIPSCHED, bumps the checked counter and copies
 * the entries into MCAPPRESCRIPMATMEDEX.
 */
package app.prescription;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import app.admission.SingleSelectPanel;
import app.pdf.StyledButton;

/**
 * The screen works on a single prescription row held in formData, and almost every getter reads
 * its values from there by column name. Shared mutable state links the steps: currentEntry holds
 * the item being edited, pendingEntries holds the items already added, nonCompliance and
 * suggestedQuantity are set during lookups and dose parsing, and saveStatus reports the outcome to
 * whoever reads getSaveStatus after the screen closes.
 */
public class MaterialConsumptionScreen extends app.admission.StatusPanel {
    private ui.Panel rootPanel;
    private ui.Panel inputPanel;
    private ui.Panel savedItemsTab;
    private ui.Panel newItemTab;
    private ui.Panel contentPanel;
    private ui.Panel headerPanel;
    ui.Button2 identificationLabel;
    private ui.Button saveButton;
    private ui.Button cancelButton;
    private ui.Button addButton;
    private ui.Button cancelEntryButton;
    private ui.Button barcodeButton;
    private ui.Button scanButton;
    private ui.Button searchButton;
    private ui.Button editProducerButton;
    private app.model.DialogFactory.InputDialog barcodeField;
    private app.model.DialogFactory.InputDialog lotField;
    private app.model.DialogFactory.InputDialog validityField;
    /**
     * Shows the quantity from the label; after a lookup it holds the label quantity multiplied by
     * the cached MUFACTOR, so it is expressed in the prescribed unit.
     */
    private app.model.DialogFactory.InputDialog labelQuantityField;
    /**
     * Holds the quantity the user will record. The add button and confirmEntry parse its text with
     * Double.parseDouble, so a non-numeric value throws instead of being rejected with a message.
     */
    private app.model.DialogFactory.InputDialog applyQuantityField;
    /**
     * Built from the costCenters map at construction time; it is shown and required only in loss
     * mode, and its numeric value becomes the entry's IDCOSTCENTER.
     */
    private app.model.DialogFactory.ListDialog costCenterField;
    private app.model.DialogFactory.ToggleDialog qrCodeField;
    private ui.Panel emptyListPanel;
    private ui.Panel itemsListPanel;
    /**
     * Pending items keyed by "n|content", where n is the map size plus one at insert time and
     * content is the pipe-joined string built in confirmEntry. Values are clones of currentEntry.
     * saveRecord concatenates the key tails and sums the realized quantities, and saveCache writes
     * one row per value.
     */
    private HashMap<String, MaterialEntry> pendingEntries;
    /**
     * Maps each displayed entry to its panel. The keys are clones separate from the values in
     * pendingEntries, and MaterialEntry does not override equals or hashCode, so a key matches
     * only the exact instance passed to addEntryPanel.
     */
    private HashMap<MaterialEntry, ui.Panel> entryPanels;
    private ui.Tabs tabbedPane;
    public final int noSelection = -1;
    /**
     * Outcome read by the caller through getSaveStatus: -1 at start and after either cancel
     * button, and 1 once saveRecord has written the schedule rows.
     */
    private int saveStatus = -1;
    private app.model.DialogFactory fieldFactory;
    /**
     * Cost center names keyed by ID. LinkedHashMap keeps the NAME order of the query in
     * loadCostCenters, so the list shows them in that order.
     */
    LinkedHashMap<Long, String> costCenters;
    /**
     * When true, the cost center becomes mandatory, the expiry check and the prescribed-quantity
     * checks are skipped, the content string gets the cost center appended, and the save writes to
     * PRODUCERIDLOSS instead of PRODUCERID.
     */
    private boolean lossMode;
    /**
     * True while the constructor runs, so that a cache miss in loadMaterialRecord during
     * initFromPolicy returns quietly instead of opening the lot editor. It is cleared only if
     * initFromPolicy completes without an exception.
     */
    private boolean loading;
    /**
     * Entry built by the last successful lookup. confirmEntry writes the typed quantity and
     * content into it before cloning it, and clearInputs sets it back to null. If it is null when
     * an item is added, the resulting NullPointerException is caught in confirmEntry and shown in
     * an error dialog.
     */
    private MaterialEntry currentEntry;
    /**
     * Dose taken from the dextro schema for the latest measurement. parseDoseSchedule sets it only
     * when the measured value falls inside a range, otherwise it stays 0. Lookups copy it into the
     * quantity-to-record field.
     */
    private int suggestedQuantity;
    /**
     * Non-compliance flag of the last cache load. loadMaterialRecord sets it, lookupBarcode resets
     * it to false, and saveRecord writes it as 1 or 0 into the NonCompliance column of the
     * schedule extension row.
     */
    private boolean nonCompliance;
    api.Session2 session;
    private final Callback database;
    private final PrescriptionMaterialPanel formData;
    private final String providerName;
    /**
     * Latest measurement for the admission in formData. When it is null or empty, the measurement
     * text turns to alert colour and no dose is computed; otherwise its first record supplies
     * VarValue and EventDate.
     */
    private final api.RecordSet lastMeasurement;

    /**
     * The order of steps matters. database and formData must be assigned before lastMeasurement is
     * queried and before buildComponents, which queries cost centers and reads MU. buildComponents
     * creates the buttons, fields and header that buildMainLayout and buildTabs place.
     * initFromPolicy runs last because it writes to lotField and selects a tab.
     */
    public MaterialConsumptionScreen(api.Session2 session, Callback database, String title,
            PrescriptionMaterialPanel formData, boolean lossMode) {
        fieldFactory = new app.model.DialogFactory();
        costCenters = new LinkedHashMap<Long, String>();

        // lossMode is first reset here and then set from the constructor argument below, so it is
        // only final once the assignments that follow have run.
        this.lossMode = false;
        this.loading = true;
        this.currentEntry = null;
        this.suggestedQuantity = 0;
        this.nonCompliance = false;

        V8(new layouts.BorderLayout(1));
        Bb(title);
        this.session = session;
        this.database = database;
        this.lossMode = lossMode;
        this.formData = formData;
        // The provider name appears in the last-measurement text shown on the entry tab.
        this.providerName = database.getProviderName();

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        // The admission ID is cast from formData to Long and used to fetch the last measurement.
        // The dose text built later depends on this result.
        lastMeasurement = database.findAdmission(null, (Long) formData.getValue("IDADMISSION"));

        b9(false);

        buildComponents();
        buildMainLayout();
        initFromPolicy();
    }

    /**
     * Returns the prescribed material code. Most callers call longValue on it, so a row without
     * SCMATERIAL makes those lookups throw.
     */
    private Long getScMaterial() {
        return (Long) this.formData.getValue("SCMATERIAL");
    }

    /**
     * tabbedPane must exist before contentPanel can hold it. buildTabs in turn calls
     * buildSavePanel and buildInputPanel, which place the buttons and fields created in
     * buildComponents, so that method must have run first.
     */
    private void buildMainLayout() {
        tabbedPane = buildTabs();

        contentPanel = new ui.Panel(new layouts.BorderLayout());
        contentPanel.e7("Center", tabbedPane);

        V8(new layouts.BorderLayout());
        j7("North", headerPanel);
        j7("Center", contentPanel);
    }

    /**
     * Empties the list panel, adds an empty-text label and starts both entry maps fresh.
     * buildSavePanel calls it right after itemsListPanel is created, and it must run before any
     * add, because confirmEntry uses pendingEntries.size() to number keys.
     */
    private void resetEntries() {
        itemsListPanel.B8();
        itemsListPanel.d7(app.model.ComponentFactory.createLabel(true, "", graphics.Colors.i));
        itemsListPanel.o();
        pendingEntries = new HashMap<String, MaterialConsumptionScreen.MaterialEntry>();
        entryPanels = new HashMap<MaterialConsumptionScreen.MaterialEntry, ui.Panel>();
        Y9().o();
        Y9().Q7();
    }

    /**
     * For material policy 1 the lot field is set to "*" and the cache is searched with that lot
     * text for this material, checking the drug attributes. A null policy or any failure is caught
     * and shown as an error box, and loading then stays true.
     */
    private void initFromPolicy() {
        try {
            if (this.getMaterialPolicy().intValue() == 1) {
                lotField.setText("*");
                // Passing null makes loadMaterialRecord look the lot up by lotField's text.
                // Because loading is still true, a miss returns without opening the lot editor.
                loadMaterialRecord(null, true);
            }
            // The entry tab is selected once setup is done, so the screen opens on the form rather
            // than the pending list.
            tabbedPane.ua(TAB_NEW_ITEM);
            loading = false;
        } catch (Exception error) {
            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK,
                    error.getMessage());
        }
    }

    /**
     * loadCostCenters must run before the cost center list is built at the end of this method,
     * because it replaces the costCenters map that the list receives. Each button factory attaches
     * its action here, and those actions use fields created only a few lines below, which is fine
     * because the actions run only on click.
     */
    private void buildComponents() {
        loadCostCenters();

        cancelEntryButton = createCancelEntryButton();
        addButton = createAddButton();
        saveButton = createSaveButton();
        cancelButton = createCancelButton();
        barcodeButton = createBarcodeButton();
        scanButton = createQrButton();
        searchButton = createSearchButton();
        editProducerButton = createEditProducerButton();

        barcodeField = fieldFactory.createInput("C\u00f3digo de Barras", true, false);
        lotField = fieldFactory.createInput("Lote Fabricante", true, false);
        validityField = fieldFactory.createInput("Data de Validade", false, false);
        // labelWithUnit appends the prescribed unit in parentheses; with MU "ml" this label reads
        // "Qtde. Etiq (ml)", and with no MU the text is left as passed.
        labelQuantityField = fieldFactory.createInput(this.labelWithUnit("Qtde. Etiq "), false, false);
        applyQuantityField = fieldFactory.createInput(this.labelWithUnit("Qtde. a Apontar "), false, true);
        qrCodeField = fieldFactory.createToggle("Modo QRCode", true, false);
        costCenterField = fieldFactory.createList("Centro de Custo", this.costCenters, true, false);

        ui.Panel titlePanel = new ui.Panel(new layouts.BorderLayout());
        styles.Style titleStyle = titlePanel.l1();
        titleStyle.n1((byte) 2);
        titleStyle.d1(0, 0, 0, 0);
        titleStyle.C0(ColorPalette.colorSteelBlue);
        titleStyle.Q0(ColorPalette.colorTeal);
        titleStyle.I0(90);
        styles.Border topBorder = styles.Border.E(1, graphics.Colors.a);
        styles.Border noBorder = styles.Border.p();
        titleStyle.K0(styles.Border.i(topBorder, topBorder, noBorder, noBorder));

        // identificationLabel is kept as a field because onTabChanged replaces its text with the
        // name of the selected tab.
        titlePanel.j7("Center", identificationLabel = createTitleLabel("Identificação"));
        ui.Panel doTab = new ui.Panel(new layouts.GridLayout(1, 3));
        styles.Style doTabS = doTab.l1();
        doTabS.n1((byte) 2);
        doTabS.d1(1, 1, 0, 0);

        // Each tab header panel holds a single button at child index 0; createSaveTab's listener
        // and setTabIcon both reach the button through that index.
        savedItemsTab = createSaveTab(TAB_SAVED_ITEMS);
        newItemTab = createSaveTab(TAB_NEW_ITEM);
        doTab.i7(savedItemsTab);
        doTab.i7(newItemTab);

        this.headerPanel = new ui.Panel(layouts.BoxLayout.v());
        this.headerPanel.d7(titlePanel);
        this.headerPanel.d7(doTab);
    }

    /**
     * Adds a bordered card for one confirmed entry to emptyListPanel, listing lot, producer,
     * validity, recorded quantity and any loss or non-compliance warning. Each line appears only
     * when its value is present.
     */
    private void addEntryPanel(MaterialEntry entry) {

        // When the panel holds exactly one child and it is a ui.Button2, that child is treated as
        // the placeholder and removed with its spacing reset. From the second entry on, the first
        // child is an entry card, so this step is skipped.
        if (emptyListPanel.X7() == 1 && (emptyListPanel.V7(0) instanceof ui.Button2)) {
            emptyListPanel.B8();
            emptyListPanel.l1().n1((byte) 2);
            emptyListPanel.l1().d1(1, 1, 1, 1);
        }

        styles.Border.p();
        // create entry panel
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
        // Adiciona label com o Lote
        if (entry.getProducer() != null) {
            // The "Lote" line shows the producer field, which lookups fill from the cached
            // PRODUCERID column.
            widgets.SpanLabel itemLabel = new widgets.SpanLabel("Lote: " + entry.getProducer());
            itemLabel.l9().S0(ui.Font.B(64, 1, 0));
            itemLabel.l9().Q0(ColorPalette.colorNavy);
            panel.d7(itemLabel);
        }

        // Adiciona label com o fabricante, se houver
        if (entry.getProducerName() != null) {
            widgets.SpanLabel itemLabel = new widgets.SpanLabel("Fabricante: " + entry.getProducerName());
            itemLabel.l9().S0(ui.Font.B(64, 1, 0));
            itemLabel.l9().Q0(ColorPalette.colorNavy);
            panel.d7(itemLabel);
        }

        // Adiciona label com a data de Validade, se houver
        if (entry.getValidityDate() != null) {
            // Validity is stored as epoch milliseconds and is formatted with the app's date
            // formatter before display.
            String validityDate = IwMobileApp.getInstance().formatDateBr(new java.util.Date(entry.getValidityDate().longValue()));
            widgets.SpanLabel itemLabel = new widgets.SpanLabel("Data de Validade: " + validityDate);
            itemLabel.l9().S0(ui.Font.B(64, 1, 0));
            itemLabel.l9().Q0(ColorPalette.colorNavy);
            panel.d7(itemLabel);
        }

        // Adiciona label com a quantidade apontada
        if (entry.getRealizedQuantity() != null) {
            widgets.SpanLabel itemLabel = new widgets.SpanLabel("Qtde Apontada: " + entry.getRealizedQuantity().toString());
            itemLabel.l9().S0(ui.Font.B(64, 1, 0));
            itemLabel.l9().Q0(ColorPalette.colorNavy);
            panel.d7(itemLabel);
        }

        // Adiciona label com o Centro de Custo, se tiver
        if (entry.getCostCenterName() != null && entry.getCostCenterName().length() > 0) {
            widgets.SpanLabel itemLabel = new widgets.SpanLabel("Centro de Custo: " + entry.getCostCenterName());
            itemLabel.l9().S0(ui.Font.B(64, 1, 0));
            itemLabel.l9().Q0(ColorPalette.colorNavy);

            widgets.SpanLabel itemLabel2 = new widgets.SpanLabel("Atenção: Este é um registro de perda de material !");
            itemLabel2.l9().S0(ui.Font.B(64, 1, 8));
            itemLabel2.l9().Q0(ColorPalette.colorAlert);
            panel.d7(itemLabel);
            panel.d7(itemLabel2);
        }

        // Adiciona label de Não Conformidade, se tiver
        if (entry.getNonCompliance() != null && entry.getNonCompliance().intValue() == 1) {
            widgets.SpanLabel itemLabel2 = new widgets.SpanLabel("Atenção: Este é um registro em não conformidade de material !");
            itemLabel2.l9().S0(ui.Font.B(64, 1, 8));
            itemLabel2.l9().Q0(ColorPalette.colorAlert);
            panel.d7(itemLabel2);
        }

        panel.l1().n1((byte) 2);
        panel.l1().d1(1, 1, 1, 1);

        ui.Panel panel2 = new ui.Panel(layouts.BoxLayout.u());
        panel2.i7(panel);
        panel2.l1().I0(40);

        styles.Style buttonSPanel2 = panel2.l1();
        ui.Stroke panel2B = new ui.Stroke(2.0F, 2, 0, 1.0F);
        buttonSPanel2.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(panel2B));
        buttonSPanel2.n1((byte) 2);
        buttonSPanel2.d1(0, 1, 0, 0);
        buttonSPanel2.C0(ColorPalette.colorSteelBlue);
        buttonSPanel2.Q0(ColorPalette.colorTeal);

        // The clone passed in becomes the key, so the panel can be found again only through this
        // same instance.
        entryPanels.put(entry, panel2);

        emptyListPanel.d7(panel2);

        rootPanel.h();
    }

    /**
     * Validates the form, builds the pipe-joined content string for the entry, stores a clone of
     * currentEntry in pendingEntries, shows it in the list tab and clears the form. Any exception,
     * including a null currentEntry or a non-numeric quantity, ends in an error dialog, and
     * nothing is stored in that case.
     */
    private void confirmEntry() {
        try {
            // Lot and quantity are required first; then in loss mode a cost center, and outside
            // loss mode a validity date that is not in the past. The first check that fails shows
            // its message and returns.
            if ((lotField.getText() == null || lotField.getText().length() == 0)
                    || (applyQuantityField.getText() == null || applyQuantityField.getText().length() == 0)) {
                app.model.MessageBox.show(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK,
                        "Campos Fabricante e Qtde Apont. são obrigatórios.");

                return;
            }
            if (lossMode && (costCenterField.getValue() == null)) {
                app.model.MessageBox.show(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK,
                        "Selecione um Centro de Custo. Este campo é obrigatório em caso de registro de perda.");
                return;
            }

            if (!lossMode && !isNotExpired()) {
                app.model.MessageBox.show(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK,
                        "Não é permitido registrar itens vencidos. Confira a data de validade informada.");
                return;
            }

            // When the first row of itemsListPanel is a ui.Button2 whose g7() string begins with
            // two spaces, the list is emptied before the new row goes in. If that row is some
            // other component, the cast throws and is caught below.
            if (itemsListPanel.X7() > 0 && ((ui.Button2) itemsListPanel.V7(0)).g7().startsWith("  ")) {
                itemsListPanel.B8();
                itemsListPanel.o();
            }

            String conteudo = "";
            String separador = " ";

            // Always true after the checks above. The content is lot, validity (a single space
            // when blank) and quantity, each followed by "|". Example: lot "55|LabX|L9", blank
            // validity and quantity "2" give "55|LabX|L9| |2.0|".
            if (lotField.getText().length() > 0 && applyQuantityField.getText().length() > 0) {
                String conteudo_1 = lotField.getText();
                // Parsing then printing the quantity normalises it, for example "2" becomes "2.0",
                // so the stored text has a uniform form. Text that is not numeric throws
                // NumberFormatException, which is caught at the end of this method.
                String qtd = new Double(Double.parseDouble(applyQuantityField.getText())).toString();
                String dtval = validityField.getText() != null && validityField.getText().length() > 0 ? validityField.getText() : separador;

                conteudo = conteudo_1 + "|" +
                        dtval + "|" + qtd.toString() + "|";

                // In loss mode the cost center ID and name are appended. With ID 7 and name "UTI",
                // the example above becomes "55|LabX|L9| |2.0|7|UTI|". The else branch cannot be
                // reached here, because a missing cost center has already returned.
                if (lossMode) {
                    if (costCenterField.getValue() != null) {
                        long cc = costCenterField.getValue();
                        new Long(cc);
                        conteudo = conteudo + cc + "|" +
                                costCenterField.getText() + "|";
                    } else {
                        conteudo = conteudo + " | |";
                    }
                }
            }

            // A lot typed as "*" (material policy 1) gets two empty leading fields, so "*| |2.0|"
            // becomes " | |*| |2.0|".
            if (conteudo.startsWith("*")) conteudo = " | |" + conteudo;
            itemsListPanel.d7(app.model.ComponentFactory.createLabel(true, conteudo, graphics.Colors.i));
            itemsListPanel.o();
            // Keys are numbered by map size plus one. Nothing removes entries here, so the first
            // key is "1|…", the second "2|…", and no two keys collide.
            String generatedId = pendingEntries.size() + 1 + "|" + conteudo;

            // The typed quantity overrides the realized quantity computed during lookup, while
            // labelQuantity keeps the lookup value; saveRecord sums only the realized quantities.
            currentEntry.setRealizedQuantity(Double.parseDouble(applyQuantityField.getText()));

            // The content string goes into producerIdLoss in loss mode and into producerId
            // otherwise. saveCache writes both columns, and the unused one stays null.
            if (lossMode) {
                currentEntry.setIdCostCenter(costCenterField.getValue());
                currentEntry.setCostCenterName(costCenterField.getText());
                currentEntry.setProducerIdLoss(conteudo);
            } else {
                currentEntry.setProducerId(conteudo);
            }

            // Two separate clones are made: one stored for saving and one shown in the list.
            // clearInputs nulls currentEntry right after, and the stored copies are unaffected by
            // that or by later edits to a new currentEntry.
            pendingEntries.put(generatedId, currentEntry.clone());

            addEntryPanel(currentEntry.clone());

            tabbedPane.ua(TAB_SAVED_ITEMS);
            setTabIcon(TAB_SAVED_ITEMS, true);
            clearInputs(this.inputPanel);
        } catch (Exception e) {
            ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
        }

    }

    // Reads the barcode field, looks the material up in the cache and fills the entry fields
    private void lookupBarcode() {
        try {
            // The barcode path never finds a non-compliant lot, so the flag is cleared before
            // parsing and the entry built below carries a null non-compliance value.
            nonCompliance = false;
            // parseBarcode returns null for text it cannot read, including a failed check digit. A
            // record without IDMATERIAL is rejected the same way.
            api.Record scanned = parseBarcode(barcodeField.getText());
            if (scanned == null || scanned.getField("IDMATERIAL").getValue() == null) {
                ui.Dialogs.Kc("Erro", "C\u00f3digo de barras n\u00e3o reconhecido", "OK", null);
                return;
            }
            // The cache is searched by IDMATERIAL, and also by SCMATERIAL when the form has one;
            // only the first matching record is used below.
            api.RecordSet cached = findCachedMaterial((Long) scanned.getField("IDMATERIAL").getValue());
            if (cached == null || cached.records.size() == 0) {
                ui.Dialogs.Kc("Erro", "C\u00f3digo de barras n\u00e3o encontrado em cache.", "OK", null);
                return;
            }
            // The GS1 and 17/18-digit formats carry SCMATERIAL and must match the prescribed one.
            // The 12- and 13-digit formats starting with "8" carry none and skip this check.
            if (scanned.getField("SCMATERIAL").getValue() != null
                    && getScMaterial().longValue() != ((Long) scanned.getField("SCMATERIAL").getValue()).longValue()) {
                ui.Dialogs.Kc("Erro",
                        "Material do c\u00f3digo de barras lido n\u00e3o corresponde ao material do item selecionado.",
                        "OK", null);
                return;
            }
            // The cached record's SCMATERIAL must match as well; its value is cast and unboxed, so
            // a null there throws and is caught at the end of this method.
            if (getScMaterial().longValue() != ((Long) cached.records.get(0).getField("SCMATERIAL").getValue()).longValue()) {
                ui.Dialogs.Kc("Erro",
                        "Material do c\u00f3digo de barras lido n\u00e3o corresponde ao material do item selecionado.",
                        "OK", null);
                return;
            }
            // matchesMedication compares drug, dosage, route and presentation with the form. A
            // cached record without FARMACO always passes this check.
            if (!matchesMedication(cached.records.get(0))) {
                ui.Dialogs.Kc("Erro",
                        "Atributos do c\u00f3digo lido n\u00e3o correspondem aos atributos do medicamento indicado.",
                        "OK", null);
                return;
            }
            api.Record rec = cached.records.get(0);
            String producerId;
            // The lot text is built as IDMATERIAL|PRODUCERNAME|PRODUCERID. With ID 55, name "LabX"
            // and lot "L9" it reads "55|LabX|L9"; with no name, "55||L9"; with a name but no lot,
            // "55|LabX".
            if (rec.getField("PRODUCERID").getValue() == null) {
                producerId = "";
            } else {
                producerId = rec.getField("PRODUCERID").getString();
            }
            String lot;
            if (rec.getField("PRODUCERNAME").getValue() == null) {
                lot = "|" + producerId;
            } else {
                lot = rec.getField("PRODUCERNAME").getString();
                if (producerId.length() > 0) {
                    lot = lot + "|" + producerId;
                }
            }
            if (rec.getField("IDMATERIAL").getValue() != null) {
                lot = ((Long) rec.getField("IDMATERIAL").getValue()).toString() + "|" + lot;
            }
            // The barcode is parsed a second time just to read its quantity; an unparseable code
            // would give 1.0 here, but that case has already returned above.
            Double labelQuantity = getQuantityFromBarcode(barcodeField.getText());
            api.DataField validityData = rec.getField("VALIDITYDATE");
            String validity;
            if (validityData == null || rec.getField("VALIDITYDATE").getValue() == null) {
                validity = "";
            } else {
                long millis = (Long) rec.getField("VALIDITYDATE").getValue();
                validity = IwMobileApp.getInstance().formatDateBr(new Date(millis));
            }
            lotField.setText(lot);
            validityField.setText(validity);
            labelQuantityField.setText(labelQuantity.toString());
            double quantity;
            // The displayed label quantity is the barcode quantity multiplied by MUFACTOR, or by
            // 1.0 when that is null. Example: 10 on the label and factor 0.5 give 5.0. When that
            // is within the prescribed quantity, the field to record is prefilled with
            // suggestedQuantity; otherwise it is left blank for the user.
            if (labelQuantityField != null && labelQuantityField.getText().length() > 0 && getQuantity() != null) {
                double parsed = Double.parseDouble(labelQuantityField.getText());
                double prescribed = getQuantity();
                quantity = parsed * (rec.getField("MUFACTOR").getValue() != null
                        ? ((Double) rec.getField("MUFACTOR").getValue()).doubleValue() : 1.0);
                labelQuantityField.setText(Double.toString(quantity));
                if (quantity <= prescribed) {
                    applyQuantityField.setText(Integer.toString(suggestedQuantity));
                } else {
                    applyQuantityField.setText("");
                }
            } else {
                applyQuantityField.setText("");
                quantity = 0.0;
            }
            // Label and realized quantity both start as the converted quantity. Cost center,
            // content strings and non-compliance start null and are filled by confirmEntry. The
            // argument order must match the MaterialEntry constructor; for example, the cached
            // PRODUCERID is passed as producer.
            MaterialEntry entry = new MaterialEntry(
                    (Long) rec.getField("SCMATERIAL").getValue(),
                    (Long) rec.getField("IDMATERIAL").getValue(),
                    null,
                    (Long) rec.getField("VALIDITYDATE").getValue(),
                    new Double(quantity),
                    new Double(quantity),
                    (Double) rec.getField("MUFACTOR").getValue(),
                    (Integer) rec.getField("MATERIALPOLICY").getValue(),
                    null,
                    rec.getField("MATERIALNAME").getString(),
                    rec.getField("PRODUCERID").getString(),
                    rec.getField("PRODUCERNAME").getString(),
                    null,
                    null,
                    rec.getField("LABEL").getString(),
                    rec.getField("MU").getString(),
                    null,
                    rec.getField("COMENTARIO").getString());
            currentEntry = entry;
            ui.Application.f0().m(new Runnable() {
                @Override
                public void run() {
                    lotField.o();
                    validityField.o();
                    labelQuantityField.o();
                    applyQuantityField.o();
                    Y9().Q7();
                }
            });
            Y9().Q7();
        } catch (Exception e) {
            ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
        }
    }

    // Fills the entry fields from a cached material record, or from the cache by lot when none is given
    private void loadMaterialRecord(api.RecordSet records, boolean checkAttributes) {
        // With a record set from selectMaterial, that record is used. With null, the cache is
        // searched by the lot field text. The first record found fills the form and becomes
        // currentEntry, after the non-compliance and material checks and the attribute check.
        // Early returns leave the form and currentEntry unchanged, and exceptions end in an error
        // dialog.
        api.RecordSet found = records;
        try {
            int admissionType = getAdmissionType();
            // noSupplier is true when neither supplier column is set, or when the value is 0. The
            // NONCOMPLIANCE value of a given record is read only when there is no supplier or the
            // admission type is 0 or 4.
            boolean noSupplier = getSupplierId() == null || getSupplierId().intValue() == 0;
            nonCompliance = false;
            if (records != null && records.records.size() != 0) {
                if (noSupplier || admissionType == 0 || admissionType == 4) {
                    // The NONCOMPLIANCE value is cast and unboxed, so a given record must carry a
                    // non-null value for it in these cases.
                    nonCompliance = ((Integer) records.records.get(0).getField("NONCOMPLIANCE").getValue()).intValue() == 1;
                }
            } else {
                // Without given records, the lot text currently in lotField is used as the search
                // key, matched case-insensitively within this material.
                found = findCachedByProducer(lotField.getText());
            }
            // A record counts as the same material only when its SCMATERIAL is present and equals
            // the form's. A lookup by lot always filters on SCMATERIAL, so a mismatch can come
            // only from records passed in by selectMaterial.
            boolean sameMaterial = found != null && found.records.size() > 0
                    && found.records.get(0).getField("SCMATERIAL").getValue() != null
                    && getScMaterial().longValue() == ((Long) found.records.get(0).getField("SCMATERIAL").getValue()).longValue();
            // Nothing found leads to the lot editor, unless the screen is still being built, and
            // then returns. When a record was found but belongs to another material or is flagged
            // as non-compliant, a confirmation is asked when there is no supplier or the admission
            // type is 0 or 4, and cancelling there stops the load.
            if (found == null || found.records.size() == 0 || !sameMaterial || nonCompliance) {
                if (found == null || found.records.size() == 0) {
                    if (!this.loading) {
                        editProducer();
                    }
                    return;
                }
                if (!noSupplier && admissionType != 0 && admissionType != 4) {
                    nonCompliance = noSupplier || admissionType == 0 || admissionType == 4;
                } else if (!app.model.MessageBox.show(app.model.MessageType.CONFIRMATION, app.model.DialogOptions.OK_CANCEL,
                        "Aten\u00e7\u00e3o! Este lote n\u00e3o foi localizado em cache. Deseja continuar ?")) {
                    return;
                }
            }
            // The attribute check is skipped for non-compliant lots and when checkAttributes is
            // false, which is the case for every call coming from selectMaterial.
            if (!nonCompliance && checkAttributes && !matchesMedication(found.records.get(0))) {
                app.model.MessageBox.showWithTitle(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro",
                        "Atributos do c\u00f3digo lido n\u00e3o correspondem aos atributos do medicamento indicado.",
                        "OK", null);
                return;
            }
            api.Record rec = found.records.get(0);
            String producerId;
            if (rec.getField("PRODUCERID").getValue() != null) {
                producerId = rec.getField("PRODUCERID").getString();
            } else {
                producerId = "";
            }
            String producer;
            if (rec.getField("PRODUCERNAME").getValue() != null) {
                producer = rec.getField("PRODUCERNAME").getString();
                if (producerId.length() > 0) {
                    producer = producer + "|" + producerId;
                }
            } else {
                producer = "|" + producerId;
            }
            // Same lot layout as in lookupBarcode, but a missing IDMATERIAL gives a leading " |".
            // A lot known only by name "LabX" and lot "L9" becomes " |LabX|L9".
            String lot = rec.getField("IDMATERIAL").getValue() != null
                    ? ((Long) rec.getField("IDMATERIAL").getValue()).toString() + "|" + producer
                    : " |" + producer;
            Double labelQuantity;
            // A cached LABEL is copied into the barcode field and parsed for its quantity. A label
            // that does not parse yields 1.0, and no label leaves the quantity fields empty.
            if (rec.getField("LABEL").getValue() != null) {
                barcodeField.setText(rec.getField("LABEL").getString());
                labelQuantity = getQuantityFromBarcode(barcodeField.getText());
            } else {
                labelQuantity = null;
            }
            String validity;
            if (rec.getField("VALIDITYDATE") == null || rec.getField("VALIDITYDATE").getValue() == null) {
                validity = "";
            } else {
                long millis = (Long) rec.getField("VALIDITYDATE").getValue();
                validity = IwMobileApp.getInstance().formatDateBr(new Date(millis));
            }
            lotField.setText(lot);
            validityField.setText(validity);
            if (labelQuantity != null) {
                labelQuantityField.setText(labelQuantity.toString());
            } else {
                labelQuantityField.setText("");
            }
            double quantity;
            if (labelQuantityField != null && labelQuantityField.getText().length() > 0 && getQuantity() != null) {
                quantity = Double.parseDouble(labelQuantityField.getText());
                getQuantity().doubleValue();
                if (rec.getField("MUFACTOR").getValue() != null) {
                    ((Double) rec.getField("MUFACTOR").getValue()).doubleValue();
                }
                labelQuantityField.setText(Integer.toString(suggestedQuantity));
                applyQuantityField.setText(Integer.toString(suggestedQuantity));
            } else {
                applyQuantityField.setText("");
                quantity = 0.0;
            }
            // Whatever the branch above chose, the field to record ends up holding
            // suggestedQuantity, which is 0 when no dose was found.
            applyQuantityField.setText(Integer.toString(suggestedQuantity));
            // Unlike the barcode path, entries loaded here always carry an explicit 1 or 0 flag,
            // which addEntryPanel uses for the non-compliance warning.
            Integer nonComplianceFlag = nonCompliance ? 1 : 0;
            MaterialEntry entry = new MaterialEntry(
                    (Long) rec.getField("SCMATERIAL").getValue(),
                    (Long) rec.getField("IDMATERIAL").getValue(),
                    null,
                    (Long) rec.getField("VALIDITYDATE").getValue(),
                    quantity,
                    quantity,
                    (Double) rec.getField("MUFACTOR").getValue(),
                    (Integer) rec.getField("MATERIALPOLICY").getValue(),
                    nonComplianceFlag,
                    rec.getField("MATERIALNAME").getString(),
                    rec.getField("PRODUCERID").getString(),
                    rec.getField("PRODUCERNAME").getString(),
                    null,
                    null,
                    rec.getField("LABEL").getString(),
                    rec.getField("MU").getString(),
                    null,
                    rec.getField("COMENTARIO").getString());
            currentEntry = entry;
            ui.Application.f0().m(new Runnable() {
                @Override
                public void run() {
                    lotField.o();
                    validityField.o();
                    labelQuantityField.o();
                    applyQuantityField.o();
                }
            });
            Y9().h();
        } catch (Exception e) {
            ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
        }
    }

    /**
     * Builds one selectable card per cached record: a details block with name, code, lot,
     * producer, validity and quantity, followed by a comment block. Optional lines appear only for
     * non-null values, and the array has one row per record, in the query order.
     */
    private ui.Panel[] buildMaterialRows(api.RecordSet materials) {
        ui.Panel[] rows = new ui.Panel[materials.records.size()];
        int index = 0;
        for (api.Record rec : materials.records) {
            // SCMATERIAL is unboxed for the code line a few lines down, so every record in the set
            // must carry it.
            Long scMaterial = (Long) rec.getField("SCMATERIAL").getValue();
            String materialName = rec.getField("MATERIALNAME").getString();
            String producerId = rec.getField("PRODUCERID").getString();
            String producerName = rec.getField("PRODUCERNAME").getString();
            String mu = rec.getField("MU").getString();
            Double quantity = (Double) rec.getField("QUANTITY").getValue();
            Long validityDate = (Long) rec.getField("VALIDITYDATE").getValue();
            String comment = rec.getField("COMENTARIO").getString();
            styles.Border noBorder = styles.Border.p();
            ui.Component nameText = app.model.ComponentFactory.createBoldText(true, materialName, ColorPalette.colorNavy, false);
            nameText.l1().K0(styles.Border.i(noBorder, noBorder, noBorder, noBorder));
            nameText.l1().n1((byte) 2);
            nameText.l1().d1(1, 0, 1, 1);
            ui.Component codeText = app.model.ComponentFactory.createLabel(true, "C\u00f3digo Acme " + scMaterial.longValue(),
                    ColorPalette.colorForestGreen);
            codeText.l1().n1((byte) 2);
            codeText.l1().d1(0, 0, 1, 1);
            codeText.l1().l0(0);
            ui.Panel details = new ui.Panel(layouts.BoxLayout.u());
            details.d7(nameText).d7(codeText);
            if (producerId != null) {
                ui.Component text = app.model.ComponentFactory.createText(true, "Lote: " + producerId, ColorPalette.colorNavy, false);
                text.l1().K0(styles.Border.i(noBorder, noBorder, noBorder, noBorder));
                text.l1().n1((byte) 2);
                text.l1().d1(0, 0, 1, 1);
                details.d7(text);
            }
            if (producerName != null) {
                ui.Component text = app.model.ComponentFactory.createText(true, "Fabric.: " + producerName, ColorPalette.colorNavy, false);
                text.l1().K0(styles.Border.i(noBorder, noBorder, noBorder, noBorder));
                text.l1().n1((byte) 2);
                text.l1().d1(0, 0, 1, 1);
                details.d7(text);
            }
            if (validityDate != null) {
                ui.Component text = app.model.ComponentFactory.createText(true,
                        "Data de Validade: " + IwMobileApp.getInstance().formatDateBr(new Date(validityDate.longValue())),
                        ColorPalette.colorNavy, false);
                text.l1().K0(styles.Border.i(noBorder, noBorder, noBorder, noBorder));
                text.l1().n1((byte) 2);
                text.l1().d1(0, 0, 1, 1);
                details.d7(text);
            }
            // The unit is appended only when MU is set; a quantity of 2.0 with MU "ml" is shown as
            // "Quantidade: 2.0 ml".
            if (quantity != null) {
                String unit = mu == null ? "" : " " + mu;
                ui.Component text = app.model.ComponentFactory.createText(true, "Quantidade: " + quantity.doubleValue() + unit,
                        ColorPalette.colorNavy, false);
                text.l1().K0(styles.Border.i(noBorder, noBorder, noBorder, noBorder));
                text.l1().n1((byte) 2);
                text.l1().d1(0, 0, 1, 1);
                details.d7(text);
            }
            ui.Panel commentPanel = new ui.Panel(layouts.BoxLayout.u());
            commentPanel.l1().n1((byte) 2);
            commentPanel.l1().d1(1, 1, 1, 1);
            if (comment != null) {
                ui.Component text = app.model.ComponentFactory.createText(true, comment, ColorPalette.colorNavy, false);
                text.l1().K0(styles.Border.i(noBorder, noBorder, noBorder, noBorder));
                text.l1().n1((byte) 2);
                text.l1().d1(1, 0, 1, 1);
                commentPanel.d7(text);
            }
            // The details block is added to each row first and the comment block second.
            // searchMaterial reads the child at index 1 of every row to pass it as the comment
            // row, so this order must be kept.
            ui.Panel row = new ui.Panel(layouts.BoxLayout.u());
            rows[index] = row;
            row.i7(details);
            row.i7(commentPanel);
            row.l1().I0(0);
            styles.Style rowStyle = row.l1();
            ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
            rowStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
            rowStyle.n1((byte) 2);
            rowStyle.d1(0, 1, 0, 0);
            rowStyle.C0(ColorPalette.colorSteelBlue);
            rowStyle.Q0(ColorPalette.colorTeal);
            index++;
        }
        return rows;
    }

    // Builds a cache record for the chosen lot and loads it into the entry fields
    private void selectMaterial(String producerId, String producerName, Long validityDate, String quantity) {
        // The chosen lot is searched again by producer ID and name, both matched without regard to
        // case, within this material, to pick up its cached identifiers.
        api.RecordSet cached = findCachedByProducerAndName(producerId, producerName);
        // notCached is 0 when a cached record exists and 1 otherwise. The same value is written as
        // NONCOMPLIANCE in the record built below, so a lot missing from the cache is loaded as
        // non-compliant.
        int notCached;
        if (cached != null && cached.records.size() != 0) {
            notCached = 0;
        } else {
            notCached = 1;
        }
        String lot;
        String name;
        Long idMaterial;
        Long scMaterial;
        String label;
        Long validity;
        Double muFactor;
        if (notCached == 0) {
            api.Record first = cached.records.get(0);
            lot = first.getField("PRODUCERID").getString();
            name = first.getField("PRODUCERNAME").getString();
            idMaterial = first.getField("IDMATERIAL").getValue() != null ? (Long) first.getField("IDMATERIAL").getValue() : null;
            scMaterial = first.getField("SCMATERIAL").getValue() != null ? (Long) first.getField("SCMATERIAL").getValue() : null;
            label = first.getField("LABEL").getValue() != null ? first.getField("LABEL").getString() : null;
            if (first.getField("MUFACTOR").getValue() != null) {
                muFactor = (Double) first.getField("MUFACTOR").getValue();
            } else {
                muFactor = null;
            }
            if (first.getField("VALIDITYDATE").getValue() != null) {
                validity = (Long) first.getField("VALIDITYDATE").getValue();
            } else {
                // The cached validity wins when present; otherwise the date supplied by the caller
                // is used.
                validity = validityDate;
            }
        } else {
            // For a lot unknown to the cache, only the caller's lot, name and validity are known;
            // the material identifiers, label and factor stay null.
            lot = producerId;
            name = producerName;
            validity = validityDate;
            muFactor = null;
            idMaterial = null;
            scMaterial = null;
            label = null;
        }
        api.DataField scMaterialField = new api.DataField("SCMATERIAL", "Long", scMaterial);
        api.DataField idMaterialField = new api.DataField("IDMATERIAL", "Long", idMaterial);
        api.DataField labelField = new api.DataField("LABEL", "String", label);
        api.DataField producerIdField = new api.DataField("PRODUCERID", "String", lot);
        api.DataField producerNameField = new api.DataField("PRODUCERNAME", "String", name);
        api.DataField validityDateField = new api.DataField("VALIDITYDATE", "Long", validity);
        // The quantity text must be numeric. "0" is passed when the selected record had no
        // quantity, and other text throws NumberFormatException out of this method.
        api.DataField realQuantityField = new api.DataField("REALQUANTITY", "Double", Double.valueOf(Double.parseDouble(quantity)));
        api.DataField muFactorField = new api.DataField("MUFACTOR", "Double", muFactor);
        api.DataField nonComplianceField = new api.DataField("NONCOMPLIANCE", "Integer", Integer.valueOf(notCached));
        api.DataField materialPolicyField = new api.DataField("MATERIALPOLICY", "Integer", null);
        // Name, policy, unit and comment are not looked up here, so the resulting entry carries an
        // empty material name and null for the other three.
        api.DataField materialNameField = new api.DataField("MATERIALNAME", "String", "");
        api.DataField muField = new api.DataField("MU", "String", null);
        api.DataField commentField = new api.DataField("COMENTARIO", "String", null);
        api.Record record = new api.Record();
        record.add(scMaterialField);
        record.add(idMaterialField);
        record.add(labelField);
        record.add(producerIdField);
        record.add(producerNameField);
        record.add(validityDateField);
        record.add(realQuantityField);
        record.add(muFactorField);
        record.add(nonComplianceField);
        record.add(materialPolicyField);
        record.add(materialNameField);
        record.add(muField);
        record.add(commentField);
        api.RecordSet records = new api.RecordSet();
        records.add(record);
        // checkAttributes is false, so loadMaterialRecord does not compare drug attributes for
        // lots chosen from the list or the editor.
        loadMaterialRecord(records, false);
    }

    /**
     * One consumed item as it moves from lookup to the pending list and then into a cache row. It
     * does not override equals or hashCode, so maps treat two copies with the same values as
     * different keys. producer holds the cached PRODUCERID, while producerId and producerIdLoss
     * hold the content string written by confirmEntry.
     */
    public class MaterialEntry {
        private Long scMaterial;
        private Long idMaterial;
        private Long idCostCenter;
        private Long validityDate;
        private Double labelQuantity;
        private Double realizedQuantity;
        private Double muFactor;
        private Integer materialPolicy;
        private Integer nonCompliance;
        private String materialName;
        private String producer;
        private String producerName;
        private String producerId;
        private String producerIdLoss;
        private String label;
        private String mu;
        private String costCenterName;
        private String comment;

        /**
         * Arguments are positional and many share a type. For example, producer, producerName and
         * producerId are all Strings in a row, so callers must keep the exact order.
         */
        public MaterialEntry(Long scMaterial, Long idMaterial, Long idCostCenter, Long validityDate,
                Double labelQuantity, Double realizedQuantity, Double muFactor,
                Integer materialPolicy, Integer nonCompliance,
                String materialName, String producer, String producerName, String producerId,
                String producerIdLoss, String label, String mu, String costCenterName, String comment) {
            super();

            this.scMaterial = scMaterial;
            this.idMaterial = idMaterial;
            this.idCostCenter = idCostCenter;
            this.validityDate = validityDate;
            this.labelQuantity = labelQuantity;
            this.realizedQuantity = realizedQuantity;
            this.muFactor = muFactor;
            this.materialPolicy = materialPolicy;
            this.nonCompliance = nonCompliance;

            this.materialName = materialName;
            this.producer = producer;
            this.producerName = producerName;
            this.producerId = producerId;
            this.producerIdLoss = producerIdLoss;
            this.label = label;
            this.mu = mu;
            this.costCenterName = costCenterName;
            this.comment = comment;
        }

        public String getComment() {
            return comment;
        }

        public String getCostCenterName() {
            return costCenterName;
        }

        public Long getIdCostCenter() {
            return idCostCenter;
        }

        public Long getIdMaterial() {
            return idMaterial;
        }

        public String getLabel() {
            return label;
        }

        public Double getLabelQuantity() {
            return labelQuantity;
        }

        public String getMaterialName() {
            return materialName;
        }

        public Integer getMaterialPolicy() {
            return materialPolicy;
        }

        public String getMu() {
            return mu;
        }

        public Double getMuFactor() {
            return muFactor;
        }

        public Integer getNonCompliance() {
            return nonCompliance;
        }

        public String getProducer() {
            return producer;
        }

        public String getProducerId() {
            return producerId;
        }

        public String getProducerIdLoss() {
            return producerIdLoss;
        }

        public String getProducerName() {
            return producerName;
        }

        public Double getRealizedQuantity() {
            return realizedQuantity;
        }

        public Long getScMaterial() {
            return scMaterial;
        }

        public Long getValidityDate() {
            return validityDate;
        }

        public void setCostCenterName(String costCenterName) {
            this.costCenterName = costCenterName;
        }

        public void setIdCostCenter(Long idCostCenter) {
            this.idCostCenter = idCostCenter;
        }

        public void setProducerId(String producerId) {
            this.producerId = producerId;
        }

        public void setProducerIdLoss(String producerIdLoss) {
            this.producerIdLoss = producerIdLoss;
        }

        public void setRealizedQuantity(Double realizedQuantity) {
            this.realizedQuantity = realizedQuantity;
        }

        /**
         * Builds a new instance with the same values through the 18-argument constructor rather
         * than Object.clone. All fields are boxed numbers or Strings, so the copy and the original
         * never share a mutable object. Null fields stay null.
         */
        @Override
        public MaterialEntry clone() {
            return new MaterialEntry(
                    this.getScMaterial() == null ? null : Long.valueOf(this.getScMaterial().longValue()),
                    this.getIdMaterial() == null ? null : Long.valueOf(this.getIdMaterial().longValue()),
                    this.getIdCostCenter() == null ? null : Long.valueOf(this.getIdCostCenter().longValue()),
                    this.getValidityDate() == null ? null : Long.valueOf(this.getValidityDate().longValue()),
                    this.getLabelQuantity() == null ? null : Double.valueOf(this.getLabelQuantity().doubleValue()),
                    this.getRealizedQuantity() == null ? null : Double.valueOf(this.getRealizedQuantity().doubleValue()),
                    this.getMuFactor() == null ? null : Double.valueOf(this.getMuFactor().doubleValue()),
                    this.getMaterialPolicy() == null ? null : Integer.valueOf(this.getMaterialPolicy().intValue()),
                    this.getNonCompliance() == null ? null : Integer.valueOf(this.getNonCompliance().intValue()),

                    this.getMaterialName() == null ? null : this.getMaterialName().toString(),
                    this.getProducer() == null ? null : this.getProducer().toString(),
                    this.getProducerName() == null ? null : this.getProducerName().toString(),
                    this.getProducerId() == null ? null : this.getProducerId().toString(),
                    this.getProducerIdLoss() == null ? null : this.getProducerIdLoss().toString(),
                    this.getLabel() == null ? null : this.getLabel().toString(),
                    this.getMu() == null ? null : this.getMu().toString(),
                    this.getCostCenterName() == null ? null : this.getCostCenterName().toString(),
                    this.getComment() == null ? null : this.getComment().toString());
        }
    }

    /**
     * Acts only when given the entry form panel. It blanks every input, clears the cost center and
     * drops currentEntry, so the next add needs a fresh lookup.
     */
    private void clearInputs(ui.Panel panelTab) {
        if (panelTab == inputPanel) {
            barcodeField.setText("");
            lotField.setText("");
            validityField.setText("");
            labelQuantityField.setText("");
            applyQuantityField.setText("");
            costCenterField.clear();
            currentEntry = null;
        }
    }

    /**
     * These indexes must match the order in which buildTabs adds the panels: the pending list
     * first, then the entry form.
     */
    private static final int TAB_SAVED_ITEMS = 0;
    private static final int TAB_NEW_ITEM = 1;

    /**
     * Repaints the header of one tab. When selected it uses forest green and 70 for the panel's I0
     * value, otherwise navy and 30, and it replaces the icon on the button at child index 0 of
     * that header panel. Tab values other than the two constants change nothing before the final
     * refresh call.
     */
    final void setTabIcon(int tab, boolean selected) {
        ui.Icon icon = null;
        final int selectedColor = selected ?
                ColorPalette.colorForestGreen :
                ColorPalette.colorNavy;

        final int iconHeightSaved = selected ? 70 : 30;
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(selectedColor);
        style.Q0(selectedColor);
        style.l0(4);

        switch (tab) {
            case TAB_SAVED_ITEMS:
                icon = ui.IconFactory.m0('\ue896', style).c0(100);
                ((ui.Button2) this.savedItemsTab.V7(0)).i(icon);
                ((ui.Button2) this.savedItemsTab.V7(0)).l1().Q0(selectedColor);

                this.savedItemsTab.l1().I0(iconHeightSaved);

                break;

            case TAB_NEW_ITEM:
                icon = ui.IconFactory.m0('\ue145', style).c0(100);
                ((ui.Button2) this.newItemTab.V7(0)).i(icon);
                ((ui.Button2) this.newItemTab.V7(0)).l1().Q0(selectedColor);

                this.newItemTab.l1().I0(iconHeightSaved);

                break;
        }

        h();
    }

    /**
     * Gives each input group in the entry form the same frame style, so the form's sections look
     * alike.
     */
    private ui.Panel createFramedPanel(layouts.LayoutManager layout) {
        ui.Panel panel = new ui.Panel(layout);
        styles.Style buttonSPanel = panel.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(graphics.Colors.i);
        buttonSPanel.Q0(graphics.Colors.i);

        buttonSPanel.I0(30);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(1, 1, 1, 1);

        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        return panel;
    }

    /**
     * Removes only the plain space character; tabs and other whitespace stay. "789 123 45" becomes
     * "78912345", and null is returned as null.
     */
    private static String stripSpaces(String originalString) {
        if (originalString != null) {
            String n = "";

            for (int i = 0; i < originalString.length(); i++) {
                if (originalString.charAt(i) != ' ') {
                    n += originalString.substring(i, i + 1);
                }
            }
            return n;
        } else {
            return originalString;
        }
    }

    /**
     * Builds the pending-list tab. emptyListPanel starts with the "no items" caption, and
     * addEntryPanel later replaces its contents with entry cards. The save and cancel buttons sit
     * in the two middle cells of a four-column grid, padded by two empty buttons.
     */
    private ui.Panel buildSavePanel() {
        rootPanel = new ui.Panel(new layouts.BorderLayout());

        emptyListPanel = new ui.Panel(layouts.BoxLayout.u());
        emptyListPanel.l1().n1((byte) 2);
        emptyListPanel.l1().d1(1, 1, 1, 1);
        emptyListPanel.l1().G1((byte) 2);
        emptyListPanel.l1().w1(1, 1, 1, 1);
        styles.Border topBorder = styles.Border.E(1, graphics.Colors.a);
        styles.Border noBorder = styles.Border.p();
        emptyListPanel.l1().K0(styles.Border.i(topBorder, topBorder, noBorder, noBorder));

        // "Entries" label
        ui.Component entriesLabel = app.model.ComponentFactory.createCaption(true, "Não há itens para salvar", graphics.Colors.i);
        entriesLabel.l1().l0(4);
        entriesLabel.l1().n1((byte) 2);
        entriesLabel.l1().d1(3, 1, 1, 1);

        emptyListPanel.d7(entriesLabel);

        // items list
        itemsListPanel = new ui.Panel(layouts.BoxLayout.u());
        // itemsListPanel has to exist before this call, because resetEntries operates on it and
        // also creates the two entry maps used by confirmEntry.
        resetEntries();
        itemsListPanel.l1().n1((byte) 2);
        itemsListPanel.l1().d1(1, 1, 1, 1);

        // save and cancel buttons
        ui.Panel rootPanel2 = new ui.Panel(new layouts.BorderLayout());
        rootPanel2.l1().n1((byte) 2);
        rootPanel2.l1().d1(1, 1, 1, 1);
        rootPanel2.e7("Center", emptyListPanel);

        ui.Panel auxPanel1 = new ui.Panel(new layouts.GridLayout(1, 4));
        auxPanel1.d7(new ui.Button2(""));
        auxPanel1.d7(this.saveButton);
        auxPanel1.d7(this.cancelButton);
        auxPanel1.d7(new ui.Button2(""));

        ui.Panel auxPanel2 = new ui.Panel(new layouts.BorderLayout());
        auxPanel2.e7("Center", auxPanel1);

        rootPanel.e7("Center", rootPanel2);
        rootPanel.e7("South", auxPanel2);

        return rootPanel;
    }

    /**
     * Stacks the entry form: dextro table, last-measurement text, the dose for that measurement,
     * the barcode row (only when QR is enabled), the lot row with search and edit buttons, the
     * validity and quantity fields, the cost center (loss mode only), and finally the add and
     * cancel buttons.
     */
    private ui.Panel buildInputPanel() {
        inputPanel = new ui.Panel(new layouts.BorderLayout());

        ui.Panel _lineA = new ui.Panel(layouts.BoxLayout.u());
        ui.Component leftPanel = createDextroTable();
        leftPanel.l1().n1((byte) 2);
        leftPanel.l1().d1(2, 1, 1, 1);
        _lineA.d7(leftPanel);
        app.model.DialogFactory.EditDialog labMeasure = fieldFactory.createTextArea("", false);
        labMeasure.getEditor().l1().S0(ui.Font.B(64, 1, 8));
        labMeasure.setText(getLastMeasurementText());
        labMeasure.l1().n1((byte) 2);
        labMeasure.l1().d1(0, 1, 1, 1);

        // Without a usable last measurement, the measurement text gets the alert colour and
        // addButton.B5(false) is called. The cancel-entry button later branches on addButton.n3().
        if ((this.lastMeasurement == null) || (database.isEmpty(this.lastMeasurement))) {
            labMeasure.getEditor().l1().Q0(ColorPalette.colorAlert);
            addButton.B5(false);
        }
        _lineA.d7(labMeasure);
        if ((this.lastMeasurement != null) && !database.isEmpty(this.lastMeasurement)) {
            app.model.DialogFactory.EditDialog textDextro = fieldFactory.createTextArea("", false);
            textDextro.l1().n1((byte) 2);
            textDextro.l1().d1(0, 0, 1, 1);
            textDextro.getEditor().l1().S0(ui.Font.B(64, 1, 0));
            // getDextroText runs parseDoseSchedule with the measured value. Its side effect sets
            // suggestedQuantity during construction, before any lookup uses it to prefill the
            // quantity field.
            textDextro.setText(getDextroText());
            _lineA.d7(textDextro);
        }
        if (database.isQrEnabled()) {
            ui.Panel rightPanel2 = new ui.Panel(new layouts.GridLayout(1, 2));
            rightPanel2.d7(scanButton);
            rightPanel2.d7(barcodeButton);
            ui.Panel rightPanel = createFramedPanel(new layouts.BorderLayout());
            rightPanel.e7("Center", barcodeField);
            rightPanel.e7("East", rightPanel2);
            rightPanel.e7("South", qrCodeField);
            _lineA.d7(rightPanel);
        }

        ui.Panel rightPanel4 = new ui.Panel(new layouts.GridLayout(1, 2));
        rightPanel4.d7(searchButton);
        rightPanel4.d7(editProducerButton);
        ui.Panel rightPanel3 = createFramedPanel(new layouts.BorderLayout());
        rightPanel3.e7("Center", lotField);
        rightPanel3.e7("East", rightPanel4);
        _lineA.d7(rightPanel3);

        ui.Panel rightPanel5 = createFramedPanel(layouts.BoxLayout.u());
        ui.Panel rightPanel6 = new ui.Panel(new layouts.GridLayout(1, 2));

        validityField.l1().n1((byte) 2);
        validityField.l1().d1(0, 0, 0, 1);
        labelQuantityField.l1().n1((byte) 2);
        labelQuantityField.l1().d1(0, 0, 0, 0);
        applyQuantityField.l1().n1((byte) 2);
        applyQuantityField.l1().d1(2, 0, 0, 0);
        rightPanel6.d7(validityField);
        rightPanel6.d7(labelQuantityField);
        rightPanel5.d7(rightPanel6);
        rightPanel5.d7(applyQuantityField);
        _lineA.d7(rightPanel5);

        if (lossMode) {
            ui.Panel rightPanel7 = createFramedPanel(layouts.BoxLayout.u());
            rightPanel7.d7(costCenterField);
            _lineA.d7(rightPanel7);
        }

        // lineC - buttons
        ui.Panel lineC = new ui.Panel(new layouts.BorderLayout());
        ui.Panel buttonsPanel = new ui.Panel(new layouts.GridLayout(1, 2));
        buttonsPanel.d7(addButton);
        buttonsPanel.d7(cancelEntryButton);
        lineC.e7("Center", buttonsPanel);

        lineC.l1().n1((byte) 2);
        lineC.l1().d1(0, 2, 1, 1);

        _lineA.b9(true);
        inputPanel.e7("Center", _lineA);
        inputPanel.e7("South", lineC);
        return inputPanel;
    }

    /**
     * Adds one to the checked counter of the schedule row that owns this item. Item prescriptions
     * and nurse prescriptions use NPMEDCHECKED, and material prescriptions use NPMATCHECKED. The
     * counter is written only when the query returns exactly one row.
     */
    private void incrementCheckedCount() throws Exception {
        Long prescItemId = getPrescItemId();
        String checkedField = "NPMEDCHECKED";
        api.RecordSet schedules;
        if (prescItemId != null) {
            String where = "idprescripsched = idpreschedownermat and idpreschedownermat = " + getPrescSchedOwnerId()
                    + " and idprescripmat is null and npmed is not null";
            schedules = database.queryRecords("MCAPPRESCRIPSCHED", null, where, null);
        } else if (getPrescNurseId() != null) {
            // In SQL, AND binds tighter than OR, so the idprescripmat and npmed conditions attach
            // only to the second parenthesised alternative.
            String where = "(idpreschedownermat is null and idprescripsched = " + getPrescSchedId()
                    + ") or (idprescripsched = idpreschedownermat and idpreschedownermat = " + getPrescSchedOwnerId()
                    + ") and idprescripmat is null and npmed is not null";
            schedules = database.queryRecords("MCAPPRESCRIPSCHED", null, where, null);
        } else {
            String where = "idprescripsched = " + getPrescSchedOwnerId()
                    + " and idprescripmat is null and npmat is not null and (idprescripitem is not null  or idprescripnurse is not null)";
            schedules = database.queryRecords("MCAPPRESCRIPSCHED", null, where, null);
            checkedField = "NPMATCHECKED";
        }
        // Without a matching row there is no counter to update.
        if (schedules == null || schedules.records.size() == 0) {
            return;
        }
        // A null counter is treated as 0, so the first check writes 1, and a counter at 2 becomes
        // 3.
        Integer checked = (Integer) schedules.records.get(0).getField(checkedField).getValue();
        Integer newChecked = (checked == null ? new Integer(0) : checked).intValue() + 1;
        // When more than one schedule row matches, nothing is written; the counter is read from
        // the first row but stored only when there is a single candidate.
        if (schedules.records.size() == 1) {
            Long schedId = (Long) schedules.records.get(0).getField("IDPRESCRIPSCHED").getValue();
            api.Record record = new api.Record();
            String where = "IDPRESCRIPSCHED = " + schedId.longValue();
            api.DataField whereField = new api.DataField("WHERE", "String", where);
            api.DataField checkedValue = new api.DataField(checkedField, "Integer", new Integer(newChecked.intValue()));
            record.add(whereField);
            record.add(checkedValue);
            api.RecordSet records = new api.RecordSet();
            records.add(record);
            database.updateRecords("MCAPPRESCRIPSCHED", records);
        }
    }

    private ui.Button2 createTitleLabel(String text) {
        ui.Button2 label = new ui.Button2(text);
        styles.Style buttonSPanel = label.l1();
        buttonSPanel.l0(4);
        buttonSPanel.K0(styles.Border.p());

        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(1, 1, 0, 0);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        buttonSPanel.Q0(ColorPalette.colorNavy);
        return label;
    }

    /**
     * Writes all pending entries for this schedule row. The steps run in order: refuse while
     * syncing, require at least one entry, total the quantities and check the total against the
     * prescription, write the schedule extension, update the schedule row, increment the checked
     * counter, set saveStatus to 1, and copy the entries to the cache table. Any exception shows
     * an error and stops the remaining steps.
     */
    private void saveRecord() {
        boolean syncing = database.isSyncing();
        int inserted = 0;
        // While a sync is running, only a waiting notice is shown and nothing is written. The user
        // has to press save again afterwards.
        if (syncing) {
            try {
                toast.Toast.b(IwMobileApp.getInstance().getContext(), "Aguarde o t\u00e9rmino do sincronismo...", 0).c();
                ui.Application.f0().W1(1000);
            } catch (Exception e) {
            }
            return;
        }
        try {
            HashMap<String, MaterialEntry> entries = this.pendingEntries;
            if (entries == null || entries.isEmpty()) {
                app.model.MessageBox.show(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK,
                        "Nenhum item foi adicionado \u00e0 lista.");
                return;
            }
            String producerIds = "";
            Iterator<String> iterator = this.pendingEntries.keySet().iterator();
            double total = 0.0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                MaterialEntry entry = this.pendingEntries.get(key);
                // Each key loses its sequence number before being appended. "1|55|LabX|L9| |2.0|"
                // contributes "55|LabX|L9| |2.0|". HashMap gives no iteration order, so entries
                // may be concatenated in a different order from the one in which they were added.
                producerIds = producerIds + key.substring(key.indexOf("|") + 1, key.length());
                Double realized = entry.getRealizedQuantity();
                if (realized == null) {
                    realized = new Double(0.0);
                }
                total += realized;
            }
            // Loss records skip the quantity rules. Otherwise, for item prescriptions with a
            // medicament type other than 6, a total above the prescribed quantity is refused. A
            // lower total is refused when the exact quantity is required, and otherwise needs
            // confirmation: prescribed 4 and total 3 asks, total 5 is refused.
            String producerField = "PRODUCERID";
            if (lossMode) {
                producerField = "PRODUCERIDLOSS";
            } else if (getPrescSchedOwnerId() != null && getPrescItemId() != null && getMedicamentType() != null
                    && getMedicamentType().intValue() != 6) {
                if (total > getQuantity()) {
                    app.model.MessageBox.show(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK,
                            "A quantidade a consumir \u00e9 MAIOR do que a quantidade prescrita. Registro n\u00e3o autorizado.");
                    return;
                }
                if (total < getQuantity()) {
                    if (database.isExactQuantityRequired()) {
                        app.model.MessageBox.show(app.model.MessageType.ATTENTION, app.model.DialogOptions.OK,
                                "A quantidade a consumir \u00e9 MENOR do que a quantidade prescrita. Registro n\u00e3o autorizado.");
                        return;
                    }
                    if (!app.model.MessageBox.show(app.model.MessageType.CONFIRMATION, app.model.DialogOptions.OK_CANCEL,
                            "A quantidade a consumir \u00e9 MENOR do que a quantidade prescrita.\nDeseja continuar ?")) {
                        return;
                    }
                }
            }
            api.DataField producerValue = new api.DataField(producerField, "String", producerIds);
            api.DataField nonComplianceValue = new api.DataField("NonCompliance", "Integer", Integer.valueOf(nonCompliance ? 1 : 0));
            api.DataField newRow = new api.DataField("NEWROW", "Integer", new Integer(1));
            api.Record schedEx = new api.Record();
            schedEx.add(producerValue);
            schedEx.add(nonComplianceValue);
            // An existing schedule extension is updated by its ID. Without one, a new row flagged
            // NEWROW=1 is inserted, and its returned ID is stored back into formData so
            // getPrescSchedExId can see it.
            if (getPrescSchedExId() != null) {
                String where = "ID = " + getPrescSchedExId().longValue();
                schedEx.add(new api.DataField("WHERE", "String", where));
            } else {
                schedEx.add(newRow);
            }
            api.RecordSet schedExRecords = new api.RecordSet();
            schedExRecords.add(schedEx);
            if (getPrescSchedExId() != null) {
                database.updateRecords("MCAPPRESCSCHEDEX", schedExRecords);
            } else {
                api.RecordSet insertedRecords = database.insertRecords("MCAPPRESCSCHEDEX", schedExRecords);
                if (insertedRecords != null && insertedRecords.records.size() > 0) {
                    long id = (Long) insertedRecords.records.get(0).getField("ID").getValue();
                    formData.setValue("IDPRESCSCHEDEX", id);
                }
                inserted = 1;
            }
            api.Record sched = new api.Record();
            String where;
            // After an insert, the schedule row is located by its prescription link and schedule
            // ID and linked to the new extension. After an update, it is located by the extension
            // ID. If the insert returned no row, the extension ID is still null here and the
            // exception is caught below.
            if (inserted != 0) {
                where = (getPrescItemId() != null ? " IDPRESCRIPITEM = " + getPrescItemId().longValue()
                        : getPrescNurseId() != null ? " IDPRESCRIPNURSE = " + getPrescNurseId().longValue()
                        : " IDPRESCRIPMAT = " + getPrescMatId().longValue()) + " AND IDPRESCRIPSCHED = "
                        + getPrescSchedId().longValue();
                sched.add(new api.DataField("IDPRESCSCHEDEX", "Long", new Long(getPrescSchedExId().longValue())));
            } else {
                where = "IDPRESCSCHEDEX = " + getPrescSchedExId().longValue();
            }
            api.DataField whereField = new api.DataField("WHERE", "String", where);
            // Both quantity columns receive the summed realized quantity of all pending entries.
            api.DataField applicQuantity = new api.DataField("APPLICQUANTITY", "Double", new Double(total));
            api.DataField realizedQuantity = new api.DataField("REALIZEDQUANTITY", "Double", new Double(total));
            api.DataField profCheck = new api.DataField("IDPROFMATCHECK", "String", Long.valueOf(session.getProfessionalId()));
            sched.add(whereField);
            sched.add(applicQuantity);
            sched.add(realizedQuantity);
            sched.add(profCheck);
            api.RecordSet schedRecords = new api.RecordSet();
            schedRecords.add(sched);
            database.updateRecords("MCAPPRESCRIPSCHED", schedRecords);
            // The counter update and the cache copy follow the schedule update. saveCache only
            // logs its own failures, so the success message appears even if copying the entries
            // fails.
            incrementCheckedCount();
            saveStatus = 1;
            saveCache();
            app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK,
                    "Registro gravado em cache com sucesso.");
            ui.Application.f0().Q().U9().g(null);
        } catch (Exception e) {
            ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
        }
    }

    /**
     * Opens a selection list of the cached lots for this material, and this admission when one is
     * set. When the user picks a lot and returns, selectMaterial loads it into the form. Failures
     * while loading show an error and clear the form.
     */
    private void searchMaterial() {
        try {
            api.RecordSet materials = loadCachedMaterials();
            // The current screen is captured before the selection panel is created, and the back
            // action calls Kb() on it after handling the selection.
            final ui.Screen screen = ui.Application.f0().Q();
            ui.Panel[] rows = buildMaterialRows(materials);
            ui.Panel[] commentRows;
            if (rows != null && rows.length > 0) {
                commentRows = new ui.Panel[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    // Each row's comment block is the child at index 1, as built by
                    // buildMaterialRows; the selection panel receives those blocks as a separate
                    // array.
                    commentRows[i] = (ui.Panel) rows[i].V7(1);
                }
            } else {
                commentRows = null;
            }
            final SingleSelectPanel selectPanel = new SingleSelectPanel(session, "Sele\u00e7\u00e3o de Material/Medic.",
                    materials, rows, commentRows);
            selectPanel.Ib();
            String backText = IwMobileApp.getInstance().getString("TT_Back");
            selectPanel.kb(new ui.Action(backText) {
                @Override
                public void g(events.ActionEvent event) {
                    int result = selectPanel.getResult();
                    if (result == 1) {
                        api.Record selected = selectPanel.getSelectedRecord();
                        if (selected != null) {
                            try {
                                // The selected quantity is passed on as text, with "0" when the
                                // cached value is null, because selectMaterial parses it again.
                                String quantity = selected.getField("QUANTITY").getValue() != null
                                        ? ((Double) selected.getField("QUANTITY").getValue()).toString() : "0";
                                selectMaterial(selected.getField("PRODUCERID").getString(),
                                        selected.getField("PRODUCERNAME").getString(),
                                        (Long) selected.getField("VALIDITYDATE").getValue(), quantity);
                                applyQuantityField.getTextField().f5();
                            } catch (Exception e) {
                                app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK,
                                        "Falha ao pesquisar medicamento.\n[" + e.getMessage() + "]");
                                clearInputs(inputPanel);
                            }
                        }
                    }
                    screen.Kb();
                }
            });
        } catch (Exception e) {
            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Builds the tab container. The pending-list panel is added first and the entry form second,
     * matching TAB_SAVED_ITEMS and TAB_NEW_ITEM. The list tab starts highlighted, and
     * initFromPolicy switches to the form afterwards.
     */
    private ui.Tabs buildTabs() {
        ui.Tabs tabs = new ui.Tabs();
        tabs.ia().l1().G1((byte) 2);
        tabs.ia().l1().w1(1, 1, 0, 0);
        tabs.ia().a9(false);
        tabs.xa(TAB_SAVED_ITEMS);
        tabs.ta(false);

        styles.Style tabStyle = styles.StyleFactory.j().g("Button");
        tabStyle.C0(ColorPalette.colorNavy);
        tabStyle.Q0(ColorPalette.colorNavy);
        tabStyle.l0(4);

        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);
        s.l0(4);

        final ui.Stroke B = new ui.Stroke(2.0F, 2, 0, 1.0F);
        s.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(B));
        s.I0(70);
        styles.Style style = tabs.A2();
        style.I0(0);
        style.n1((byte) 2);
        style.d1(0, 0, 0, 0);
        style.S0(ui.Font.B(64, 1, 0));
        style.C0(ColorPalette.colorSteelBlue);
        style.Q0(ColorPalette.colorTeal);

        // buildSavePanel and buildInputPanel are called here, so the buttons and fields they use
        // must already exist.
        ui.Component mainFormPanel = buildSavePanel();
        mainFormPanel.B6(style);
        ui.IconFactory.m0('\ue3d0', tabStyle);
        ui.IconFactory selectedIcon = ui.IconFactory.m0('\ue3d0', s);
        ui.Component savePanel = buildInputPanel();
        savePanel.B6(style);
        ui.IconFactory.m0('\ue3d1', tabStyle);
        ui.IconFactory.m0('\ue3d1', s);

        tabs.R9(PrescDateListener.create(this, tabs));
        tabs.S9("", mainFormPanel);
        tabs.S9("", savePanel);
        tabs.ia().I5(true);
        tabs.ia().a9(false);
        tabs.ya(0, selectedIcon);
        setTabIcon(TAB_SAVED_ITEMS, true);
        return tabs;
    }

    /**
     * Turns off the highlight of the tab being left, highlights the new one, and sets the title
     * text to match it. Index values other than the two tab constants leave the icons and the
     * title unchanged.
     */
    void onTabChanged(ui.Tabs tabs, int oldIndex, int newIndex) {
        if (oldIndex == TAB_SAVED_ITEMS) {
            setTabIcon(TAB_SAVED_ITEMS, false);
        } else if (oldIndex == TAB_NEW_ITEM) {
            setTabIcon(TAB_NEW_ITEM, false);
        }
        if (newIndex == TAB_SAVED_ITEMS) {
            setTabIcon(TAB_SAVED_ITEMS, true);
            identificationLabel.J7("Lista de itens para salvar");
        } else if (newIndex == TAB_NEW_ITEM) {
            setTabIcon(TAB_NEW_ITEM, true);
            identificationLabel.J7("Novo item");
        }
        tabs.ya(oldIndex, null);
        tabs.ya(newIndex, null);
        identificationLabel.o();
    }

    // Parses the dextro schema; with a measured value returns the dose to apply, else lists all ranges
    private String parseDoseSchedule(String schema, String measuredValue) {
        // An empty or null schema gives "". So does a schema that mentions neither the
        // INSULININSTRUCTIONS parameter text nor its literal {…} or (…) markers.
        if (schema != null && schema.length() != 0) {
            String instructionsKey = database.getParameter("INSULININSTRUCTIONS");
            if (schema.toUpperCase().indexOf(instructionsKey.toUpperCase()) < 0 && schema.indexOf("{INSULININSTRUCTIONS}") < 0
                    && schema.indexOf("(INSULININSTRUCTIONS)") < 0) {
                return "";
            }
            // The first line is skipped. Every later line must look like "from - to <apply> dose
            // unit", or "> = from <apply> dose unit" for an open-ended range, with single spaces
            // between the tokens.
            String lines = schema.substring(schema.indexOf("\n") + 1);
            StringTokenizer tokenizer = new StringTokenizer(lines, "\n");
            String result = "";
            boolean openEnded = false;
            while (tokenizer.hasMoreTokens()) {
                String line = tokenizer.nextToken().trim();
                openEnded = false;
                int space = line.indexOf(" ");
                // For "> = 300 …" the text after "=" is used, from becomes 300 and to becomes -1,
                // shown as "--". For "70 - 150 …", from is 70 and to is read after the "-" as 150.
                if (line.substring(0, space).equals(">")) {
                    line = line.substring(line.indexOf("=") + 1).trim();
                    space = line.indexOf(" ");
                    openEnded = true;
                }
                int from = Integer.parseInt(line.substring(0, space));
                int to;
                if (openEnded) {
                    to = -1;
                } else {
                    line = line.substring(line.indexOf("-") + 1).trim();
                    to = Integer.parseInt(line.substring(0, line.indexOf(" ")));
                }
                // The apply marker is searched as the APPLYMEDICAMENT parameter text first, then
                // as the literal {APPLYMEDICAMENT}, then as (APPLYMEDICAMENT). A line with none of
                // them makes the whole method return "".
                String applyKey = database.getParameter("APPLYMEDICAMENT");
                int applyIndex = line.toUpperCase().indexOf(applyKey.toUpperCase());
                String toText = to == -1 ? "--" : new Integer(to).toString();
                if (applyIndex < 0) {
                    applyIndex = line.indexOf("{APPLYMEDICAMENT}");
                    if (applyIndex < 0) {
                        applyIndex = line.indexOf("(APPLYMEDICAMENT)");
                        if (applyIndex < 0) {
                            return "";
                        }
                    }
                }
                // With "150 {APPLYMEDICAMENT} 2 UI", the text after the marker is "2 UI", so dose
                // is 2 and unit is "UI". The dose is parsed as a decimal and truncated, so "2.5"
                // gives 2.
                String applyText = line.substring(applyIndex);
                String doseText = applyText.substring(applyText.indexOf(" ") + 1);
                int doseEnd = doseText.indexOf(" ");
                int dose = new Double(Double.parseDouble(doseText.substring(0, doseEnd))).intValue();
                String unit = doseText.substring(doseEnd + 1).trim().substring(0).trim();
                // Without a measured value, each range is listed, for example "de 70 até 150
                // aplicar: 2 UI", and parsing continues with the next line.
                if (measuredValue == null) {
                    result = result + "de " + from + " at\u00e9 " + toText + " aplicar: " + dose + " " + unit + "\n";
                    continue;
                }
                if (measuredValue.equals("")) {
                    return "Administrar: Sem valor recente v\u00e1lido obtido";
                }
                int measured = Integer.parseInt(measuredValue);
                // Ranges include both ends, and the first range that matches wins. A measured
                // value of 100 against 70 to 150 sets suggestedQuantity to 2 and returns
                // "Administrar: 2 UI". A value outside every range returns "", because nothing is
                // collected when a value is given.
                if (measured >= from && (measured <= to || to == -1)) {
                    suggestedQuantity = dose;
                    return "Administrar: " + new Integer(dose).toString() + " " + unit;
                }
            }
            return result;
        }
        return "";
    }

    /**
     * Before confirmEntry runs, the click handler rejects a blank quantity and a quantity equal to
     * zero, each with an informational message.
     */
    private ui.Button createAddButton() {
        StyledButton button = new StyledButton("Adicionar à Lista");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorSteelBlue);
        s.Q0(graphics.Colors.d);
        s.l0(4);
        styles.Style buttonSPanel = button.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(ColorPalette.colorTeal);
        buttonSPanel.Q0(graphics.Colors.d);

        buttonSPanel.I0(200);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(0, 0, 1, 1);

        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        buttonSPanel.l0(4);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.v1().C0(graphics.Colors.i);
        button.v1().Q0(graphics.Colors.d);

        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                if (applyQuantityField.getText() == null || applyQuantityField.getText().trim().equals("")) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK,
                            "Atenção: A quantidade a apontar não foi informada.");
                    return;
                }
                // The text is parsed here without a try block, so text that is not numeric throws
                // from the listener instead of reaching confirmEntry's handler.
                if (Double.parseDouble(applyQuantityField.getText()) == 0.0) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK,
                            "Atenção: A quantidade a apontar informada é zero.");
                    return;
                }
                confirmEntry();
            }
        });
        return button;
    }

    /**
     * Turns each pending entry into one MCAPPRESCRIPMATMEDEX row for the current schedule. The ID
     * is null, and every entry field is copied column by column. Nothing is inserted when the list
     * is empty. Failures are only logged, so saveRecord cannot see them.
     */
    private void saveCache() {
        try {
            api.RecordSet records = new api.RecordSet();
            for (String key : pendingEntries.keySet()) {
                MaterialEntry entry = pendingEntries.get(key);
                api.DataField id = new api.DataField("ID", "Long", null);
                api.DataField schedId = new api.DataField("IDPRESCRIPSCHED", "Long", getPrescSchedId());
                api.DataField scMaterial = new api.DataField("SCMATERIAL", "Long", entry.getScMaterial());
                api.DataField idMaterial = new api.DataField("IDMATERIAL", "Long", entry.getIdMaterial());
                api.DataField idCostCenter = new api.DataField("IDCOSTCENTER", "Long", entry.getIdCostCenter());
                api.DataField validityDate = new api.DataField("VALIDITYDATE", "Long", entry.getValidityDate());
                api.DataField labelQuantity = new api.DataField("LABELQUANTITY", "Double", entry.getLabelQuantity());
                api.DataField realizedQuantity = new api.DataField("REALIZEDQUANTITY", "Double", entry.getRealizedQuantity());
                api.DataField muFactor = new api.DataField("MUFACTOR", "Double", entry.getMuFactor());
                api.DataField materialPolicy = new api.DataField("MATERIALPOLICY", "Integer", entry.getMaterialPolicy());
                api.DataField nonComplianceField = new api.DataField("NONCOMPLIANCE", "Integer", entry.getNonCompliance());
                api.DataField materialName = new api.DataField("MATERIALNAME", "String", entry.getMaterialName());
                api.DataField producer = new api.DataField("PRODUCER", "String", entry.getProducer());
                api.DataField producerName = new api.DataField("PRODUCERNAME", "String", entry.getProducerName());
                api.DataField producerId = new api.DataField("PRODUCERID", "String", entry.getProducerId());
                api.DataField producerIdLoss = new api.DataField("PRODUCERIDLOSS", "String", entry.getProducerIdLoss());
                api.DataField mu = new api.DataField("MU", "String", entry.getMu());
                api.DataField costCenterName = new api.DataField("COSTCENTERNAME", "String", entry.getCostCenterName());
                api.DataField label = new api.DataField("LABEL", "String", entry.getLabel());
                api.DataField comment = new api.DataField("COMENTARIO", "String", entry.getComment());
                api.Record record = new api.Record();
                record.add(id);
                record.add(schedId);
                record.add(scMaterial);
                record.add(idMaterial);
                record.add(idCostCenter);
                record.add(validityDate);
                record.add(labelQuantity);
                record.add(realizedQuantity);
                record.add(muFactor);
                record.add(materialPolicy);
                record.add(nonComplianceField);
                record.add(materialName);
                record.add(producer);
                record.add(producerName);
                record.add(producerId);
                record.add(producerIdLoss);
                record.add(mu);
                record.add(costCenterName);
                record.add(label);
                record.add(comment);
                records.add(record);
            }
            if (records.records.size() > 0) {
                database.insertRecords("MCAPPRESCRIPMATMEDEX", records);
            }
        } catch (Exception e) {
            database.logError("Erro ao apagar registros do cache MCAPPRESCRIPMATMEDEX: " + e.getMessage());
        }
    }

    /**
     * Starts a scan, in QR mode when the toggle is on. A non-blank result is trimmed, placed in
     * the barcode field and looked up at once. A blank result is ignored, and scanner errors
     * appear in a message box.
     */
    private ui.Button createQrButton() {
        StyledButton button = new StyledButton("");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorTeal);
        s.Q0(graphics.Colors.d);
        s.l0(4);
        button.i(ui.IconFactory.m0('\uf206', s));
        styles.Style buttonSPanel = button.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(ColorPalette.colorTeal);
        buttonSPanel.Q0(graphics.Colors.d);
        buttonSPanel.I0(200);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(0, 0, 1, 1);
        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        buttonSPanel.l0(4);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                try {
                    app.model.ComponentFactory.scanCode(qrCodeField.isSelected(), new api.TextCallback() {
                        @Override
                        public void onError(String message) {
                            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, message);
                        }

                        @Override
                        public void onResult(String code) {
                            if (code != null && code.trim().length() > 0) {
                                String trimmed = code.trim();
                                barcodeField.setText(trimmed);
                                barcodeField.o();
                                Y9().Q7();
                                lookupBarcode();
                            }
                        }
                    });
                } catch (Exception e) {
                    ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
                }
            }
        });
        return button;
    }

    /**
     * A cached record without FARMACO always matches. Otherwise the form must have FARMACO, and
     * drug, dosage, route and presentation must each be null on both sides or equal ignoring case.
     * "Dipirona" matches "DIPIRONA", but dosage "500mg" against a null dosage fails.
     */
    private boolean matchesMedication(api.Record med) throws Exception {
        if (med.getField("FARMACO").getString() != null) {
            String f = med.getField("FARMACO").getString();
            String d = med.getField("DOSAGEM").getString();
            String v = med.getField("VIAS_DE_ADMIN").getString();
            String a = med.getField("APRESENTAO").getString();
            if (this.formData.getValue("FARMACO") == null) {
                return false;
            }
            String formF = (String) formData.getValue("FARMACO");
            String formD = (String) formData.getValue("DOSAGEM");
            String formV = (String) formData.getValue("VIAS_DE_ADMIN");
            String formA = (String) formData.getValue("APRESENTAO");
            if (f == null && formF != null || f != null && formF == null) {
                return false;
            }
            if (f != null && !f.equalsIgnoreCase(formF)) {
                return false;
            }
            if (d == null && formD != null || d != null && formD == null) {
                return false;
            }
            if (d != null && !d.equalsIgnoreCase(formD)) {
                return false;
            }
            if (v == null && formV != null || v != null && formV == null) {
                return false;
            }
            if (v != null && !v.equalsIgnoreCase(formV)) {
                return false;
            }
            if (a == null && formA != null || a != null && formA == null) {
                return false;
            }
            if (a != null && !a.equalsIgnoreCase(formA)) {
                return false;
            }
        }
        return true;
    }

    /**
     * While addButton.n3() is true, the form is cleared and the pending list is shown. Otherwise
     * saveStatus becomes -1 and the same call as the list tab's cancel button is made.
     */
    private ui.Button createCancelEntryButton() {
        StyledButton button = new StyledButton("Cancelar");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorSteelBlue);
        s.Q0(graphics.Colors.d);
        s.l0(4);
        styles.Style buttonSPanel = button.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(ColorPalette.colorTeal);
        buttonSPanel.Q0(graphics.Colors.d);

        buttonSPanel.I0(150);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(0, 0, 1, 1);

        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        buttonSPanel.l0(4);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                if (addButton.n3()) {
                    clearInputs(inputPanel);
                    tabbedPane.ua(TAB_SAVED_ITEMS);
                    setTabIcon(TAB_SAVED_ITEMS, true);
                } else {
                    saveStatus = -1;
                    ui.Application.f0().Q().U9().g(null);
                }
            }
        });

        return button;
    }

    /**
     * True when the validity field is empty or its dd/MM/yyyy date is today or later. Both dates
     * are set to midnight and moved one day ahead, so the comparison works on whole days: a lot
     * dated today passes and one dated yesterday fails. Text that is not in that layout throws,
     * and confirmEntry catches the exception.
     */
    private boolean isNotExpired() {

        java.util.Date nd = new java.util.Date();
        Calendar today = Calendar.getInstance();
        today.setTime(nd);

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DATE, 1); // next day
        nd.setTime(today.getTime().getTime());

        boolean answer = false;

        String dateStr = validityField.getText();
        if (dateStr != null && dateStr.length() > 0) {
            Calendar nextCalendar = Calendar.getInstance();
            // Day, month and year come from fixed positions 0–2, 3–5 and 6 to the end, so the
            // separators may be any single character. Calendar months are 0-based, hence the minus
            // one.
            nextCalendar.set(Calendar.DATE, Integer.parseInt(dateStr.substring(0, 2)));  // day
            nextCalendar.set(Calendar.MONTH, (Integer.parseInt(dateStr.substring(3, 5)) - 1));  // month
            nextCalendar.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(6, dateStr.length())));  // year

            nextCalendar.set(Calendar.HOUR_OF_DAY, 0);
            nextCalendar.set(Calendar.MINUTE, 0);
            nextCalendar.set(Calendar.SECOND, 0);
            nextCalendar.set(Calendar.MILLISECOND, 0);
            nextCalendar.add(Calendar.DATE, 1); // next day

            java.util.Date dt = new java.util.Date();
            dt.setTime(nextCalendar.getTime().getTime());
            if (dt.getTime() >= nd.getTime()) answer = true;
        } else {
            answer = true;
        }
        return answer;
    }

    /**
     * Leaves the screen without saving and sets saveStatus to -1, so the caller sees nothing was
     * recorded.
     */
    private ui.Button createCancelButton() {
        StyledButton button = new StyledButton("Cancelar");
        styles.Style s = button.l1();

        s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        s.C0(ColorPalette.colorTeal);
        s.Q0(graphics.Colors.d);
        s.I0(150);
        s.G1((byte) 2);
        s.w1(0, 0, 1, 1);

        s.n1((byte) 2);
        s.d1(1, 1, 1, 1);
        s.l0(4);
        s.S0(ui.Font.B(64, 1, 0));

        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                saveStatus = -1;
                ui.Application.f0().Q().U9().g(null);
            }
        });

        return button;
    }

    /**
     * Opens the lot editor. On return from it, the chosen lot flows into selectMaterial.
     */
    private ui.Button createEditProducerButton() {
        StyledButton button = new StyledButton("");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorTeal);
        s.Q0(graphics.Colors.d);
        s.l0(4);
        button.i(ui.IconFactory.m0('\ue312', s));
        styles.Style buttonSPanel = button.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(ColorPalette.colorTeal);
        buttonSPanel.Q0(graphics.Colors.d);
        buttonSPanel.I0(200);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(0, 0, 1, 1);
        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        buttonSPanel.l0(4);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                editProducer();
            }
        });
        return button;
    }

    /**
     * Runs saveRecord, which handles its own validation messages and errors.
     */
    private ui.Button createSaveButton() {
        StyledButton button = new StyledButton("Salvar");
        styles.Style s = button.l1();
        s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        s.C0(ColorPalette.colorTeal);
        s.Q0(graphics.Colors.d);
        s.I0(200);
        s.G1((byte) 2);
        s.w1(0, 0, 1, 1);
        s.n1((byte) 2);
        s.d1(1, 1, 1, 1);
        s.l0(4);
        s.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                saveRecord();
            }
        });
        return button;
    }

    /**
     * Looks up whatever is typed in the barcode field, following the same path as a scan result.
     */
    private ui.Button createBarcodeButton() {
        StyledButton button = new StyledButton("");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorTeal);
        s.Q0(graphics.Colors.d);
        s.l0(4);
        button.i(ui.IconFactory.m0('\ue8b6', s));
        styles.Style buttonSPanel = button.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(ColorPalette.colorTeal);
        buttonSPanel.Q0(graphics.Colors.d);
        buttonSPanel.I0(200);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(0, 0, 1, 1);
        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        buttonSPanel.l0(4);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                lookupBarcode();
            }
        });
        return button;
    }

    /**
     * Opens the list of cached lots for manual selection.
     */
    private ui.Button createSearchButton() {
        StyledButton button = new StyledButton("");
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorTeal);
        s.Q0(graphics.Colors.d);
        s.l0(4);
        button.i(ui.IconFactory.m0('\ue896', s));
        styles.Style buttonSPanel = button.l1();
        buttonSPanel.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
        buttonSPanel.C0(ColorPalette.colorTeal);
        buttonSPanel.Q0(graphics.Colors.d);
        buttonSPanel.I0(200);
        buttonSPanel.G1((byte) 2);
        buttonSPanel.w1(0, 0, 1, 1);
        buttonSPanel.n1((byte) 2);
        buttonSPanel.d1(1, 1, 1, 1);
        buttonSPanel.l0(4);
        buttonSPanel.S0(ui.Font.B(64, 1, 0));
        button.C6(true);
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                searchMaterial();
            }
        });
        return button;
    }

    /**
     * Builds one tab header: a button with text and icon inside a rounded panel. The click
     * listener compares the event source with child 0 of each header panel, so the button must
     * remain the first child. Only the two tab constants are handled, and any other value leaves
     * tabLabel null.
     */
    private ui.Panel createSaveTab(int tab) {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorNavy);
        style.Q0(ColorPalette.colorNavy);
        style.l0(4);
        ui.Button2 tabLabel;
        if (tab == TAB_SAVED_ITEMS) {
            ui.Icon icon = ui.IconFactory.m0('\ue896', style).c0(100);
            tabLabel = new ui.Button2("Itens para Salvar", icon);
        } else if (tab == TAB_NEW_ITEM) {
            ui.Icon icon = ui.IconFactory.m0('\ue145', style).c0(100);
            tabLabel = new ui.Button2("Novo Item", icon);
        } else {
            tabLabel = null;
        }
        tabLabel.K7(2);
        styles.Style selectedStyle = tabLabel.A2();
        selectedStyle.S0(ui.Font.B(64, 0, 8));
        selectedStyle.Q0(ColorPalette.colorNavy);
        selectedStyle.C0(graphics.Colors.a);
        styles.Style pressedStyle = tabLabel.f2();
        pressedStyle.S0(ui.Font.B(64, 0, 8));
        pressedStyle.Q0(graphics.Colors.a);
        pressedStyle.C0(graphics.Colors.a);
        tabLabel.l1().n1((byte) 2);
        tabLabel.l1().d1(0, 0, 0, 0);
        tabLabel.l1().l0(4);
        tabLabel.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                if (event.d() == (ui.Button2) savedItemsTab.V7(0)) {
                    tabbedPane.ua(TAB_SAVED_ITEMS);
                } else if (event.d() == (ui.Button2) newItemTab.V7(0)) {
                    tabbedPane.ua(TAB_NEW_ITEM);
                }
            }
        });
        ui.Panel panel = new ui.Panel(new layouts.FlowLayout(4));
        panel.i7(tabLabel);
        styles.Style panelStyle = panel.l1();
        ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
        panelStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
        panelStyle.G1((byte) 2);
        panelStyle.w1(0, 0, 0, 0);
        panelStyle.n1((byte) 2);
        panelStyle.d1(0, 0, 0, 0);
        // The list tab is styled with i1(1) and the entry tab with k1(1), so the two headers
        // differ in that one style call.
        if (tab == TAB_SAVED_ITEMS) {
            panelStyle.i1(1);
        } else if (tab == TAB_NEW_ITEM) {
            panelStyle.k1(1);
        }
        panelStyle.C0(ColorPalette.colorSteelBlue);
        panelStyle.Q0(ColorPalette.colorTeal);
        panelStyle.I0(30);
        return panel;
    }

    /**
     * Opens the lot editor for the current row, passing a fresh PrescriptionMaterialPanel built
     * from the row view, plus the unit and material code. When the editor returns with a status
     * other than -1, its lot, producer, validity and quantity go through selectMaterial into the
     * form. loadMaterialRecord also calls this on a cache miss once construction is over.
     */
    private void editProducer() {
        final ui.Screen screen = ui.Application.f0().Q();

        api.Record row = app.model.ComponentFactory.toRecord(this.formData.getRowView());
        PrescriptionMaterialPanel form = new PrescriptionMaterialPanel(session, database,
                row, this, false, lossMode, false);

        final LotEntryForm editProducerScreen = new LotEntryForm(this.session,
                this.database,
                "Editar Fabricante",
                form,
                getMu(),
                getScMaterial());

        editProducerScreen.kb(new ui.Action("Voltar") {
            @Override
            public void g(events.ActionEvent event) {
                if (editProducerScreen.getStatus() != -1) {
                    selectMaterial(
                            editProducerScreen.getProducerId(),
                            editProducerScreen.getProducerName(),
                            editProducerScreen.getValidityMillis(),
                            editProducerScreen.getQuantity());
                }
                screen.Kb();
            }
        });

        editProducerScreen.Ib();
    }

    /**
     * Rebuilds a 17-digit EAN-13/5 code with a recomputed EAN-13 check digit.
     *
     * @param str 17-digit code; its 13th digit is replaced by the computed check digit
     * @return the rebuilt code, or "000000000000000000" if the input is not a valid 17-digit code
     */
    public static String computeEan13(String str) {
        // The input must be 17 characters, and its first 13 and last 5 must parse as numbers;
        // otherwise the method returns 18 zeros. On success all 17 input digits are kept, and the
        // check digit of the first 12 is inserted after the twelfth. "12345678901299999" becomes
        // "123456789012899999".
        String ini, med, last;
        String invalid = "000000000000000000";
        try {
            if (str.length() != 17) {
                throw new Exception("Acme EAN13/5 must be 17 digits");
            }
            ini = str.substring(0, 13);
            Long.parseLong(ini);
            last = str.substring(str.length() - 5);
            Long.parseLong(last);
        } catch (Exception e) {
            return invalid;
        }

        ini = str.substring(0, 12);
        med = str.substring(str.length() - 5);

        last = computeEan13CheckDigit(ini);

        return ini + last + med;
    }

    /**
     * Computes the EAN-13 check digit of a 12-digit code: digits at odd (0-based) positions
     * weigh 3, the others 1, and the digit completes the sum to a multiple of 10.
     */
    public static String computeEan13CheckDigit(String code12) {
        // Any length other than 12 returns "". Digits at even 0-based positions weigh 1 and those
        // at odd positions weigh 3. For "123456789012", 26 + 3×22 = 92, so the check digit is 8; a
        // sum ending in 0 gives 0.
        int len = code12.length();
        int check = 0, aux = 0;
        int digit;
        if (len != 12) return "";
        for (int i = 0; i < len; i++) {
            char c = code12.charAt(i);
            if ((i % 2) == 0)
                check += Character.digit(c, 10);
            else
                aux += Character.digit(c, 10);
        }
        check = check + (aux * 3);
        digit = check % 10;
        aux = digit != 0 ? (10 - digit) : digit;
        return new Integer(aux).toString();
    }

    /**
     * The value is unboxed, so a row without ADMISSIONTYPE throws; loadMaterialRecord catches the
     * exception.
     */
    private int getAdmissionType() {
        return (Integer) this.formData.getValue("ADMISSIONTYPE");
    }

    // Moves the calendar to the last day of its month and returns the requested field
    private int getMonthEndField(Calendar calendar, int field) {
        // The calendar is moved to the first day of the following month, rolling over the year
        // after December, and then back by 86400000 ms. The passed calendar is modified, and the
        // requested field is read from the result, which is the last day of the original month.
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DATE, 1);
        if (month == Calendar.DECEMBER) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
        } else {
            calendar.set(Calendar.MONTH, month + 1);
        }
        calendar.setTime(new Date(calendar.getTime().getTime() - 86400000));
        return calendar.get(field);
    }

    /**
     * Without a measured value, parseDoseSchedule lists every range in the schema, so the table
     * shows the whole dose scale.
     */
    private app.model.DialogFactory.EditDialog createDextroTable() {
        String schedule = parseDoseSchedule((String) formData.getValue("DEXTROSCHEMA"), null);
        app.model.DialogFactory.EditDialog table = fieldFactory.createTextArea("Tabela de Dextro", false);
        table.getEditor().l1().S0(ui.Font.B(64, 1, 8));
        table.setText(schedule);
        return table;
    }

    private Long getPrescSchedOwnerId() {
        return (Long) this.formData.getValue("IDPRESCHEDOWNERMAT");
    }

    private Long getPrescItemId() {
        return (Long) this.formData.getValue("IDPRESCRIPITEM");
    }

    private Long getPrescMatId() {
        return (Long) this.formData.getValue("IDPRESCRIPMAT");
    }

    private Long getPrescNurseId() {
        return (Long) this.formData.getValue("IDPRESCRIPNURSE");
    }

    private Long getPrescSchedId() {
        return (Long) this.formData.getValue("IDPRESCRIPSCHED");
    }

    private Long getPrescSchedExId() {
        return (Long) this.formData.getValue("IDPRESCSCHEDEX");
    }

    /**
     * Loads the cost centers ordered by NAME into a new map, replacing the one set in the
     * constructor. A failure shows an error and leaves the map empty, so the cost center list has
     * no options.
     */
    private void loadCostCenters() {
        this.costCenters = new LinkedHashMap<Long, String>();
        api.RecordSet result;
        try {
            result = database.queryRecords("MGLBCOSTCENTER", null, "", "NAME");
            if (result != null && result.records.size() > 0) {
                for (api.Record rec : result.records) {
                    Long idCostCenter = (Long) rec.getField("ID").getValue();
                    String costCenterName = rec.getField("NAME").getString();
                    this.costCenters.put(idCostCenter.longValue(), costCenterName);
                }
            }
        } catch (Exception e) {
            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK,
                    "Erro ao obter centros de custo: " + e.getMessage());
        }
    }

    /**
     * Turns scanned or typed text into a record with SCMATERIAL, IDMATERIAL and QUANTITY, plus
     * SEQUENCE, VALIDITYDATE and IDPATIENT for the ]d2 form. Text that no format accepts, or that
     * fails a check digit, gives null. The scanner is reset on every call, including the second
     * parse done by getQuantityFromBarcode.
     */
    private api.Record parseBarcode(String barcode) throws Exception {
        String code = barcode;
        IwMobileApp.getInstance().getActiveService().getScanner().reset();

        // Text containing "¨" or "[d2" is passed through util.StringUtils.a with "]d2" as the last
        // argument. Only text that starts with "]d2" after this step takes the first branch.
        if (barcode.indexOf("\u00a8") > -1) {
            code = util.StringUtils.a(barcode, "\u00a8", "\\]d2");
        } else if (barcode.indexOf("[d2") > -1) {
            code = util.StringUtils.a(barcode, "\\[d2", "\\]d2");
        }
        String gs1Prefix = "]d2";
        if (!code.startsWith("]d2")) {
            gs1Prefix = null;
        }

        // GS1 DataMatrix content, fields separated by "~"
        if (gs1Prefix != null && code.startsWith(gs1Prefix)) {
            // Fields here are separated by "~". Each field skips a two-character prefix, and the
            // 14-digit code ends at index 19. Example:
            // "]d2010000000091234510777~170000002105~30250" gives SCMATERIAL 12345 (the leading
            // 000000009 is dropped), IDMATERIAL 777, SEQUENCE 5 and QUANTITY 2.5. The expiry
            // starts with "0", so no validity is set.
            if (code.indexOf("<GS>") > -1) {
                code = util.StringUtils.a(code, "<GS>", "~");
            }
            String scMaterial = code.substring(code.indexOf("01") + 2, 19);
            String gtin = code.substring(code.indexOf("01") + 2, 19);
            if (scMaterial.startsWith("000000009")) {
                scMaterial = scMaterial.substring(9, scMaterial.length());
            }

            String material = code.substring(code.indexOf(gtin) + 14, code.length());
            String idMaterial = material.substring(2, material.indexOf("~"));
            String afterIdMaterial = material.substring(material.indexOf("~") + 1, material.length());
            String expiry = afterIdMaterial.substring(2, 8);
            String afterExpiry = afterIdMaterial.substring(afterIdMaterial.indexOf(expiry) + 6, afterIdMaterial.length());
            String sequence = afterExpiry.substring(2, afterExpiry.indexOf("~"));
            String afterSequence = afterExpiry.substring(afterExpiry.indexOf("~") + 1, afterExpiry.length());
            String quantityString = afterSequence.substring(2, afterSequence.length());
            String patientString;
            // An optional last field after another "~" holds the patient ID, read after a
            // three-character skip.
            if (quantityString.indexOf("~") > -1) {
                quantityString = afterSequence.substring(2, afterSequence.indexOf("~"));
                patientString = afterSequence.substring(afterSequence.indexOf("~") + 3, afterSequence.length());
            } else {
                patientString = null;
            }
            // The quantity is encoded in hundredths, so "250" becomes 2.5.
            String quantity = Double.toString(Double.parseDouble(quantityString) / 100.0);

            api.DataField idSCMatPrescr = new api.DataField("SCMATERIAL", "Long", Long.valueOf(Long.parseLong(scMaterial)));
            api.DataField idGTINms1Val = new api.DataField("IDMATERIAL", "Long", Long.valueOf(Long.parseLong(idMaterial)));
            api.DataField quantity1Val = new api.DataField("QUANTITY", "Double", Double.valueOf(Double.parseDouble(quantity)));
            api.DataField idSeqPrescrM = new api.DataField("SEQUENCE", "Integer", Integer.valueOf(Integer.parseInt(sequence)));
            api.DataField p1ValidVal = new api.DataField("IDPATIENT", "Long", null);

            if (patientString != null) {
                p1ValidVal = new api.DataField("IDPATIENT", "Long", Long.valueOf(Long.parseLong(patientString)));
            }

            api.DataField p2ValidVal = new api.DataField("VALIDITYDATE", "Date", null);

            // A YYYYMM expiry that does not start with "0" is turned into the last day of that
            // month. Year and month are set, and getMonthEndField supplies the day.
            if (!expiry.startsWith("0")) {
                Calendar nextCalendar = Calendar.getInstance();
                nextCalendar.set(Calendar.DATE, 1);
                nextCalendar.set(Calendar.YEAR, Integer.parseInt(expiry.substring(0, 4)));  // year
                nextCalendar.set(Calendar.MONTH, (Integer.parseInt(expiry.substring(4, expiry.length())) - 1));  // month
                nextCalendar.set(Calendar.DATE, getMonthEndField(nextCalendar, Calendar.DATE));  // day

                p2ValidVal = new api.DataField("VALIDITYDATE", "Date", nextCalendar);
            }

            api.Record persistable = new api.Record();
            persistable.add(idSCMatPrescr);
            persistable.add(idGTINms1Val);
            persistable.add(quantity1Val);
            persistable.add(p2ValidVal);
            persistable.add(idSeqPrescrM);
            persistable.add(p1ValidVal);
            return persistable;
        }

        // Plain numeric codes are read after removing spaces. The format is chosen by length and
        // by the first digit.
        String gtinCandidate = stripSpaces(code);

        // Exactly 17 digits are accepted without any check digit. Longer codes must match
        // computeEan13 applied to themselves without character 12, so an 18-digit code must carry
        // the correct check digit at index 12.
        if (gtinCandidate.length() >= 17) {
            String gtinCandidate2 = gtinCandidate.length() == 17 ? gtinCandidate :
                    computeEan13(gtinCandidate.substring(0, 12) + gtinCandidate.substring(13));
            if (!gtinCandidate2.equals(gtinCandidate)) {
                return null; // wrong check digit
            }

            // A leading 9 is read as 0 before fields are cut out. SCMATERIAL is the first six
            // digits.
            if (gtinCandidate.startsWith("9")) {
                gtinCandidate = "0" + gtinCandidate.substring(1);
            }

            api.DataField idSCMatPrescr = new api.DataField("SCMATERIAL", "Long",
                    Long.valueOf(Long.parseLong(gtinCandidate.substring(0, 6))));
            Long idMat;
            Double quant;
            // For 17 digits, "01234500001230010" gives SCMATERIAL 12345, IDMATERIAL 123 (chars
            // 6–12) and QUANTITY 10.0 (chars 13–16). For 18 digits, IDMATERIAL is chars 6–11 plus
            // char 13, and the quantity starts at char 14.
            if (gtinCandidate.length() == 17) {
                idMat = new Long(Long.parseLong(gtinCandidate.substring(6, 13)));
                quant = new Double(Double.parseDouble(gtinCandidate.substring(13)));
            } else {
                idMat = new Long(Long.parseLong(gtinCandidate.substring(6, 12) + gtinCandidate.substring(13, 14)));
                quant = new Double(Double.parseDouble(gtinCandidate.substring(14)));
            }
            api.DataField idGTINms1Val = new api.DataField("IDMATERIAL", "Long", idMat);
            api.DataField quantity1Val = new api.DataField("QUANTITY", "Double", quant);
            api.Record persistable = new api.Record();
            persistable.add(idSCMatPrescr);
            persistable.add(idGTINms1Val);
            persistable.add(quantity1Val);
            return persistable;
        }

        // A 13-digit code starting with 8 must carry the right check digit. IDMATERIAL is chars
        // 1–7 and the quantity is chars 8–11. SCMATERIAL is null, so lookupBarcode skips its first
        // material comparison.
        if (gtinCandidate.length() == 13 && gtinCandidate.startsWith("8")) {
            String checkDigit = computeEan13CheckDigit(gtinCandidate.substring(0, 12));
            if (!gtinCandidate.substring(12).equals(checkDigit)) {
                return null; // wrong check digit
            }
            Long idMat = new Long(Long.parseLong(gtinCandidate.substring(1, 8)));
            Double quant = new Double(Double.parseDouble(gtinCandidate.substring(8, 12)));
            api.DataField idSCMatPrescr = new api.DataField("SCMATERIAL", "Long", null);
            api.DataField idGTINms1Val = new api.DataField("IDMATERIAL", "Long", idMat);
            api.DataField quantity1Val = new api.DataField("QUANTITY", "Double", quant);
            api.Record persistable = new api.Record();
            persistable.add(idSCMatPrescr);
            persistable.add(idGTINms1Val);
            persistable.add(quantity1Val);
            return persistable;
        }

        // The 12-digit form starting with 8 has no check digit. "800012340005" gives IDMATERIAL
        // 1234 and QUANTITY 5.0.
        if (gtinCandidate.length() == 12 && gtinCandidate.startsWith("8")) {
            Long idMat = new Long(Long.parseLong(gtinCandidate.substring(1, 8)));
            Double quant = new Double(Double.parseDouble(gtinCandidate.substring(8)));
            api.DataField idSCMatPrescr = new api.DataField("SCMATERIAL", "Long", null);
            api.DataField idGTINms1Val = new api.DataField("IDMATERIAL", "Long", idMat);
            api.DataField quantity1Val = new api.DataField("QUANTITY", "Double", quant);
            api.Record persistable = new api.Record();
            persistable.add(idSCMatPrescr);
            persistable.add(idGTINms1Val);
            persistable.add(quantity1Val);
            return persistable;
        }
        return null;
    }

    private String labelWithUnit(String labelText) {
        String mu = (String) formData.getValue("MU");
        return labelText + (mu == null ? "" : "(" + mu + ")");
    }

    /**
     * With a measurement present, the text reads "Última Medição (provider): value em date-time",
     * using the integer value and the formatted EventDate of the first record.
     */
    private String getLastMeasurementText() {
        if ((this.lastMeasurement == null) || (database.isEmpty(this.lastMeasurement))) {
            return (database.isEmpty(this.lastMeasurement)) ?
                    database.describeRecord(this.lastMeasurement)
                    : "Última Medição: Não localizada";
        }
        return "Última Medição (" + this.providerName + "): " +
                getLastMeasurementValue() + " em " +
                getLastMeasurementDate();
    }

    /**
     * EventDate is epoch milliseconds from the first record. A null value gives an empty string
     * instead of a date.
     */
    private String getLastMeasurementDate() {
        String date = "";
        if ((this.lastMeasurement != null) && (this.lastMeasurement.records.get(0).getField("EventDate").getValue() != null)) {
            Long longValue = (Long) this.lastMeasurement.records.get(0).getField("EventDate").getValue();
            java.util.Date dt = new java.util.Date(longValue.longValue());
            date = IwMobileApp.getInstance().formatDateTime(dt);
        }
        return date;
    }

    /**
     * VarValue is truncated to an integer, so 142.7 becomes "142". That string is the measured
     * value matched against the dose ranges.
     */
    private String getLastMeasurementValue() {
        if (database.isEmpty(this.lastMeasurement))
            return "";
        String value = "";
        if ((this.lastMeasurement != null) && (this.lastMeasurement.records.get(0).getField("VarValue").getValue() != null)) {
            Double doubleValue = (Double) this.lastMeasurement.records.get(
                    0).getField("VarValue").getValue();
            Integer intValue = new Integer(doubleValue.intValue());
            value = intValue.toString();
        }
        return value;
    }

    private Integer getMaterialPolicy() {
        return (Integer) this.formData.getValue("MATERIALPOLICY");
    }

    private Integer getMedicamentType() {
        return (Integer) this.formData.getValue("MEDICAMENTTYPE");
    }

    /**
     * Prescribed quantity. saveRecord unboxes it to compare with the total, and lookups prefill
     * the quantity field only when it is set.
     */
    private Double getQuantity() {
        return (Double) this.formData.getValue("QUANTITY");
    }

    /**
     * The dose for the last measured value, or a "no recent valid value" notice when the schema
     * yields nothing, including when the value is outside every range.
     */
    private String getDextroText() {
        String schema = (String) this.formData.getValue("DEXTROSCHEMA");
        String value = parseDoseSchedule(schema, getLastMeasurementValue());
        String text = "";
        if ((value != null) && (value.length() != 0)) {
            text = value;
        } else {
            if (getMu() != null) {
                getMu();
            }

            text = "Administrar: Sem valor recente válido obtido";
        }
        return text;
    }

    /**
     * The QUANTITY parsed from the code, or 1.0 when parseBarcode rejects the text.
     */
    private Double getQuantityFromBarcode(String barcode) throws Exception {
        api.Record persistable = parseBarcode(barcode);

        Double quantity;
        if (persistable != null) {
            quantity = (Double) persistable.getField("QUANTITY").getValue();
        } else {
            quantity = new Double(1d);
        }
        return quantity;
    }

    private String getMu() {
        return (String) formData.getValue("MU");
    }

    /**
     * The search filter is "IDMATERIAL = 777", with " AND SCMATERIAL = 12345" added when the form
     * has a material code, and results are ordered by IDMATERIAL.
     */
    private api.RecordSet findCachedMaterial(long idGTIN) {
        String search;
        search = "IDMATERIAL = " + idGTIN;
        if ((getScMaterial() != null)) {
            search = search + " AND SCMATERIAL = " + getScMaterial();
        }
        return database.queryRecords("MCAPPRESCRIPMATMED",
                null,
                search,
                "IDMATERIAL");
    }

    /**
     * Single quotes are doubled before the lot is placed inside the SQL literal, so "L'9" becomes
     * 'L''9'. LIKE with COLLATE NOCASE matches without regard to case, and "%" or "_" in the text
     * act as wildcards. A null lot becomes the text null.
     */
    private api.RecordSet findCachedByProducer(String producerId) {
        String search;
        String safeProducerId = producerId == null ? null : producerId.replace("'", "''");
        search = "PRODUCERID LIKE '" + safeProducerId + "'" + " COLLATE NOCASE AND SCMATERIAL = " + getScMaterial().longValue();
        return database.queryRecords("MCAPPRESCRIPMATMED",
                null,
                search,
                "IDMATERIAL");
    }

    /**
     * Same quoting and matching as findCachedByProducer, applied to both the lot and the producer
     * name, and limited to this material.
     */
    private api.RecordSet findCachedByProducerAndName(String producerId, String producerName) {
        String search;
        String safeProducerId = producerId == null ? null : producerId.replace("'", "''");
        String safeProducerName = producerName == null ? null : producerName.replace("'", "''");
        search = "PRODUCERID LIKE '" + safeProducerId + "'" + " COLLATE NOCASE AND PRODUCERNAME LIKE '" + safeProducerName + "'"
                + " COLLATE NOCASE AND SCMATERIAL = " + getScMaterial().longValue();
        return database.queryRecords("MCAPPRESCRIPMATMED",
                null,
                search,
                "IDMATERIAL");
    }

    /**
     * Selects every column of the cached lots for this material, and for this admission when the
     * form has one, ordered by material name, quantity and producer name.
     */
    private api.RecordSet loadCachedMaterials() throws Exception {
        String search =
                "SCMATERIAL = " + ((Long) formData.getValue("SCMATERIAL")).longValue();

        if (formData.getValue("IDADMISSION") != null) {
            search = search +
                    " AND A.IDADMISSION = " + ((Long) formData.getValue("IDADMISSION")).longValue();
        }
        api.RecordSet mats =
                database.queryRecords(
                        "MCAPPRESCRIPMATMED A",
                        "A.*",
                        search,
                        "A.MATERIALNAME, A.QUANTITY, A.PRODUCERNAME");
        return mats;
    }

    /**
     * The material supplier is preferred, then the medication supplier. loadMaterialRecord treats
     * null and 0 the same way.
     */
    public Integer getSupplierId() {
        if (this.formData.getValue("SUPPLIERMAT") != null) {
            return (Integer) this.formData.getValue("SUPPLIERMAT");
        } else if (this.formData.getValue("SUPPLIERMED") != null) {
            return (Integer) this.formData.getValue("SUPPLIERMED");
        }
        return null;
    }

    /**
     * 1 after a completed save, -1 otherwise, so the caller can tell whether anything was
     * recorded.
     */
    public int getSaveStatus() {
        return saveStatus;
    }

}
