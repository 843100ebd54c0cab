/*
 * Records which lots of a prescribed material or drug were applied for one prescription schedule,
 * reading every prescription value from context. A lot reaches the form in one of three ways: a
 * scanned or typed code (processBarcode), a list of cached stock (searchMaterial), or the producer
 * editor (editProducer). Each lot is checked against the prescribed material and stored as
 * pendingItem. addToList validates the form, copies pendingItem into cachedItems and the visible
 * list, then clears the form. save totals those items, enforces the prescribed quantity, writes
 * the execution and schedule rows, raises a checked counter and copies each item into the cache
 * table.
 */
package app.prescription;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.TextCallback;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogFactory.ToggleDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import layouts.LayoutManager;
import toast.Toast;
import styles.RoundRectBorder;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import widgets.SpanLabel;
import ui.Button;
import ui.Button2;
import ui.Tabs;
import ui.Application;
import ui.IconFactory;
import ui.Panel;
import ui.Icon;
import ui.Dialogs;
import ui.Screen;
import ui.Stroke;
import ui.Font;
import ui.Action;
import ui.Component;
import util.StringUtils;
import ui.Button;

/**
 * Tab index 0 holds the items to save and index 1 the entry form. The two header buttons only call
 * tabs.setSelectedIndex. onTabChanged, registered as the tabs' selection listener, restyles them
 * and changes identificationLabel. Prescription values are read from context by column name
 * through the small getters near the end.
 */
public class MedicationEntryScreen extends StatusPanel {

    // main container and top-level layout panels
    private Panel mainPanel;
    /**
     * Root of the entry form tab. clearForm acts only when handed this exact panel, so passing
     * formPanel is how callers ask for the form fields and pendingItem to be reset.
     */
    private Panel formPanel;
    /**
     * Each header panel's first child is the tab Button2. updateTabButton and the header button
     * listener cast getComponentAt(0) to Button2, so that child must stay first.
     */
    private Panel saveItemsPanel;
    private Panel newItemPanel;
    private Panel centerPanel;
    private Panel topPanel;

    // title label above the tabs, updated when the tab changes
    Button2 identificationLabel;

    // action buttons
    private Button saveButton;
    private Button cancelListButton;
    private Button addToListButton;
    private Button cancelFormButton;

    // search and scan buttons
    private Button readBarcodeButton;
    private Button searchLotButton;
    private Button searchMaterialButton;
    private Button editProducerButton;

    // form input fields
    private InputDialog barcodeField;
    /**
     * Holds the lot text IDMATERIAL|PRODUCERNAME|PRODUCERID written by the lookups, or "*" for
     * material policy 1. It is also the search key findByProducer uses when fillFormFromRecord
     * gets no records.
     */
    private InputDialog lotField;
    private InputDialog expiryField;
    private InputDialog labelQuantityField;
    /**
     * Quantity to register. addToList and the Add button parse it with Double.parseDouble, and
     * save later sums these parsed values across items.
     */
    private InputDialog appliedQuantityField;
    /**
     * Keys are cost center IDs taken from costCenters. The combo is placed in the form only for
     * loss records, and addToList requires a selection there when supplier responsibility is 0.
     */
    private ListDialog costCenterCombo;
    private ToggleDialog useBarcodeCheckbox;

    // dynamic lists/panels
    private Panel emptyListPanel;
    private Panel itemsListPanel;
    /**
     * Key is "<size+1>|<list line>" and the value is a clone of pendingItem made by addToList.
     * save rebuilds the joined lines from the keys and sums the values' realized quantities.
     * saveItemsToCache writes one row per value. resetItems replaces the map rather than clearing
     * it.
     */
    private HashMap<String, CacheItem> cachedItems;
    /**
     * Maps the clone shown in a list row to that row panel. Only addItemToList writes it.
     */
    private HashMap<CacheItem, Panel> itemPanels;
    private Tabs tabs;
    public final int selectedIndex = -1;
    // result of this screen: 1 after saving, -1 otherwise
    private int savedState = -1;
    // widget builder/factory for consistent field creation
    private DialogFactory fieldFactory = new DialogFactory();
    /**
     * Filled by loadCostCenters in the query's NAME order, which the LinkedHashMap keeps for the
     * combo.
     */
    LinkedHashMap<Long, String> costCenters;
    // indicates this entry is a loss record
    private boolean lossRecord = false;
    /**
     * True until loadInitialState finishes. While it is true, a lot search with no rows in
     * fillFormFromRecord returns quietly instead of opening editProducer.
     */
    private boolean initializing = true;
    /**
     * Lot chosen by the last successful lookup. addToList requires it, unless the supplier is
     * responsible, in which case it builds one itself. clearForm sets it back to null.
     */
    private CacheItem pendingItem = null;
    /**
     * Set by processBarcode and fillFormFromRecord. save writes this single screen-level value,
     * not a per-item one.
     */
    private boolean nonCompliance = false;
    // current logged-in professional
    api.Session2 professional;

    /**
     * Supplies every query, insert and update used here, plus the sync state and the barcode, QR
     * and lower-quantity flags.
     */
    private final Callback dataAccess;
    /**
     * Source of all prescribed values read by column name. save also writes the new IDPRESCSCHEDEX
     * back into it.
     */
    private final PrescriptionMaterialPanel context;

    /**
     * Constructor.
     *
     * @param professional current logged-in professional
     * @param dataAccess data proxy for prescriptions
     * @param title screen title
     * @param context prescription material data
     * @param lossRecord true when entering losses
     */
    public MedicationEntryScreen(api.Session2 professional, Callback dataAccess, String title, PrescriptionMaterialPanel context, boolean lossRecord) {
        super();

        this.setLayout(new BorderLayout(1));

        this.setTitle(title);

        this.professional = professional;
        this.dataAccess = dataAccess;
        this.lossRecord = lossRecord;
        this.context = context;

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        this.setScrollableY(false);

        // initComponents must run first. buildLayout places topPanel and builds both tabs from the
        // buttons and fields it creates, and loadInitialState needs those fields and the tabs.
        initComponents();
        buildLayout();
        loadInitialState();

    }

    /**
     * createMainDialog builds both tab bodies from widgets made in initComponents. The result sits
     * in a BorderLayout center panel, with the header stacked above it.
     */
    private void buildLayout() {
        tabs = createMainDialog();
        centerPanel = new Panel(new BorderLayout());
        centerPanel.addAt("Center", tabs);
        setLayout(new BorderLayout());
        // header bar 
        place("North", topPanel);
        // center content 
        place("Center", centerPanel);
    }

    /**
     * Resets all dynamic list data.
     */
    private void resetItems() {
        // Starts a fresh item store. The maps are replaced, not cleared, so anything still holding
        // the old maps keeps their entries. createItemsTab calls this, and it is what first
        // creates cachedItems and itemPanels, which addToList and save need to be non-null.
        itemsListPanel.removeAll();
        itemsListPanel.add(ComponentFactory.createLabel(true, "", Colors.gray));
        itemsListPanel.repaint();
        cachedItems = new HashMap<String, CacheItem>();
        itemPanels = new HashMap<CacheItem, Panel>();
        getContentPane().repaint();
        getContentPane().relayout();
    }

    /**
     * Only indices 0 and 1 are styled, and any other index leaves the buttons and title alone. The
     * old button is dimmed before the new one is highlighted, so if both indices are equal the
     * highlight wins.
     */
    private void onTabChanged(Tabs source, int oldIndex, int newIndex) {
        if (oldIndex == 0) {
            updateTabButton(0, false);
        } else if (oldIndex == 1) {
            updateTabButton(1, false);
        }
        if (newIndex == 0) {
            updateTabButton(0, true);
            identificationLabel.setText("Lista de itens para salvar");
        } else if (newIndex == 1) {
            updateTabButton(1, true);
            identificationLabel.setText("Novo item");
        }
        // Both tab icons are removed on every change, including the one createMainDialog sets for
        // tab 0.
        source.setTabIcon(oldIndex, null);
        source.setTabIcon(newIndex, null);
        identificationLabel.repaint();
    }

    /**
     * Runs last in the constructor. Any exception, such as a null unboxed from context, is shown
     * as an error dialog and skips the rest, including resetting initializing. Later empty lot
     * searches therefore keep returning quietly.
     */
    private void loadInitialState() {
        try {

            // Material policy 1 pre-fills the lot with "*" and searches for it at once, with
            // attribute checking. Because initializing is still true, an empty result does not
            // open the producer editor.
            if (getMaterialPolicy() == 1) {
                lotField.setText("*");
                fillFormFromRecord(null, true);
            }

            // With a supplier responsibility above zero, the applied quantity starts as the full
            // prescribed quantity. getQuantity must then be non-null, or toString throws into the
            // catch.
            if ((getSupplierResponsibility() != null) && (getSupplierResponsibility() > 0)) {
                appliedQuantityField.setText(getQuantity().toString());
            }

            // open the new item tab
            tabs.setSelectedIndex(1);

            // Set only after the initial search, so from here on a lot search with no rows opens
            // editProducer.
            initializing = false;

        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Creates every widget before buildLayout places them. loadCostCenters runs first because the
     * cost center combo is built from the map it fills.
     */
    private void initComponents() {

        loadCostCenters();
        cancelFormButton = createCancelButton();
        addToListButton = createAddButton();
        saveButton = createSaveButton();
        cancelListButton = createCancelListButton();
        readBarcodeButton = createBarcodeButton();
        searchLotButton = createReadLotButton();
        searchMaterialButton = createSearchButton();
        editProducerButton = createEditProducerButton();

        // input fields
        barcodeField = fieldFactory.createInputDialogWithOptions("Código de Barras", true, false);
        lotField = fieldFactory.createInputDialogWithOptions("Lote Fabricante", true, false);
        expiryField = fieldFactory.createInputDialogWithOptions("Data de Validade", false, false);
        // appendUnit adds the prescribed unit in parentheses, so with MU "ml" the label reads
        // "Qtde. Etiq (ml)".
        labelQuantityField = fieldFactory.createInputDialogWithOptions(appendUnit("Qtde. Etiq "), false, false);
        appliedQuantityField = fieldFactory.createInputDialogWithOptions(appendUnit("Qtde. a Apontar "), true, true);

        // check if barcode mode is enabled
        String barcodeEnabled = dataAccess.getQrCodeMode();
        // getQrCodeMode must return non-null. The QR toggle starts on only for the exact text "1".
        boolean barCodeMode = barcodeEnabled.equals("1");
        useBarcodeCheckbox = fieldFactory.createToggleDialog("Modo QRCode", true, barCodeMode);
        costCenterCombo = fieldFactory.createListDialogWithFlags("Centro de Custo", costCenters, true, false);

        // top panel
        // identification bar
        Panel identificationBar = new Panel(new BorderLayout());

        Style identificationStyle = identificationBar.getAllStyles();
        identificationStyle.setMarginUnit((byte) 2);
        identificationStyle.setMargin(0, 0, 0, 0);
        identificationStyle.setBgColor(ColorPalette.colorSteelBlue);
        identificationStyle.setFgColor(ColorPalette.colorTeal);
        identificationStyle.setBgTransparency(90);

        Border borderSpacing = Border.line(1, Colors.lightGray);
        Border zeroSpacing = Border.empty();
        identificationStyle.setBorder(Border.compound(borderSpacing, borderSpacing, zeroSpacing, zeroSpacing));

        // identification header label
        identificationLabel = createSectionLabel("Identificação");

        // assemble header panel
        identificationBar.place("North", buildHeader());
        identificationBar.place("Center", identificationLabel);

        // tab buttons bar (one row, three columns)
        Panel saveAddBar = new Panel(new GridLayout(1, 3));

        Style saveAddStyle = saveAddBar.getAllStyles();
        saveAddStyle.setMarginUnit((byte) 2);
        saveAddStyle.setMargin(1, 1, 0, 0);

        // buttons
        saveItemsPanel = createItemButtonPanel(0);
        // The index picks each button's icon and text. Index 0 is the item list button and index 1
        // the new-item button, matching the tab indices.
        newItemPanel = createItemButtonPanel(1);

        saveAddBar.addComponent(saveItemsPanel);
        saveAddBar.addComponent(newItemPanel);

        // top bar: header and tab buttons stacked
        topPanel = new Panel(BoxLayout.verticalFill());
        topPanel.add(identificationBar);
        topPanel.add(saveAddBar);
    }

    /**
     * Processes the barcode value read from the input field.
     */
    private void processBarcode() {
        try {
            // The screen flag is cleared first, so after a scan save reports no non-compliance
            // unless a later lookup sets it. The item built below passes null as its own flag.
            nonCompliance = false;
            // parseBarcode returns null for an unrecognized code. The short numeric formats leave
            // SCMATERIAL null, so only IDMATERIAL is required at this point.
            Record first = parseBarcode(barcodeField.getText());

            if ((first == null) || (first.getField("IDMATERIAL").getValue() == null)) {
                Dialogs.showMessage("Erro", "Código de barras não reconhecido", "OK", null);
                return;
            }

            // Finds the cached stock row by IDMATERIAL, narrowed by the prescribed SCMATERIAL when
            // there is one. Only the first row returned is used from here on.
            RecordSet matching = findByMaterial((Long) first.getField("IDMATERIAL").getValue());

            if ((matching == null) || (matching.rows.size() == 0)) {
                Dialogs.showMessage("Erro", "Código de barras não encontrado em cache.", "OK", null);
                return;
            }

            // confirm that barcode material is the same as selected in the prescription entity
            if (first.getField("SCMATERIAL").getValue() != null) {
                // When the code itself carries a material, it must equal the prescribed
                // SCMATERIAL. Codes starting with 8 give null here and skip this test.
                if (getScMaterial().longValue() != ((Long) first.getField("SCMATERIAL").getValue()).longValue()) {
                    Dialogs.showMessage("Erro", "Material do código de barras lido não corresponde ao material do item selecionado.", "OK", null);
                    return;
                }
            }

            // The cached row must also belong to the prescribed material. Its SCMATERIAL is cast
            // and unboxed, so a null there throws and the catch shows the message.
            if (getScMaterial().longValue() != ((Long) matching.rows.get(0).getField("SCMATERIAL").getValue()).longValue()) {
                Dialogs.showMessage("Erro", "Material do código de barras lido não corresponde ao material do item selecionado.", "OK", null);
                return;
            }

            // confirm that the manufacturer attributes match the prescribed item
            if (!matchesAttributes(matching.rows.get(0))) {
                Dialogs.showMessage("Erro", "Atributos do código lido não correspondem aos atributos do medicamento indicado.", "OK", null);
                return;
            }

            Record product = matching.rows.get(0);
            String producerId;

            if (product.getField("PRODUCERID").getValue() == null) {
                producerId = "";
            } else {
                producerId = product.getField("PRODUCERID").getString();
            }

            // building manufacturer string, in such a way that manufacturer ID is added to manufacturer only if there is one
            String manufacturer;
            // Builds IDMATERIAL|PRODUCERNAME|PRODUCERID. With IDMATERIAL 42, name ABC and producer
            // id L7 the lot reads 42|ABC|L7. Without a name it is 42||L7, and without an id it is
            // 42|ABC.
            if (product.getField("PRODUCERNAME").getValue() == null) {
                manufacturer = "|" + producerId;
            } else {
                manufacturer = product.getField("PRODUCERNAME").getString();

                if (producerId.length() > 0) {
                    manufacturer = manufacturer + "|" + producerId;
                }
            }

            if (product.getField("IDMATERIAL").getValue() != null) {
                manufacturer = ((Long) product.getField("IDMATERIAL").getValue()).toString() + "|" + manufacturer;
            }

            // The label quantity is parsed again from the same code text. parseQuantity falls back
            // to 1.0 for a code parseBarcode does not recognize.
            Double quantity = parseQuantity(barcodeField.getText());
            DataField validity = product.getField("VALIDITYDATE");

            String expiry;
            // An absent or null VALIDITYDATE leaves the expiry blank. Otherwise the millisecond
            // value is formatted with the app's formatDate.
            if (validity == null || product.getField("VALIDITYDATE").getValue() == null) {
                expiry = "";
            } else {
                IwMobileApp app = IwMobileApp.getInstance();
                Long validityDate = (Long) product.getField("VALIDITYDATE").getValue();
                long validityTime = validityDate;
                expiry = app.formatDate(new Date(validityTime));
            }

            // fill form fields from the record
            lotField.setText(manufacturer);
            expiryField.setText(expiry);
            labelQuantityField.setText(quantity.toString());

            // Realized quantity is the label quantity times MUFACTOR, or times 1.0 when MUFACTOR
            // is null, so a label of 2 with MUFACTOR 10 gives 20. It is written back into the
            // label field. It becomes the applied quantity only if it does not exceed the
            // prescription; with 15 prescribed, the applied field is left blank for the user.
            double realized;
            if (labelQuantityField != null && labelQuantityField.getText().length() > 0 && getQuantity() != null) {
                double labelQuantity = Double.parseDouble(labelQuantityField.getText());
                double prescribed = getQuantity();
                realized = labelQuantity * (product.getField("MUFACTOR").getValue() != null
                        ? ((Double) product.getField("MUFACTOR").getValue()).doubleValue() : 1.0);
                labelQuantityField.setText(Double.toString(realized));
                if (realized <= prescribed) {
                    appliedQuantityField.setText(Double.toString(realized));
                } else {
                    appliedQuantityField.setText("");
                }
            } else {
                appliedQuantityField.setText("");
                realized = 0.0;
            }

            // The pending item keeps the stock PRODUCERID in its producer slot. producerId,
            // producerIdLoss, the cost center and nonCompliance stay null; addToList later fills
            // producerId or producerIdLoss with the list line and the cost center from the combo.
            CacheItem item = new CacheItem((Long) product.getField("SCMATERIAL").getValue(),
                    (Long) product.getField("IDMATERIAL").getValue(), null,
                    (Long) product.getField("VALIDITYDATE").getValue(), new Double(realized), new Double(realized),
                    (Double) product.getField("MUFACTOR").getValue(),
                    (Integer) product.getField("MATERIALPOLICY").getValue(), null,
                    product.getField("MATERIALNAME").getString(), product.getField("PRODUCERID").getString(),
                    product.getField("PRODUCERNAME").getString(), null, null, product.getField("LABEL").getString(),
                    product.getField("MU").getString(), null, product.getField("COMENTARIO").getString());

            // pendingItem is replaced only after every check has passed, so a rejected scan keeps
            // the previously found lot.
            pendingItem = item;
            // Repaints of the four filled fields are handed to callSerially, and the content pane
            // is also relaid out right away.
            Application.getInstance().callSerially(new Runnable() {
                @Override
                public void run() {
                    lotField.repaint();
                    expiryField.repaint();
                    labelQuantityField.repaint();
                    appliedQuantityField.repaint();
                    getContentPane().relayout();
                }
            });
            getContentPane().relayout();

        } catch (Exception e) {
            Dialogs.showMessage("Erro", e.getMessage(), "OK", null);
        }
    }

    /**
     * Fills the form from a lot record; without records the lot is searched by the lot field text.
     */
    private void fillFormFromRecord(RecordSet records, boolean checkAttributes) {
        // records comes prebuilt from fillFromProducer. When it is null or empty, the lot field
        // text is searched instead.
        RecordSet found = records;
        try {
            // getAdmissionType unboxes ADMISSIONTYPE, so a null there lands in the catch. A
            // supplier value of 0 counts the same as having no supplier.
            int admissionType = getAdmissionType();
            boolean noSupplier = getSupplier() == null || getSupplier().intValue() == 0;
            nonCompliance = false;

            // The record's NONCOMPLIANCE flag is honoured only without a supplier or for admission
            // types 0 and 4; otherwise nonCompliance stays false. The flag is unboxed, so it must
            // be non-null. fillFromProducer always sets it to 0 or 1.
            if (records != null && records.rows.size() != 0) {
                if (noSupplier || admissionType == 0 || admissionType == 4) {
                    nonCompliance = ((Integer) records.rows.get(0).getField("NONCOMPLIANCE").getValue()).intValue() == 1;
                }
            } else {
                // findByProducer matches PRODUCERID against the whole lot field text,
                // case-insensitively, within the prescribed material.
                found = findByProducer(lotField.getText());
            }

            // Needs a first row whose SCMATERIAL equals the prescribed one. A record
            // fillFromProducer builds for an unknown lot has SCMATERIAL null, so it is never
            // counted as the same material.
            boolean sameMaterial = found != null && found.rows.size() > 0
                    && found.rows.get(0).getField("SCMATERIAL").getValue() != null
                    && getScMaterial().longValue() == ((Long) found.rows.get(0).getField("SCMATERIAL").getValue()).longValue();

            // When nothing is found, the producer editor opens so the lot can be entered by hand,
            // except during initialization. The method stops in both cases.
            if (found == null || found.rows.size() == 0 || !sameMaterial || nonCompliance) {
                if (found == null || found.rows.size() == 0) {
                    if (!initializing) {
                        editProducer();
                    }
                    return;
                }
                // With a supplier and an admission type other than 0 or 4, the right-hand side is
                // false, so nonCompliance ends up false and the lot is taken without asking.
                // Otherwise the user must confirm using a lot not found in the cache, and Cancel
                // leaves the form as it was.
                if (!noSupplier && admissionType != 0 && admissionType != 4) {
                    nonCompliance = noSupplier || admissionType == 0 || admissionType == 4;
                } else if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
                        "Atenção! Este lote não foi localizado em cache. Deseja continuar ?")) {
                    return;
                }
            }

            // Attribute matching is skipped for non-compliant lots and when checkAttributes is
            // false, which is what fillFromProducer passes.
            if (!nonCompliance && checkAttributes && !matchesAttributes(found.rows.get(0))) {
                MessageBox.showWithTitle(MessageType.ERROR, DialogOptions.OK, "Erro",
                        "Atributos do código lido não correspondem aos atributos do medicamento indicado.", "OK", null);
                return;
            }

            Record product = found.rows.get(0);

            String producerId;
            if (product.getField("PRODUCERID").getValue() != null) {
                producerId = product.getField("PRODUCERID").getString();
            } else {
                producerId = "";
            }

            String manufacturer;
            if (product.getField("PRODUCERNAME").getValue() != null) {
                manufacturer = product.getField("PRODUCERNAME").getString();
                if (producerId.length() > 0) {
                    manufacturer = manufacturer + "|" + producerId;
                }
            } else {
                manufacturer = "|" + producerId;
            }

            // Same lot format as processBarcode, but without IDMATERIAL the prefix is " |". For
            // example, lot L7 from maker ABC with no material id reads " |ABC|L7".
            String lot = product.getField("IDMATERIAL").getValue() != null
                    ? ((Long) product.getField("IDMATERIAL").getValue()).toString() + "|" + manufacturer
                    : " |" + manufacturer;

            Double labelQuantity;
            // A stored LABEL overwrites the code field and is parsed for its quantity.
            // parseQuantity returns 1.0 when the label is not a recognized code.
            if (product.getField("LABEL").getValue() != null) {
                barcodeField.setText(product.getField("LABEL").getString());
                labelQuantity = parseQuantity(barcodeField.getText());
            } else {
                labelQuantity = null;
            }

            String expiry;
            if (product.getField("VALIDITYDATE") == null || product.getField("VALIDITYDATE").getValue() == null) {
                expiry = "";
            } else {
                IwMobileApp app = IwMobileApp.getInstance();
                Long validityDate = (Long) product.getField("VALIDITYDATE").getValue();
                long validityTime = validityDate;
                expiry = app.formatDate(new Date(validityTime));
            }

            lotField.setText(lot);
            expiryField.setText(expiry);
            if (labelQuantity != null) {
                labelQuantityField.setText(labelQuantity.toString());
            } else {
                labelQuantityField.setText("");
            }

            // Same realized-quantity rule as processBarcode, except that an excess is capped at
            // the prescription. Label 2 times MUFACTOR 10 gives 20, and against 15 prescribed the
            // applied field gets 15.
            double realized;
            if (labelQuantityField != null && labelQuantityField.getText().length() > 0 && getQuantity() != null) {
                double labelValue = Double.parseDouble(labelQuantityField.getText());
                double prescribed = getQuantity();
                realized = labelValue * (product.getField("MUFACTOR").getValue() != null
                        ? ((Double) product.getField("MUFACTOR").getValue()).doubleValue() : 1.0);
                labelQuantityField.setText(Double.toString(realized));
                if (realized <= prescribed) {
                    appliedQuantityField.setText(Double.toString(realized));
                } else {
                    appliedQuantityField.setText(Double.toString(prescribed));
                }
            } else {
                // Without a label quantity, or without a prescribed quantity, the applied field
                // takes REALQUANTITY, which fillFromProducer sets from the chosen or typed
                // quantity. The item's realized and label quantities then stay 0.0 until addToList
                // sets the realized one.
                if (product.getField("REALQUANTITY") != null && product.getField("REALQUANTITY").getValue() != null) {
                    appliedQuantityField.setText(product.getField("REALQUANTITY").getString());
                } else {
                    appliedQuantityField.setText("");
                }
                realized = 0.0;
            }

            Double labelTotal = realized;
            Double realizedTotal = realized;
            // Unlike processBarcode, this item records the non-compliance decision as 1 or 0.
            Integer nonComplianceFlag = nonCompliance ? 1 : 0;
            CacheItem item = new CacheItem((Long) product.getField("SCMATERIAL").getValue(),
                    (Long) product.getField("IDMATERIAL").getValue(), null,
                    (Long) product.getField("VALIDITYDATE").getValue(), labelTotal, realizedTotal,
                    (Double) product.getField("MUFACTOR").getValue(),
                    (Integer) product.getField("MATERIALPOLICY").getValue(), nonComplianceFlag,
                    product.getField("MATERIALNAME").getString(), product.getField("PRODUCERID").getString(),
                    product.getField("PRODUCERNAME").getString(), null, null, product.getField("LABEL").getString(),
                    product.getField("MU").getString(), null, product.getField("COMENTARIO").getString());

            pendingItem = item;
            Application.getInstance().callSerially(new Runnable() {
                @Override
                public void run() {
                    lotField.repaint();
                    expiryField.repaint();
                    labelQuantityField.repaint();
                    appliedQuantityField.repaint();
                }
            });
            getContentPane().revalidate();
        } catch (Exception e) {
            Dialogs.showMessage("Erro", e.getMessage(), "OK", null);
        }
    }

    /**
     * Builds a lot record from producer data, marking it as non-compliant when the lot is not in cache.
     */
    private void fillFromProducer(String producerId, String producerName, Long validityDate, String quantity) {
        // Looks up cached stock matching both producer id and name within the prescribed material.
        // notFound becomes the synthetic record's NONCOMPLIANCE value: 0 when found, 1 when not.
        RecordSet found = findByProducerAndName(producerId, producerName);
        int notFound;
        if (found != null && found.rows.size() != 0) {
            notFound = 0;
        } else {
            notFound = 1;
        }
        String emptyName = "";
        String lotId;
        String lotName;
        Long scMaterial;
        Long validity;
        String materialName;
        Long idMaterial;
        Double muFactor;
        String label;
        // When found, the cached row supplies the ids, label and MUFACTOR, and the caller's
        // validity is used only if the row has none. When not found, only the caller's values
        // remain and every material id is null.
        if (notFound == 0) {
            Record first = found.rows.get(0);
            lotId = first.getField("PRODUCERID").getString();
            lotName = first.getField("PRODUCERNAME").getString();
            idMaterial = first.getField("IDMATERIAL").getValue() != null ? (Long) first.getField("IDMATERIAL").getValue() : null;
            scMaterial = first.getField("SCMATERIAL").getValue() != null ? (Long) first.getField("SCMATERIAL").getValue() : null;
            label = first.getField("LABEL").getValue() != null ? first.getField("LABEL").getString() : null;
            muFactor = first.getField("MUFACTOR").getValue() != null ? (Double) first.getField("MUFACTOR").getValue() : null;
            validity = first.getField("VALIDITYDATE").getValue() != null ? (Long) first.getField("VALIDITYDATE").getValue() : validityDate;
            materialName = first.getField("MATERIALNAME").getValue() != null ? first.getField("MATERIALNAME").getString() : emptyName;
        } else {
            lotId = producerId;
            lotName = producerName;
            validity = validityDate;
            materialName = "";
            idMaterial = null;
            scMaterial = null;
            label = null;
            muFactor = null;
        }
        Record record = new Record();
        record.addField(new DataField("SCMATERIAL", "Long", scMaterial));
        record.addField(new DataField("IDMATERIAL", "Long", idMaterial));
        record.addField(new DataField("LABEL", "String", label));
        record.addField(new DataField("PRODUCERID", "String", lotId));
        record.addField(new DataField("PRODUCERNAME", "String", lotName));
        record.addField(new DataField("VALIDITYDATE", "Long", validity));
        // quantity must parse as a double. A null or non-numeric value throws here, before the
        // form is changed.
        record.addField(new DataField("REALQUANTITY", "Double", Double.valueOf(Double.parseDouble(quantity))));
        record.addField(new DataField("MUFACTOR", "Double", muFactor));
        record.addField(new DataField("NONCOMPLIANCE", "Integer", Integer.valueOf(notFound)));
        // Fields with no source are still added as null, so getField in fillFormFromRecord finds
        // every name it reads, including MATERIALPOLICY, MU and COMENTARIO.
        record.addField(new DataField("MATERIALPOLICY", "Integer", null));
        record.addField(new DataField("MATERIALNAME", "String", materialName));
        record.addField(new DataField("MU", "String", null));
        record.addField(new DataField("COMENTARIO", "String", null));
        RecordSet records = new RecordSet();
        records.addRow(record);
        // checkAttributes is false, so the prescribed drug attributes are not compared for lots
        // chosen from a list or entered in the editor.
        fillFormFromRecord(records, false);
    }

    private void addItemToList(CacheItem item) {
        // When the list panel holds a single Button2, taken as the empty-list placeholder, it is
        // removed and its margins are set again before the first row. Later rows are appended
        // below the existing ones.
        if (emptyListPanel.getComponentCount() == 1 && emptyListPanel.getComponentAt(0) instanceof Button2) {
            emptyListPanel.removeAll();
            emptyListPanel.getAllStyles().setMarginUnit((byte) 2);
            emptyListPanel.getAllStyles().setMargin(1, 1, 1, 1);
        }
        Border.empty();
        Panel details = new Panel(BoxLayout.vertical());
        // Each detail line appears only when its value is present. "Lote" shows producer, which is
        // the stock PRODUCERID, not the list line kept in producerId.
        if (item.getProducer() != null) {
            SpanLabel lotText = new SpanLabel("Lote: " + item.getProducer());
            lotText.getTextStyle().setFont(Font.create(64, 1, 0));
            lotText.getTextStyle().setFgColor(ColorPalette.colorText);
            details.add(lotText);
        }
        if (item.getProducerName() != null) {
            SpanLabel producerText = new SpanLabel("Fabricante: " + item.getProducerName());
            producerText.getTextStyle().setFont(Font.create(64, 1, 0));
            producerText.getTextStyle().setFgColor(ColorPalette.colorText);
            details.add(producerText);
        }
        if (item.getValidityDate() != null) {
            String validity = IwMobileApp.getInstance().formatDate(new Date(item.getValidityDate().longValue()));
            SpanLabel validityText = new SpanLabel("Data de Validade: " + validity);
            validityText.getTextStyle().setFont(Font.create(64, 1, 0));
            validityText.getTextStyle().setFgColor(ColorPalette.colorText);
            details.add(validityText);
        }
        if (item.getRealizedQuantity() != null) {
            SpanLabel quantityText = new SpanLabel("Qtde Apontada: " + item.getRealizedQuantity().toString());
            quantityText.getTextStyle().setFont(Font.create(64, 1, 0));
            quantityText.getTextStyle().setFgColor(ColorPalette.colorText);
            details.add(quantityText);
        }
        // Only addToList sets a cost center name, and only on loss records, so the loss warning
        // follows that name rather than lossRecord.
        if (item.getCostCenterName() != null && item.getCostCenterName().length() > 0) {
            SpanLabel costCenterText = new SpanLabel("Centro de Custo: " + item.getCostCenterName());
            costCenterText.getTextStyle().setFont(Font.create(64, 1, 0));
            costCenterText.getTextStyle().setFgColor(ColorPalette.colorText);
            SpanLabel lossWarning = new SpanLabel("Atenção: Este é um registro de perda de material !");
            lossWarning.getTextStyle().setFont(Font.create(64, 1, 8));
            lossWarning.getTextStyle().setFgColor(ColorPalette.colorWarning);
            details.add(costCenterText);
            details.add(lossWarning);
        }
        // Only items flagged 1 get this warning. Items built by processBarcode carry null and
        // never show it.
        if (item.getNonCompliance() != null && item.getNonCompliance().intValue() == 1) {
            SpanLabel nonComplianceWarning = new SpanLabel("Atenção: Este é um registro em não conformidade de material !");
            nonComplianceWarning.getTextStyle().setFont(Font.create(64, 1, 8));
            nonComplianceWarning.getTextStyle().setFgColor(ColorPalette.colorWarning);
            details.add(nonComplianceWarning);
        }
        details.getAllStyles().setMarginUnit((byte) 2);
        details.getAllStyles().setMargin(1, 1, 1, 1);
        Panel row = new Panel(BoxLayout.vertical());
        row.addComponent(details);
        row.getAllStyles().setBgTransparency(40);
        Style rowStyle = row.getAllStyles();
        Stroke shadow = new Stroke(2.0F, 2, 0, 1.0F);
        rowStyle.setBorder(RoundRectBorder.create().radius(0).opacity(10).shadow(shadow));
        rowStyle.setMarginUnit((byte) 2);
        rowStyle.setMargin(0, 1, 0, 0);
        rowStyle.setBgColor(ColorPalette.colorSteelBlue);
        rowStyle.setFgColor(ColorPalette.colorTeal);
        // The row is keyed by the clone passed in. That is a different object from the clone
        // stored in cachedItems, so the two maps share neither keys nor values.
        itemPanels.put(item, row);
        emptyListPanel.add(row);
        mainPanel.revalidate();
    }

    /**
     * Selected buttons use the highlight color at transparency 70, unselected ones the text color
     * at 30. Only indices 0 and 1 are handled. A fresh icon is built on every call, at the same
     * scale createItemButtonPanel uses.
     */
    final void updateTabButton(int index, boolean selected) {
        int color;
        int transparency;
        if (selected) {
            color = ColorPalette.colorHighlight;
            transparency = 70;
        } else {
            color = ColorPalette.colorText;
            transparency = 30;
        }
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(color);
        iconStyle.setFgColor(color);
        iconStyle.setAlignment(4);
        if (index == 0) {
            Icon icon = IconFactory.createMaterial('\ue896', iconStyle).scaled(100);
            ((Button2) saveItemsPanel.getComponentAt(0)).setIcon(icon);
            ((Button2) saveItemsPanel.getComponentAt(0)).getAllStyles().setFgColor(color);
            saveItemsPanel.getAllStyles().setBgTransparency(transparency);
        } else if (index == 1) {
            Icon icon = IconFactory.createMaterial('\ue145', iconStyle).scaled(100);
            ((Button2) newItemPanel.getComponentAt(0)).setIcon(icon);
            ((Button2) newItemPanel.getComponentAt(0)).getAllStyles().setFgColor(color);
            newItemPanel.getAllStyles().setBgTransparency(transparency);
        }
        revalidate();
    }

    private void addToList() {
        try {
            // Validation depends on supplier responsibility, which is 0 when it is absent or
            // unreadable. At 0, the lot and applied quantity are required, loss records need a
            // cost center, and other records may not be expired. With any other value, only the
            // applied quantity is required.
            if (getSupplierResponsibility().intValue() == 0) {
                if (lotField.getText() == null || lotField.getText().length() == 0
                        || appliedQuantityField.getText() == null || appliedQuantityField.getText().length() == 0) {
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                            "Campos Fabricante e Qtde Apont. são obrigatórios.");
                    return;
                }
                if (lossRecord && costCenterCombo.getSelectedKey() == null) {
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                            "Selecione um Centro de Custo. Este campo é obrigatório em caso de registro de perda.");
                    return;
                }
                // isNotExpired treats an empty expiry as valid, so an item with no date passes
                // this check.
                if (!lossRecord && !isNotExpired(expiryField.getText())) {
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                            "Não é permitido registrar itens vencidos. Confira a data de validade informada.");
                    return;
                }
            } else if (appliedQuantityField.getText() == null || appliedQuantityField.getText().length() == 0) {
                MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Informe a quantidade no campo Qtde Apont. para continuar...");
                return;
            }

            // drop the blank placeholder line
            if (itemsListPanel.getComponentCount() > 0 && ((Button2) itemsListPanel.getComponentAt(0)).getText().startsWith("  ")) {
                itemsListPanel.removeAll();
                itemsListPanel.repaint();
            }

            String blank = " ";
            String costCenterId = "";
            String lot;
            if (lotField.getText().length() > 0) {
                lot = lotField.getText();
            } else {
                lot = "";
            }
            // The applied quantity is parsed and rendered again as a double, so "20" appears as
            // "20.0" in the list line.
            double applied = Double.parseDouble(appliedQuantityField.getText());
            String appliedText = new Double(applied).toString();
            // The list line is lot|expiry|quantity|, with a single space standing in for a blank
            // expiry. Lot 42|ABC|L7 with no date and 20 applied gives 42|ABC|L7| |20.0|.
            String entry = lot + "|" + (expiryField.getText() != null && expiryField.getText().length() > 0 ? expiryField.getText() : blank)
                    + "|" + appliedText.toString() + "|";
            String costCenterName;
            // Loss records append costCenterId|name|, so center 7 named ICU gives 42|ABC|L7|
            // |20.0|7|ICU|. With no selection, which is possible when supplier responsibility
            // skipped the cost center check, a blank pair is appended instead.
            if (lossRecord) {
                if (costCenterCombo.getSelectedKey() != null) {
                    long costCenter = costCenterCombo.getSelectedKey();
                    costCenterId = new Long(costCenter).toString();
                    costCenterName = costCenterCombo.getSelectedText();
                    entry = entry + costCenter + "|" + costCenterName + "|";
                } else {
                    entry = entry + " | |";
                    costCenterName = "";
                }
            } else {
                costCenterName = "";
            }
            // A line starting with "*", as when the policy-1 lot stays "*", gets two blank columns
            // in front.
            String line = entry.startsWith("*") ? " | |" + entry : entry;
            itemsListPanel.add(ComponentFactory.createLabel(true, line, Colors.gray));
            itemsListPanel.repaint();
            // Java evaluates this left to right, so the map size plus one comes first, then a bar
            // and the line. The first item's key is 1|42|ABC|L7| |20.0|, and identical lines still
            // get distinct keys.
            String key = cachedItems.size() + 1 + "|" + line;

            // When the supplier is responsible and no lot was looked up, a pending item is built
            // from the prescription itself. Its label quantity is the prescribed quantity, and the
            // typed lot goes to producerId, or to producerIdLoss on loss records.
            if (getSupplierResponsibility().intValue() != 0 && pendingItem == null) {
                pendingItem = new CacheItem(getScMaterial(), null,
                        costCenterId.length() == 0 ? null : Long.valueOf(Long.parseLong(costCenterId)), null,
                        getQuantity(), Double.parseDouble(appliedQuantityField.getText()), null, getMaterialPolicy(), 0,
                        "", "", "", lossRecord ? null : lot, lossRecord ? lot : null, null, getUnit(),
                        lossRecord ? costCenterName : null, null);
            }

            // Without supplier responsibility, a lookup must have produced pendingItem first.
            // Typing a lot by hand is not enough.
            if (pendingItem == null) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Pesquise o Lote Fabricante para continuar ...");
                return;
            }
            // The final applied quantity and cost center override whatever the lookup stored. The
            // list line replaces producerId, or producerIdLoss on loss records.
            pendingItem.setRealizedQuantity(Double.parseDouble(appliedQuantityField.getText()));
            if (lossRecord) {
                if (costCenterCombo.getSelectedKey() != null) {
                    pendingItem.setIdCostCenter(costCenterCombo.getSelectedKey());
                    pendingItem.setCostCenterName(costCenterCombo.getSelectedText());
                }
                pendingItem.setProducerIdLoss(line);
            } else {
                pendingItem.setProducerId(line);
            }
            // The map and the visible list each get their own clone, so clearing pendingItem below
            // leaves both untouched.
            cachedItems.put(key, pendingItem.clone());
            addItemToList(pendingItem.clone());
            // Switches to the list tab and highlights its button directly. clearForm then resets
            // the fields and drops pendingItem.
            tabs.setSelectedIndex(0);
            updateTabButton(0, true);
            clearForm(formPanel);
        } catch (Exception e) {
            Dialogs.showMessage("Erro", e.getMessage(), "OK", null);
        }
    }

    /**
     * Removes only the plain space character; tabs and other whitespace stay. Null is returned as
     * null.
     */
    private static String removeSpaces(String value) {
        if (value != null) {
            String result = "";
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) != ' ') {
                    result = result + value.substring(i, i + 1);
                }
            }
            return result;
        }
        return value;
    }

    /**
     * Builds one selectable row per material record; the second child of each row holds the comment.
     */
    private Panel[] buildMaterialRows(RecordSet materials) {
        // Builds one row per record, in the same order as materials.rows. searchMaterial hands
        // this list to SingleSelectPanel alongside those rows.
        Panel[] rows = new Panel[materials.rows.size()];
        int index = 0;
        for (Record material : materials.rows) {
            // SCMATERIAL is unboxed with longValue for the code label, so every record needs a
            // non-null SCMATERIAL.
            Long scMaterial = (Long) material.getField("SCMATERIAL").getValue();
            String materialName = material.getField("MATERIALNAME").getString();
            String producerId = material.getField("PRODUCERID").getString();
            String producerName = material.getField("PRODUCERNAME").getString();
            String unit = material.getField("MU").getString();
            Double quantity = (Double) material.getField("QUANTITY").getValue();
            Long validityDate = (Long) material.getField("VALIDITYDATE").getValue();
            String comment = material.getField("COMENTARIO").getString();
            Border none = Border.empty();
            Component nameLabel = ComponentFactory.createTitleLabel(true, materialName, ColorPalette.colorText, false);
            nameLabel.getAllStyles().setBorder(Border.compound(none, none, none, none));
            nameLabel.getAllStyles().setMarginUnit((byte) 2);
            nameLabel.getAllStyles().setMargin(1, 0, 1, 1);
            Component codeLabel = ComponentFactory.createLabel(true, "Código Acme " + scMaterial.longValue(), ColorPalette.colorHighlight);
            codeLabel.getAllStyles().setMarginUnit((byte) 2);
            codeLabel.getAllStyles().setMargin(0, 0, 1, 1);
            codeLabel.getAllStyles().setAlignment(0);
            Panel info = new Panel(BoxLayout.vertical());
            info.add(nameLabel).add(codeLabel);
            if (producerId != null) {
                Component lotLabel = ComponentFactory.createTextLabel(true, "Lote: " + producerId, ColorPalette.colorText, false);
                lotLabel.getAllStyles().setBorder(Border.compound(none, none, none, none));
                lotLabel.getAllStyles().setMarginUnit((byte) 2);
                lotLabel.getAllStyles().setMargin(0, 0, 1, 1);
                info.add(lotLabel);
            }
            if (producerName != null) {
                Component producerLabel = ComponentFactory.createTextLabel(true, "Fabric.: " + producerName, ColorPalette.colorText, false);
                producerLabel.getAllStyles().setBorder(Border.compound(none, none, none, none));
                producerLabel.getAllStyles().setMarginUnit((byte) 2);
                producerLabel.getAllStyles().setMargin(0, 0, 1, 1);
                info.add(producerLabel);
            }
            if (validityDate != null) {
                String validity = IwMobileApp.getInstance().formatDate(new Date(validityDate.longValue()));
                // isNotExpired reads the formatDate text back as dd/MM/yyyy. The warning color for
                // an expired lot therefore depends on formatDate producing that layout.
                int validityColor = isNotExpired(validity) ? ColorPalette.colorText : ColorPalette.colorWarning;
                Component validityLabel = ComponentFactory.createTextLabel(true, "Data de Validade: " + validity, validityColor, false);
                validityLabel.getAllStyles().setBorder(Border.compound(none, none, none, none));
                validityLabel.getAllStyles().setMarginUnit((byte) 2);
                validityLabel.getAllStyles().setMargin(0, 0, 1, 1);
                info.add(validityLabel);
            }
            if (quantity != null) {
                // The unit follows after a space when present, for example "Quantidade: 2.5 ml".
                String unitSuffix = unit == null ? "" : " " + unit;
                Component quantityLabel = ComponentFactory.createTextLabel(true, "Quantidade: " + quantity.doubleValue() + unitSuffix, ColorPalette.colorText, false);
                quantityLabel.getAllStyles().setBorder(Border.compound(none, none, none, none));
                quantityLabel.getAllStyles().setMarginUnit((byte) 2);
                quantityLabel.getAllStyles().setMargin(0, 0, 1, 1);
                info.add(quantityLabel);
            }
            // The comment panel is added as every row's second child, even when empty, because
            // searchMaterial reads getComponentAt(1) from each row.
            Panel commentPanel = new Panel(BoxLayout.vertical());
            commentPanel.getAllStyles().setMarginUnit((byte) 2);
            commentPanel.getAllStyles().setMargin(1, 1, 1, 1);
            if (comment != null) {
                Component commentLabel = ComponentFactory.createTextLabel(true, comment, ColorPalette.colorText, false);
                commentLabel.getAllStyles().setBorder(Border.compound(none, none, none, none));
                commentLabel.getAllStyles().setMarginUnit((byte) 2);
                commentLabel.getAllStyles().setMargin(1, 0, 1, 1);
                commentPanel.add(commentLabel);
            }
            Panel row = new Panel(BoxLayout.vertical());
            rows[index] = row;
            row.addComponent(info);
            row.addComponent(commentPanel);
            row.getAllStyles().setBgTransparency(0);
            Style rowStyle = row.getAllStyles();
            Stroke shadow = new Stroke(2.0F, 2, 0, 1.0F);
            rowStyle.setBorder(RoundRectBorder.create().radius(0).opacity(10).shadow(shadow));
            rowStyle.setMarginUnit((byte) 2);
            rowStyle.setMargin(0, 1, 0, 0);
            rowStyle.setBgColor(ColorPalette.colorSteelBlue);
            rowStyle.setFgColor(ColorPalette.colorTeal);
            index++;
        }
        return rows;
    }

    private void saveItemsToCache() {
        try {
            RecordSet records = new RecordSet();
            // Each cached item becomes one MCAPPRESCRIPMATMEDEX row tied to the schedule, with ID
            // left null for the insert. producerId or producerIdLoss carry the list line set in
            // addToList.
            for (String key : cachedItems.keySet()) {
                CacheItem item = cachedItems.get(key);
                Record record = new Record();
                record.addField(new DataField("ID", "Long", null));
                record.addField(new DataField("IDPRESCRIPSCHED", "Long", getPrescriptionScheduleId()));
                record.addField(new DataField("SCMATERIAL", "Long", item.getScMaterial()));
                record.addField(new DataField("IDMATERIAL", "Long", item.getIdMaterial()));
                record.addField(new DataField("IDCOSTCENTER", "Long", item.getIdCostCenter()));
                record.addField(new DataField("VALIDITYDATE", "Long", item.getValidityDate()));
                record.addField(new DataField("LABELQUANTITY", "Double", item.getLabelQuantity()));
                record.addField(new DataField("REALIZEDQUANTITY", "Double", item.getRealizedQuantity()));
                record.addField(new DataField("MUFACTOR", "Double", item.getMuFactor()));
                record.addField(new DataField("MATERIALPOLICY", "Integer", item.getMaterialPolicy()));
                record.addField(new DataField("NONCOMPLIANCE", "Integer", item.getNonCompliance()));
                record.addField(new DataField("MATERIALNAME", "String", item.getMaterialName()));
                record.addField(new DataField("PRODUCER", "String", item.getProducer()));
                record.addField(new DataField("PRODUCERNAME", "String", item.getProducerName()));
                record.addField(new DataField("PRODUCERID", "String", item.getProducerId()));
                record.addField(new DataField("PRODUCERIDLOSS", "String", item.getProducerIdLoss()));
                record.addField(new DataField("MU", "String", item.getMu()));
                record.addField(new DataField("COSTCENTERNAME", "String", item.getCostCenterName()));
                record.addField(new DataField("LABEL", "String", item.getLabel()));
                record.addField(new DataField("COMENTARIO", "String", item.getComment()));
                records.addRow(record);
            }
            // Nothing is inserted when the map is empty.
            if (records.rows.size() > 0) {
                dataAccess.insert("MCAPPRESCRIPMATMEDEX", records);
            }
        } catch (Exception e) {
            // Failures are only logged, not shown. save has already updated the schedule by the
            // time this runs, and it still reports success afterwards.
            dataAccess.logError("Erro ao apagar registros do cache MCAPPRESCRIPMATMEDEX: " + e.getMessage());
        }
    }

    private void clearForm(Panel panel) {
        // Acts only for formPanel and ignores any other panel. nonCompliance is left as it is
        // until the next processBarcode or fillFormFromRecord resets it.
        if (panel == formPanel) {
            barcodeField.setText("");
            lotField.setText("");
            expiryField.setText("");
            labelQuantityField.setText("");
            appliedQuantityField.setText("");
            costCenterCombo.clearSelection();
            pendingItem = null;
        }
    }

    /**
     * Increments the checked counter of the prescription schedule.
     */
    private void markChecked() throws Exception {
        // Picks which schedule row to count. With a prescription item it selects by owner; for
        // nurse prescriptions by schedule or owner; otherwise the owner's material row is used,
        // and that case counts in NPMATCHECKED instead of NPMEDCHECKED.
        Long itemId = getPrescriptionItemId();
        String checkedField = "NPMEDCHECKED";
        RecordSet schedules;
        if (itemId != null) {
            String where = "idprescripsched = idpreschedownermat and idpreschedownermat = " + getScheduleOwnerId()
                    + " and idprescripmat is null and npmed is not null";
            schedules = dataAccess.query("MCAPPRESCRIPSCHED", null, where, null);
        } else if (getPrescriptionNurseId() != null) {
            String where = "(idpreschedownermat is null and idprescripsched = " + getPrescriptionScheduleId()
                    + ") or (idprescripsched = idpreschedownermat and idpreschedownermat = " + getScheduleOwnerId()
                    + ") and idprescripmat is null and npmed is not null";
            schedules = dataAccess.query("MCAPPRESCRIPSCHED", null, where, null);
        } else {
            String where = "idprescripsched = " + getScheduleOwnerId()
                    + " and idprescripmat is null and npmat is not null and (idprescripitem is not null  or idprescripnurse is not null)";
            schedules = dataAccess.query("MCAPPRESCRIPSCHED", null, where, null);
            checkedField = "NPMATCHECKED";
        }
        // The update happens only when exactly one row matches. The counter goes from null to 1,
        // or from n to n+1.
        Integer checked = schedules.rows.size() == 1 ? (Integer) schedules.rows.get(0).getField(checkedField).getValue() : null;
        Integer newChecked = (checked == null ? new Integer(0) : checked).intValue() + 1;
        if (schedules.rows.size() == 1) {
            Long scheduleId = (Long) schedules.rows.get(0).getField("IDPRESCRIPSCHED").getValue();
            Record update = new Record();
            // The target row is named through a WHERE field inside the record, the same convention
            // save uses for its updates.
            String where = "IDPRESCRIPSCHED = " + scheduleId.longValue();
            update.addField(new DataField("WHERE", "String", where));
            update.addField(new DataField(checkedField, "Integer", new Integer(newChecked.intValue())));
            RecordSet updates = new RecordSet();
            updates.addRow(update);
            dataAccess.update("MCAPPRESCRIPSCHED", updates);
        }
    }

    /**
     * Common frame for every form row; only the layout manager varies between calls.
     */
    private Panel createFieldPanel(LayoutManager layout) {
        Panel panel = new Panel(layout);
        Style style = panel.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(Colors.gray);
        style.setFgColor(Colors.gray);
        style.setBgTransparency(30);
        style.setPaddingUnit((byte) 2);
        style.setPadding(1, 1, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        return panel;
    }

    private void searchMaterial() {
        try {
            // Lists cached stock for the prescribed material, limited to the admission when
            // IDADMISSION is set.
            RecordSet materials = findMaterialsForAdmission();
            // The screen that is current before the selector opens is captured here, so the back
            // action can return to it.
            Screen current = Application.getInstance().getCurrent();
            Panel[] rows = buildMaterialRows(materials);
            Panel[] details;
            // details holds each row's comment panel, its child 1, or is null when there are no
            // rows.
            if (rows != null && rows.length > 0) {
                details = new Panel[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    details[i] = (Panel) rows[i].getComponentAt(1);
                }
            } else {
                details = null;
            }
            SingleSelectPanel selector = new SingleSelectPanel(professional, "Seleção de Material/Medic.", materials, rows, details);
            selector.show();
            String backText = IwMobileApp.getInstance().getString("TT_Back");
            // The back command, set right after show(), does all the work. It reads the selection
            // only when the selector's result is 1, then returns to the captured screen.
            selector.setBackCommand(new Action(backText) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (selector.getResult() == 1) {
                        Record selected = selector.getSelectedRecord();
                        if (selected != null) {
                            try {
                                // The selected record's QUANTITY is preferred. If it is null, the
                                // prescribed QUANTITY from context is used, which must then be
                                // non-null.
                                String quantity = selected.getField("QUANTITY").getValue() != null
                                        ? ((Double) selected.getField("QUANTITY").getValue()).toString()
                                        : ((Double) context.getValue("QUANTITY")).toString();
                                fillFromProducer(selected.getField("PRODUCERID").getString(),
                                        selected.getField("PRODUCERNAME").getString(),
                                        (Long) selected.getField("VALIDITYDATE").getValue(), quantity);
                                appliedQuantityField.getWidget().requestFocus();
                            } catch (Exception e) {
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                                        "Falha ao pesquisar medicamento.\n[" + e.getMessage() + "]");
                                clearForm(formPanel);
                            }
                        }
                    }
                    current.showBack();
                }
            });
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    private Panel createItemsTab() {
        // Builds tab 0: a list area holding a placeholder label, and a four-column button row with
        // empty Button2 cells on both sides of Save and Cancel.
        mainPanel = new Panel(new BorderLayout());
        emptyListPanel = new Panel(BoxLayout.vertical());
        emptyListPanel.getAllStyles().setMarginUnit((byte) 2);
        emptyListPanel.getAllStyles().setMargin(1, 1, 1, 1);
        emptyListPanel.getAllStyles().setPaddingUnit((byte) 2);
        emptyListPanel.getAllStyles().setPadding(1, 1, 1, 1);
        Border line = Border.line(1, Colors.lightGray);
        Border none = Border.empty();
        emptyListPanel.getAllStyles().setBorder(Border.compound(line, line, none, none));
        Component emptyLabel = ComponentFactory.createCenteredLabel(true, "Não há itens para salvar", Colors.gray);
        emptyLabel.getAllStyles().setAlignment(4);
        emptyLabel.getAllStyles().setMarginUnit((byte) 2);
        emptyLabel.getAllStyles().setMargin(3, 1, 1, 1);
        emptyListPanel.add(emptyLabel);
        itemsListPanel = new Panel(BoxLayout.vertical());
        // resetItems also creates cachedItems and itemPanels, so this tab must be built before any
        // item is added or saved.
        resetItems();
        itemsListPanel.getAllStyles().setMarginUnit((byte) 2);
        itemsListPanel.getAllStyles().setMargin(1, 1, 1, 1);
        Panel listArea = new Panel(new BorderLayout());
        listArea.getAllStyles().setMarginUnit((byte) 2);
        listArea.getAllStyles().setMargin(1, 1, 1, 1);
        listArea.addAt("Center", emptyListPanel);
        Panel buttonsArea = new Panel(new BorderLayout());
        Panel buttons = new Panel(new GridLayout(1, 4));
        buttons.add(new Button2(""));
        buttons.add(saveButton);
        buttons.add(cancelListButton);
        buttons.add(new Button2(""));
        buttonsArea.addAt("Center", buttons);
        mainPanel.addAt("Center", listArea);
        mainPanel.addAt("South", buttonsArea);
        return mainPanel;
    }

    private void save() {
        // While a sync is running, save only shows a notice and pauses for a second. The user has
        // to press Save again afterwards.
        boolean syncing = dataAccess.isSyncing();
        boolean inserted = false;
        if (syncing) {
            try {
                Toast.make(IwMobileApp.getInstance().getContext(), "Aguarde o término do sincronismo...", 0).show();
                Application.getInstance().pause(1000);
            } catch (Exception e) {
                // the notice is only informative
            }
            return;
        }
        try {
            // A null or empty item map stops the save with a notice.
            if (cachedItems == null || cachedItems.isEmpty()) {
                MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Nenhum item foi adicionado à lista.");
                return;
            }
            String producerIds = "";
            // Iteration follows HashMap order, not insertion order. Each key loses its counter up
            // to the first bar, and the lines are joined with no extra separator, as in 42|ABC|L7|
            // |20.0|42|ABC|L8| |5.0|.
            Iterator<String> iterator = cachedItems.keySet().iterator();
            double total = 0.0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                CacheItem item = cachedItems.get(key);
                producerIds = producerIds + key.substring(key.indexOf("|") + 1, key.length());
                // A null realized quantity counts as 0, so items of 20 and 5 total 25.
                Double realized = item.getRealizedQuantity();
                if (realized == null) {
                    realized = new Double(0.0);
                }
                total += realized;
            }
            // Loss records store the joined lines under PRODUCERIDLOSS and skip the quantity
            // limits below.
            String producerField = "PRODUCERID";
            if (lossRecord) {
                producerField = "PRODUCERIDLOSS";
            } else if (getScheduleOwnerId() != null && getPrescriptionItemId() != null && getMedicamentType() != null
                    && getMedicamentType().intValue() != 6) {
                // Limits apply only with an owner schedule, a prescription item and a medicament
                // type other than 6. With 30 prescribed, a total of 35 is refused. A total of 25
                // is refused when lower quantities are blocked, and otherwise needs confirmation.
                if (total > getQuantity()) {
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                            "A quantidade a consumir é MAIOR do que a quantidade prescrita. Registro não autorizado.");
                    return;
                }
                if (total < getQuantity()) {
                    if (dataAccess.isLowerQuantityBlocked()) {
                        MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
                                "A quantidade a consumir é MENOR do que a quantidade prescrita. Registro não autorizado.");
                        return;
                    }
                    if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
                            "A quantidade a consumir é MENOR do que a quantidade prescrita.\nDeseja continuar ?")) {
                        return;
                    }
                }
            }
            DataField producerValue = new DataField(producerField, "String", producerIds);
            // Takes the screen flag left by the last lookup, not a per-item value.
            DataField nonComplianceValue = new DataField("NonCompliance", "Integer", Integer.valueOf(nonCompliance ? 1 : 0));
            DataField newRow = new DataField("NEWROW", "Integer", new Integer(1));
            Record execution = new Record();
            execution.addField(producerValue);
            execution.addField(nonComplianceValue);
            // An existing execution is updated through a WHERE on its ID. Without one, a new row
            // is requested with NEWROW set to 1.
            if (getScheduleExecutionId() != null) {
                String where = "ID = " + getScheduleExecutionId().longValue();
                execution.addField(new DataField("WHERE", "String", where));
            } else {
                execution.addField(newRow);
            }
            RecordSet executions = new RecordSet();
            executions.addRow(execution);
            if (getScheduleExecutionId() != null) {
                dataAccess.update("MCAPPRESCSCHEDEX", executions);
            } else {
                RecordSet created = dataAccess.insert("MCAPPRESCSCHEDEX", executions);
                // The new execution ID is stored back into context. The schedule update below
                // reads it again through getScheduleExecutionId, so this must happen first.
                if (created != null && created.rows.size() > 0) {
                    long executionId = (Long) created.rows.get(0).getField("ID").getValue();
                    context.setValue("IDPRESCSCHEDEX", executionId);
                }
                inserted = true;
            }
            Record schedule = new Record();
            String where;
            // After an insert, the schedule row is found by prescription item, nurse prescription
            // or material id, whichever is non-null first, plus the schedule id, and is linked to
            // the new execution. After an update, it is found through the existing execution id.
            if (inserted) {
                where = (getPrescriptionItemId() != null ? " IDPRESCRIPITEM = " + getPrescriptionItemId().longValue()
                        : getPrescriptionNurseId() != null ? " IDPRESCRIPNURSE = " + getPrescriptionNurseId().longValue()
                        : " IDPRESCRIPMAT = " + getPrescriptionMaterialId().longValue())
                        + " AND IDPRESCRIPSCHED = " + getPrescriptionScheduleId().longValue();
                schedule.addField(new DataField("IDPRESCSCHEDEX", "Long", new Long(getScheduleExecutionId().longValue())));
            } else {
                where = "IDPRESCSCHEDEX = " + getScheduleExecutionId().longValue();
            }
            schedule.addField(new DataField("WHERE", "String", where));
            // Both applied and realized quantity receive the summed total.
            schedule.addField(new DataField("APPLICQUANTITY", "Double", new Double(total)));
            schedule.addField(new DataField("REALIZEDQUANTITY", "Double", new Double(total)));
            schedule.addField(new DataField("IDPROFMATCHECK", "String", Long.valueOf(professional.getProfessionalId())));
            RecordSet schedules = new RecordSet();
            schedules.addRow(schedule);
            dataAccess.update("MCAPPRESCRIPSCHED", schedules);
            // After the schedule update come the counter, savedState 1, the item copy to the
            // cache, the message, and the back command that closes the screen. An exception in
            // markChecked skips all of these and leaves savedState unchanged.
            markChecked();
            savedState = 1;
            saveItemsToCache();
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Registro gravado em cache com sucesso.");
            Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
        } catch (Exception e) {
            Dialogs.showMessage("Erro", e.getMessage(), "OK", null);
        }
    }

    private Panel createFormTab() {
        formPanel = new Panel(new BorderLayout());
        Panel fields = new Panel(BoxLayout.vertical());
        // The code row, with the typed or scanned code, lot lookup and QR toggle, appears only
        // when barcode use is enabled.
        if (dataAccess.isBarcodeEnabled()) {
            Panel barcodeButtons = new Panel(new GridLayout(1, 2));
            barcodeButtons.add(searchLotButton);
            barcodeButtons.add(readBarcodeButton);
            Panel barcodeRow = createFieldPanel(new BorderLayout());
            barcodeRow.addAt("Center", barcodeField);
            barcodeRow.addAt("East", barcodeButtons);
            barcodeRow.addAt("South", useBarcodeCheckbox);
            fields.add(barcodeRow);
        }
        Panel lotButtons = new Panel(new GridLayout(1, 2));
        lotButtons.add(searchMaterialButton);
        lotButtons.add(editProducerButton);
        Panel lotRow = createFieldPanel(new BorderLayout());
        lotRow.addAt("Center", lotField);
        lotRow.addAt("East", lotButtons);
        fields.add(lotRow);
        Panel quantityRow = createFieldPanel(BoxLayout.vertical());
        Panel expiryAndLabel = new Panel(new GridLayout(1, 2));
        expiryField.getAllStyles().setMarginUnit((byte) 2);
        expiryField.getAllStyles().setMargin(0, 0, 0, 1);
        labelQuantityField.getAllStyles().setMarginUnit((byte) 2);
        labelQuantityField.getAllStyles().setMargin(0, 0, 0, 0);
        appliedQuantityField.getAllStyles().setMarginUnit((byte) 2);
        appliedQuantityField.getAllStyles().setMargin(2, 0, 0, 0);
        expiryAndLabel.add(expiryField);
        expiryAndLabel.add(labelQuantityField);
        quantityRow.add(expiryAndLabel);
        quantityRow.add(appliedQuantityField);
        fields.add(quantityRow);
        // The cost center row appears only for loss records, matching addToList's requirement.
        if (lossRecord) {
            Panel costCenterRow = createFieldPanel(BoxLayout.vertical());
            costCenterRow.add(costCenterCombo);
            fields.add(costCenterRow);
        }
        Panel buttonsRow = new Panel(new BorderLayout());
        Panel buttons = new Panel(new GridLayout(1, 2));
        buttons.add(addToListButton);
        buttons.add(cancelFormButton);
        buttonsRow.addAt("Center", buttons);
        buttonsRow.getAllStyles().setMarginUnit((byte) 2);
        buttonsRow.getAllStyles().setMargin(0, 2, 1, 1);
        // Only the fields scroll; the Add and Cancel row stays fixed in the south region.
        fields.setScrollableY(true);
        formPanel.addAt("Center", fields);
        formPanel.addAt("South", buttonsRow);
        return formPanel;
    }

    /**
     * Compares drug, dosage, route and presentation of the record with the prescribed item.
     */
    private boolean matchesAttributes(Record record) throws Exception {
        // Records without FARMACO pass. Otherwise the prescribed FARMACO must be present, and
        // drug, dosage, route and presentation must each be null on both sides or equal ignoring
        // case. "abc" matches "ABC", while "abc" against null fails.
        if (record.getField("FARMACO").getString() != null) {
            String drug = record.getField("FARMACO").getString();
            String dosage = record.getField("DOSAGEM").getString();
            String route = record.getField("VIAS_DE_ADMIN").getString();
            String presentation = record.getField("APRESENTAO").getString();
            String prescribedCheck = (String) context.getValue("FARMACO");
            boolean matches = false;
            if (prescribedCheck == null) {
                return matches;
            }
            String prescribedDrug = (String) context.getValue("FARMACO");
            String prescribedDosage = (String) context.getValue("DOSAGEM");
            String prescribedRoute = (String) context.getValue("VIAS_DE_ADMIN");
            String prescribedPresentation = (String) context.getValue("APRESENTAO");
            if (drug == null && prescribedDrug != null || drug != null && prescribedDrug == null) {
                return false;
            }
            if (drug != null && !drug.equalsIgnoreCase(prescribedDrug)) {
                return false;
            }
            if (dosage == null && prescribedDosage != null || dosage != null && prescribedDosage == null) {
                return false;
            }
            if (dosage != null && !dosage.equalsIgnoreCase(prescribedDosage)) {
                return false;
            }
            if (route == null && prescribedRoute != null || route != null && prescribedRoute == null) {
                return false;
            }
            if (route != null && !route.equalsIgnoreCase(prescribedRoute)) {
                return false;
            }
            if (presentation == null && prescribedPresentation != null || presentation != null && prescribedPresentation == null) {
                return false;
            }
            if (presentation != null && !presentation.equalsIgnoreCase(prescribedPresentation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A Button2 styled as a plain label, so onTabChanged can change identificationLabel's text.
     */
    private Button2 createSectionLabel(String text) {
        Button2 label = new Button2(text);
        Style style = label.getAllStyles();
        style.setAlignment(4);
        style.setBorder(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(1, 1, 0, 0);
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorText);
        return label;
    }

    /**
     * Tells whether a dd/MM/yyyy date is today or later; an empty date counts as valid.
     */
    private boolean isNotExpired(String date) {
        // Both dates are moved to midnight and one day forward, so the test amounts to expiry day
        // ≥ today: today's date passes, yesterday's fails. Day, month and year are read at
        // positions 0-1, 3-4 and from 6, and non-digits there throw NumberFormatException.
        Date tomorrow = new Date();
        Calendar today = Calendar.getInstance();
        today.setTime(tomorrow);
        boolean valid = false;
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.setTime(today.getTime().getTime());
        if (date != null && date.length() > 0) {
            Calendar expiry = Calendar.getInstance();
            expiry.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(0, 2)));
            expiry.set(Calendar.MONTH, Integer.valueOf(Integer.parseInt(date.substring(3, 5))).intValue() - 1);
            expiry.set(Calendar.YEAR, Integer.parseInt(date.substring(6, date.length())));
            expiry.set(Calendar.HOUR_OF_DAY, 0);
            expiry.set(Calendar.MINUTE, 0);
            expiry.set(Calendar.SECOND, 0);
            expiry.set(Calendar.MILLISECOND, 0);
            expiry.add(Calendar.DAY_OF_MONTH, 1);
            Date expiryDate = new Date();
            expiryDate.setTime(expiry.getTime().getTime());
            return expiryDate.getTime() >= tomorrow.getTime() ? true : valid;
        }
        return true;
    }

    private Tabs createMainDialog() {
        // Tab 0 is the item list and tab 1 the form. Swiping between them is turned off.
        Tabs tabPane = new Tabs();
        tabPane.getTabsContainer().getAllStyles().setPaddingUnit((byte) 2);
        tabPane.getTabsContainer().getAllStyles().setPadding(1, 1, 0, 0);
        tabPane.getTabsContainer().setScrollableX(false);
        tabPane.setTabPlacement(0);
        tabPane.setSwipeActivated(false);
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorText);
        iconStyle.setFgColor(ColorPalette.colorText);
        iconStyle.setAlignment(4);
        Style selectedIconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        selectedIconStyle.setBgColor(ColorPalette.colorHighlight);
        selectedIconStyle.setFgColor(ColorPalette.colorHighlight);
        selectedIconStyle.setAlignment(4);
        Stroke shadow = new Stroke(2.0F, 2, 0, 1.0F);
        selectedIconStyle.setBorder(RoundRectBorder.create().radius(0).opacity(10).shadow(shadow));
        selectedIconStyle.setBgTransparency(70);
        Style tabStyle = tabPane.getSelectedStyle();
        tabStyle.setBgTransparency(0);
        tabStyle.setMarginUnit((byte) 2);
        tabStyle.setMargin(0, 0, 0, 0);
        tabStyle.setFont(Font.create(64, 1, 0));
        tabStyle.setBgColor(ColorPalette.colorSteelBlue);
        tabStyle.setFgColor(ColorPalette.colorTeal);
        // createItemsTab and createFormTab use saveButton, cancelListButton and the form widgets,
        // so initComponents must already have run.
        Component itemsTab = createItemsTab();
        itemsTab.applyStyle(tabStyle);
        IconFactory.createMaterial('\ue3d0', iconStyle);
        IconFactory selectedItemsIcon = IconFactory.createMaterial('\ue3d0', selectedIconStyle);
        Component formTab = createFormTab();
        formTab.applyStyle(tabStyle);
        IconFactory.createMaterial('\ue3d1', iconStyle);
        IconFactory.createMaterial('\ue3d1', selectedIconStyle);
        // Every selection change goes to onTabChanged, which restyles the header buttons and the
        // title.
        tabPane.addSelectionListener((oldIndex, newIndex) -> onTabChanged(tabPane, oldIndex, newIndex));
        tabPane.addTab("", itemsTab);
        tabPane.addTab("", formTab);
        tabPane.getTabsContainer().setScrollVisible(true);
        tabPane.getTabsContainer().setScrollableX(false);
        tabPane.setTabIcon(0, selectedItemsIcon);
        // The header starts with tab 0 highlighted; loadInitialState selects tab 1 afterwards.
        updateTabButton(0, true);
        return tabPane;
    }

    private Button createAddButton() {
        Button button = new Button("Adicionar à Lista");
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorSteelBlue);
        iconStyle.setFgColor(Colors.white);
        iconStyle.setAlignment(4);
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Blank and zero quantities stop here with a notice, so only a non-zero number
                // reaches addToList.
                if (appliedQuantityField.getText() != null && !appliedQuantityField.getText().trim().equals("")) {
                    if (Double.parseDouble(appliedQuantityField.getText()) == 0.0) {
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                                "Atenção: A quantidade a apontar informada é zero.");
                        return;
                    }
                    addToList();
                    return;
                }
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                        "Atenção: A quantidade a apontar não foi informada.");
            }
        });
        return button;
    }

    private Button createReadLotButton() {
        Button button = new Button("");
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorTeal);
        iconStyle.setFgColor(Colors.white);
        iconStyle.setAlignment(4);
        button.setIcon(IconFactory.createMaterial('\uf206', iconStyle));
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // readCode uses the QR toggle widget. A non-blank result is trimmed into the code
                // field and processed like a typed code, and errors are shown as messages.
                ComponentFactory.readCode(useBarcodeCheckbox.getWidget(), new TextCallback() {
                    @Override
                    public void onError(String message) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, message);
                    }

                    @Override
                    public void onResult(String code) {
                        if (code != null && code.trim().length() > 0) {
                            String trimmed = code.trim();
                            barcodeField.setText(trimmed);
                            barcodeField.repaint();
                            getContentPane().relayout();
                            processBarcode();
                        }
                    }
                });
            }
        });
        return button;
    }

    private Button createCancelButton() {
        Button button = new Button("Cancelar");
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorSteelBlue);
        iconStyle.setFgColor(Colors.white);
        iconStyle.setAlignment(4);
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(150);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Discards the current entry, including pendingItem, and returns to the list
                // without touching items already added.
                clearForm(formPanel);
                tabs.setSelectedIndex(0);
                updateTabButton(0, true);
            }
        });
        return button;
    }

    private Button createCancelListButton() {
        Button button = new Button("Cancelar");
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(150);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Marks the screen as unsaved before running the current screen's back command.
                savedState = -1;
                Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
            }
        });
        return button;
    }

    private Button createEditProducerButton() {
        Button button = new Button("");
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorTeal);
        iconStyle.setFgColor(Colors.white);
        iconStyle.setAlignment(4);
        button.setIcon(IconFactory.createMaterial('\ue312', iconStyle));
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Opens the producer editor directly. fillFormFromRecord also opens it after
                // initialization when a lot search finds nothing.
                editProducer();
            }
        });
        return button;
    }

    private Button createSaveButton() {
        Button button = new Button("Salvar");
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                save();
            }
        });
        return button;
    }

    private Button createBarcodeButton() {
        Button button = new Button("");
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorTeal);
        iconStyle.setFgColor(Colors.white);
        iconStyle.setAlignment(4);
        button.setIcon(IconFactory.createMaterial('\ue8b6', iconStyle));
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Processes whatever was typed into the code field, through the same path a camera
                // read takes.
                processBarcode();
            }
        });
        return button;
    }

    private Button createSearchButton() {
        Button button = new Button("");
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorTeal);
        iconStyle.setFgColor(Colors.white);
        iconStyle.setAlignment(4);
        button.setIcon(IconFactory.createMaterial('\ue896', iconStyle));
        Style style = button.getAllStyles();
        style.setBorder(RoundRectBorder.create().radius(0).opacity(0).shadow(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.setFocusable(true);
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                searchMaterial();
            }
        });
        return button;
    }

    /**
     * Only 0 and 1 are valid, giving the list and new-item buttons. The panel's single child is
     * the Button2 that updateTabButton recolors.
     */
    private Panel createItemButtonPanel(int index) {
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setBgColor(ColorPalette.colorText);
        iconStyle.setFgColor(ColorPalette.colorText);
        iconStyle.setAlignment(4);
        Button2 tabButton;
        if (index == 0) {
            Icon icon = IconFactory.createMaterial('\ue896', iconStyle).scaled(100);
            tabButton = new Button2("Itens para Salvar", icon);
        } else if (index == 1) {
            Icon icon = IconFactory.createMaterial('\ue145', iconStyle).scaled(100);
            tabButton = new Button2("Novo Item", icon);
        } else {
            tabButton = null;
        }
        tabButton.setTextPosition(2);
        Style selectedStyle = tabButton.getSelectedStyle();
        selectedStyle.setFont(Font.create(64, 0, 8));
        selectedStyle.setFgColor(ColorPalette.colorText);
        selectedStyle.setBgColor(Colors.lightGray);
        Style pressedStyle = tabButton.getPressedStyle();
        pressedStyle.setFont(Font.create(64, 0, 8));
        pressedStyle.setFgColor(Colors.lightGray);
        pressedStyle.setBgColor(Colors.lightGray);
        tabButton.getAllStyles().setMarginUnit((byte) 2);
        tabButton.getAllStyles().setMargin(0, 0, 0, 0);
        tabButton.getAllStyles().setAlignment(4);
        tabButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The event source is compared with the first child of both header panels, so one
                // listener serves either button once both panels exist.
                if (event.getSource() == (Button2) saveItemsPanel.getComponentAt(0)) {
                    tabs.setSelectedIndex(0);
                } else if (event.getSource() == (Button2) newItemPanel.getComponentAt(0)) {
                    tabs.setSelectedIndex(1);
                }
            }
        });
        Panel panel = new Panel(new FlowLayout(4));
        panel.addComponent(tabButton);
        Style panelStyle = panel.getAllStyles();
        Stroke shadow = new Stroke(2.0F, 2, 0, 1.0F);
        panelStyle.setBorder(RoundRectBorder.create().radius(0).opacity(10).shadow(shadow));
        panelStyle.setPaddingUnit((byte) 2);
        panelStyle.setPadding(0, 0, 0, 0);
        panelStyle.setMarginUnit((byte) 2);
        panelStyle.setMargin(0, 0, 0, 0);
        // Marks the two panels as the first and last cells of the header row.
        if (index == 0) {
            panelStyle.setFirstInRow(1);
        } else if (index == 1) {
            panelStyle.setLastInRow(1);
        }
        panelStyle.setBgColor(ColorPalette.colorSteelBlue);
        panelStyle.setFgColor(ColorPalette.colorTeal);
        panelStyle.setBgTransparency(30);
        return panel;
    }

    private void editProducer() {
        // Captured before the editor is shown, so Back returns here.
        Screen current = Application.getInstance().getCurrent();
        Record data = ComponentFactory.toRecord(context.getRowView());
        // The editor gets a new PrescriptionMaterialPanel built from context's row view with this
        // screen passed in, plus the prescribed unit and material.
        PrescriptionMaterialPanel materialPanel = new PrescriptionMaterialPanel(professional, dataAccess, data, this, false, lossRecord, false);
        LotEntryForm editor = new LotEntryForm(professional, dataAccess, "Editar Fabricante", materialPanel, getUnit(), getScMaterial());
        editor.setBackCommand(new Action("Voltar") {
            @Override
            public void actionPerformed(ActionEvent event) {
                int result = editor.getStatus();
                // A status of -1 applies nothing. Any other status feeds the editor's producer id,
                // name, validity and quantity into fillFromProducer.
                if (result != -1) {
                    fillFromProducer(editor.getProducerId(), editor.getProducerName(), editor.getValidityMillis(), editor.getQuantity());
                }
                current.showBack();
            }
        });
        editor.show();
    }

    /**
     * Returns the 17 digit code with its EAN-13 check digit recomputed.
     */
    public static String withCheckDigit(String code) {
        // Needs exactly 17 characters whose first 13 and last 5 parse as longs; anything else
        // returns a string of zeros. The result inserts the check digit of the first 12 at
        // position 12, so 00000000000123456 becomes 000000000001723456.
        try {
            if (code.length() != 17) {
                throw new Exception("Acme EAN13/5 must be 17 digits");
            }
            Long.parseLong(code.substring(0, 13));
            Long.parseLong(code.substring(code.length() - 5));
        } catch (Exception e) {
            return "000000000000000000";
        }
        return code.substring(0, 12) + ean13CheckDigit(code.substring(0, 12)) + code.substring(code.length() - 5);
    }

    private int getAdmissionType() {
        // ADMISSIONTYPE must be non-null, because the Integer is unboxed to int.
        return (Integer) context.getValue("ADMISSIONTYPE");
    }

    /**
     * Moves the calendar to the last day of its month and returns the given field.
     */
    private int fieldAtEndOfMonth(Calendar calendar, int field) {
        // Moves the calendar passed in to day 1 of the next month, with December rolling into
        // January of the next year. It then steps back one day in milliseconds, leaving the
        // calendar on its month's last day; a 30-day month yields 30.
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (month == 11) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
            calendar.set(Calendar.MONTH, 0);
        } else {
            calendar.set(Calendar.MONTH, month + 1);
        }
        calendar.setTime(new Date(calendar.getTime().getTime() - 86400000));
        return calendar.get(field);
    }

    public static String ean13CheckDigit(String digits) {
        // Only a 12-character input gets a digit; any other length returns an empty string.
        int length = digits.length();
        if (length != 12) {
            return "";
        }
        int oddSum = 0;
        int evenSum = 0;
        for (int i = 0; i < length; i++) {
            char digit = digits.charAt(i);
            // Digits at even indexes are added once and digits at odd indexes three times.
            if (i % 2 == 0) {
                evenSum += Character.digit(digit, 10);
            } else {
                oddSum += Character.digit(digit, 10);
            }
        }
        // For 000000000001 the single 1 sits at odd index 11, so the sum is 3, the remainder 3,
        // and the check digit 7. A remainder of 0 gives 0.
        int remainder = (oddSum * 3 + evenSum) % 10;
        int check = remainder != 0 ? 10 - remainder : remainder;
        return new Integer(check).toString();
    }

    private Panel buildHeader() {
        Panel header = new Panel(BoxLayout.vertical());
        header.setScrollableY(false);
        header.setScrollableX(false);
        header.getAllStyles().setBgColor(Colors.white);
        header.getAllStyles().setFgColor(Colors.white);
        header.getAllStyles().setBgTransparency(255);
        Border line = Border.line(1, Colors.lightGray);
        Border none = Border.empty();
        header.getAllStyles().setBorder(Border.compound(line, line, none, none));
        // SCMATERIAL must be non-null for toString. The alternate name line is added only when it
        // is non-empty.
        String materialName = (String) context.getValue("SCMATERIALNAME");
        String alternateName = (String) context.getValue("ALTERNATENAME");
        Long scMaterial = (Long) context.getValue("SCMATERIAL");
        SpanLabel nameText = new SpanLabel(materialName + "  [Cód. Acme " + scMaterial.toString() + "]");
        nameText.getAllStyles().setMarginUnit((byte) 2);
        nameText.getAllStyles().setMargin(1, 1, 1, 1);
        nameText.getTextStyle().setFont(Font.create(64, 1, 8));
        nameText.getTextStyle().setFgColor(ColorPalette.colorText);
        header.add(nameText);
        if (alternateName != null && alternateName.length() > 0) {
            SpanLabel alternateText = new SpanLabel(alternateName);
            alternateText.getAllStyles().setMarginUnit((byte) 2);
            alternateText.getAllStyles().setMargin(0, 1, 1, 1);
            alternateText.getTextStyle().setFont(Font.create(64, 1, 8));
            alternateText.getTextStyle().setFgColor(ColorPalette.colorHighlight);
            header.add(alternateText);
        }
        return header;
    }

    /**
     * These readers cast context values by column name. A value of another type throws
     * ClassCastException, and null is returned as null.
     */
    private Long getScheduleOwnerId() {
        return (Long) context.getValue("IDPRESCHEDOWNERMAT");
    }

    private Long getPrescriptionItemId() {
        return (Long) context.getValue("IDPRESCRIPITEM");
    }

    private Long getPrescriptionMaterialId() {
        return (Long) context.getValue("IDPRESCRIPMAT");
    }

    private Long getPrescriptionNurseId() {
        return (Long) context.getValue("IDPRESCRIPNURSE");
    }

    private Long getPrescriptionScheduleId() {
        return (Long) context.getValue("IDPRESCRIPSCHED");
    }

    private Long getScheduleExecutionId() {
        return (Long) context.getValue("IDPRESCSCHEDEX");
    }

    private void loadCostCenters() {
        // Rows come ordered by NAME and each needs a non-null ID. A failure shows an error and
        // keeps whatever entries were added before it.
        costCenters = new LinkedHashMap<>();
        try {
            RecordSet centers = dataAccess.query("MGLBCOSTCENTER", null, "", "NAME");
            if (centers != null && centers.rows.size() > 0) {
                for (Record center : centers.rows) {
                    Long id = (Long) center.getField("ID").getValue();
                    String name = center.getField("NAME").getString();
                    costCenters.put(id.longValue(), name);
                }
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter centros de custo: " + e.getMessage());
        }
    }

    /**
     * Parses a GS1 DataMatrix code (prefixed "]d2") or a numeric label into a record with
     * material, lot and quantity; returns null when the code is not recognized.
     */
    private Record parseBarcode(String code) throws Exception {
        String normalized = code;
        IwMobileApp.getInstance().getConfig().getScanner().reset();
        // Codes carrying either of two alternative prefix markers are rewritten with
        // StringUtils.replaceAll before the ]d2 test.
        if (code.indexOf("\u00a8") > -1) {
            normalized = StringUtils.replaceAll(code, "\u00a8", "\\]d2");
        } else if (code.indexOf("[d2") > -1) {
            normalized = StringUtils.replaceAll(code, "\\[d2", "\\]d2");
        }
        String prefix = "]d2";
        if (!normalized.startsWith("]d2")) {
            prefix = null;
        }
        if (prefix != null && normalized.startsWith(prefix)) {
            // Literal <GS> text becomes ~, the separator the slicing below searches for.
            if (normalized.indexOf("<GS>") > -1) {
                normalized = StringUtils.replaceAll(normalized, "<GS>", "~");
            }
            // Reads up to 14 characters, from just after the first 01 up to index 19; with ]d2
            // directly followed by 01 that is characters 5 to 18. A leading 000000009 is cut,
            // leaving five digits for SCMATERIAL, while gtinRaw keeps the full text to locate what
            // follows.
            String gtin = normalized.substring(normalized.indexOf("01") + 2, 19);
            String gtinRaw = normalized.substring(normalized.indexOf("01") + 2, 19);
            if (gtin.startsWith("000000009")) {
                gtin = gtin.substring(9, gtin.length());
            }
            // Each later part skips a two-character prefix. For a tail
            // AA1234567~BB000000CC5~DD250, the material id is 1234567, the expiry 000000, the
            // sequence 5 and the amount 250, which becomes quantity 2.5.
            String afterGtin = normalized.substring(normalized.indexOf(gtinRaw) + 14, normalized.length());
            String materialId = afterGtin.substring(2, afterGtin.indexOf("~"));
            String afterMaterial = afterGtin.substring(afterGtin.indexOf("~") + 1, afterGtin.length());
            String expiry = afterMaterial.substring(2, 8);
            String afterExpiry = afterMaterial.substring(afterMaterial.indexOf(expiry) + 6, afterMaterial.length());
            String sequence = afterExpiry.substring(2, afterExpiry.indexOf("~"));
            String afterSequence = afterExpiry.substring(afterExpiry.indexOf("~") + 1, afterExpiry.length());
            String amount = afterSequence.substring(2, afterSequence.length());
            String patientId;
            // A further ~ ends the amount. What follows it, after a three-character prefix, is
            // read as IDPATIENT.
            if (amount.indexOf("~") > -1) {
                amount = afterSequence.substring(2, afterSequence.indexOf("~"));
                patientId = afterSequence.substring(afterSequence.indexOf("~") + 3, afterSequence.length());
            } else {
                patientId = null;
            }
            String quantity = Double.toString(Double.parseDouble(amount) / 100.0);
            DataField scMaterialField = new DataField("SCMATERIAL", "Long", Long.valueOf(Long.parseLong(gtin)));
            DataField idMaterialField = new DataField("IDMATERIAL", "Long", Long.valueOf(Long.parseLong(materialId)));
            DataField quantityField = new DataField("QUANTITY", "Double", Double.valueOf(Double.parseDouble(quantity)));
            DataField sequenceField = new DataField("SEQUENCE", "Integer", Integer.valueOf(Integer.parseInt(sequence)));
            DataField patientField = new DataField("IDPATIENT", "Long", null);
            if (patientId != null) {
                patientField = new DataField("IDPATIENT", "Long", Long.valueOf(Long.parseLong(patientId)));
            }
            DataField validityField = new DataField("VALIDITYDATE", "Date", null);
            // An expiry starting with 0 leaves VALIDITYDATE null. Otherwise its yyyyMM digits set
            // year and month, the day moves to that month's last day, and the field holds the
            // Calendar itself.
            if (!expiry.startsWith("0")) {
                Calendar validity = Calendar.getInstance();
                validity.set(Calendar.DAY_OF_MONTH, 1);
                validity.set(Calendar.YEAR, Integer.parseInt(expiry.substring(0, 4)));
                validity.set(Calendar.MONTH, Integer.valueOf(Integer.parseInt(expiry.substring(4, expiry.length()))).intValue() - 1);
                validity.set(Calendar.DAY_OF_MONTH, fieldAtEndOfMonth(validity, Calendar.DAY_OF_MONTH));
                validityField = new DataField("VALIDITYDATE", "Date", validity);
            }
            Record record = new Record();
            record.addField(scMaterialField);
            record.addField(idMaterialField);
            record.addField(quantityField);
            record.addField(validityField);
            record.addField(sequenceField);
            record.addField(patientField);
            return record;
        }
        // Any code without the ]d2 prefix is treated as a numeric label with its spaces removed.
        String digits = removeSpaces(normalized);
        if (digits.length() >= 17) {
            // 17 digits are taken as they are. A longer code passes only if withCheckDigit, given
            // it without position 12, puts the same digit back, which limits this to 18 digits
            // with a valid check digit at position 12.
            if (!(digits.length() == 17 ? digits : withCheckDigit(digits.substring(0, 12) + digits.substring(13))).equals(digits)) {
                return null;
            }
            // Applied after the check: a leading 9 becomes 0, so 912345 is read as SCMATERIAL
            // 12345.
            if (digits.startsWith("9")) {
                digits = "0" + digits.substring(1);
            }
            DataField scMaterialField = new DataField("SCMATERIAL", "Long", Long.valueOf(Long.parseLong(digits.substring(0, 6))));
            Long idMaterial;
            Double quantity;
            // With 17 digits, IDMATERIAL is digits 6-12 and the quantity digits 13-16. With 18
            // digits, IDMATERIAL is digits 6-11 plus digit 13, skipping the check digit at 12, and
            // the quantity is digits 14-17.
            if (digits.length() == 17) {
                idMaterial = new Long(Long.parseLong(digits.substring(6, 13)));
                quantity = new Double(Double.parseDouble(digits.substring(13)));
            } else {
                idMaterial = new Long(Long.parseLong(digits.substring(6, 12) + digits.substring(13, 14)));
                quantity = new Double(Double.parseDouble(digits.substring(14)));
            }
            Record record = new Record();
            record.addField(scMaterialField);
            record.addField(new DataField("IDMATERIAL", "Long", idMaterial));
            record.addField(new DataField("QUANTITY", "Double", quantity));
            return record;
        }
        // 13 digits starting with 8 must end in the check digit of the first 12. Digits 1-7 give
        // IDMATERIAL and digits 8-11 the quantity, with no SCMATERIAL.
        if (digits.length() == 13 && digits.startsWith("8")) {
            String checkDigit = ean13CheckDigit(digits.substring(0, 12));
            if (!digits.substring(12).equals(checkDigit)) {
                return null;
            }
            Long idMaterial = new Long(Long.parseLong(digits.substring(1, 8)));
            Double quantity = new Double(Double.parseDouble(digits.substring(8, 12)));
            Record record = new Record();
            record.addField(new DataField("SCMATERIAL", "Long", null));
            record.addField(new DataField("IDMATERIAL", "Long", idMaterial));
            record.addField(new DataField("QUANTITY", "Double", quantity));
            return record;
        }
        // 12 digits starting with 8 use the same positions, without any check digit.
        if (digits.length() == 12 && digits.startsWith("8")) {
            Long idMaterial = new Long(Long.parseLong(digits.substring(1, 8)));
            Double quantity = new Double(Double.parseDouble(digits.substring(8)));
            Record record = new Record();
            record.addField(new DataField("SCMATERIAL", "Long", null));
            record.addField(new DataField("IDMATERIAL", "Long", idMaterial));
            record.addField(new DataField("QUANTITY", "Double", quantity));
            return record;
        }
        // Any other form is unrecognized, and callers read null as "code not recognized".
        return null;
    }

    private String appendUnit(String label) {
        String unit = (String) context.getValue("MU");
        return label + (unit == null ? "" : "(" + unit + ")");
    }

    private Integer getMaterialPolicy() {
        return (Integer) context.getValue("MATERIALPOLICY");
    }

    private Integer getMedicamentType() {
        return (Integer) context.getValue("MEDICAMENTTYPE");
    }

    private String getUnit() {
        return (String) context.getValue("MU");
    }

    private RecordSet findByMaterial(long idMaterial) {
        // The Long passed in is unboxed, so it must be non-null; processBarcode checks this first.
        // Results are ordered by IDMATERIAL.
        String where = "IDMATERIAL = " + idMaterial;
        String filter = getScMaterial() != null ? where + " AND SCMATERIAL = " + getScMaterial() : where;
        return dataAccess.query("MCAPPRESCRIPMATMED", null, filter, "IDMATERIAL");
    }

    private RecordSet findByProducer(String producerId) {
        // The value goes into the SQL text with its quotes doubled. LIKE with no wildcard acts as
        // a case-insensitive equality, but % or _ in the lot text still act as wildcards.
        // getScMaterial must be non-null.
        String where = "PRODUCERID LIKE '" + escapeQuotes(producerId) + "' COLLATE NOCASE AND SCMATERIAL = " + getScMaterial().longValue();
        return dataAccess.query("MCAPPRESCRIPMATMED", null, where, "IDMATERIAL");
    }

    private RecordSet findByProducerAndName(String producerId, String producerName) {
        String where = "PRODUCERID LIKE '" + escapeQuotes(producerId) + "' COLLATE NOCASE AND PRODUCERNAME LIKE '" + escapeQuotes(producerName)
                + "' COLLATE NOCASE AND SCMATERIAL = " + getScMaterial().longValue();
        return dataAccess.query("MCAPPRESCRIPMATMED", null, where, "IDMATERIAL");
    }

    // doubles single quotes so the value stays inside its SQL literal
    private static String escapeQuotes(String value) {
        // L'7 becomes L''7, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    private RecordSet findMaterialsForAdmission() throws Exception {
        // The table is aliased A and all its columns are returned, sorted by material name,
        // quantity and producer name.
        String where = "SCMATERIAL = " + ((Long) context.getValue("SCMATERIAL")).longValue();
        String filter = context.getValue("IDADMISSION") != null
                ? where + " AND A.IDADMISSION = " + ((Long) context.getValue("IDADMISSION")).longValue() : where;
        return dataAccess.query("MCAPPRESCRIPMATMED A", "A.*", filter, "A.MATERIALNAME, A.QUANTITY, A.PRODUCERNAME");
    }

    private Double getQuantity() {
        return (Double) context.getValue("QUANTITY");
    }

    private Double parseQuantity(String code) throws Exception {
        // Returns the QUANTITY the code carries, already divided by 100 for the ]d2 form, or 1.0
        // for an unrecognized code.
        Record record = parseBarcode(code);
        if (record != null) {
            return (Double) record.getField("QUANTITY").getValue();
        }
        return new Double(1.0);
    }

    private Long getScMaterial() {
        return (Long) context.getValue("SCMATERIAL");
    }

    private Integer getSupplierResponsibility() {
        try {
            // Normalizes SUPPLIERRESPONS: the String "1" gives 1, a Double 2.7 gives 2, and an
            // Integer passes through. An absent column, a null, an unparsable string or any other
            // type, whose cast fails into the catch, gives 0, so callers never get null.
            if (context.hasColumn("SUPPLIERRESPONS")) {
                if (context.getValue("SUPPLIERRESPONS") != null) {
                    Object value = context.getValue("SUPPLIERRESPONS");
                    if (value instanceof String) {
                        return new Integer(Integer.parseInt((String) value));
                    }
                    if (value instanceof Double) {
                        return new Integer(((Double) value).intValue());
                    }
                    return (Integer) value;
                }
                return new Integer(0);
            }
            return new Integer(0);
        } catch (Exception e) {
            return new Integer(0);
        }
    }

    public Integer getSupplier() {
        // SUPPLIERMAT takes precedence over SUPPLIERMED. Null means neither is set, which
        // fillFormFromRecord treats like 0.
        if (context.getValue("SUPPLIERMAT") != null) {
            return (Integer) context.getValue("SUPPLIERMAT");
        }
        if (context.getValue("SUPPLIERMED") != null) {
            return (Integer) context.getValue("SUPPLIERMED");
        }
        return null;
    }

    public int getSavedState() {
        // Returns 1 once save reaches its final steps, and -1 otherwise, including after the list
        // Cancel button.
        return savedState;
    }

    /**
     * Mutable holder for one line to save. producer keeps the stock PRODUCERID, while producerId
     * or producerIdLoss end up holding the whole list line. After construction only the realized
     * quantity, the cost center fields and those two line fields change.
     */
    public class CacheItem {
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
         * Takes its arguments positionally, in field order. Neighbours of the same type, such as
         * producer, producerName, producerId and producerIdLoss, still compile if swapped, so
         * check the order when editing a call.
         */
        public CacheItem(Long scMaterial, Long idMaterial, Long idCostCenter, Long validityDate, Double labelQuantity,
                Double realizedQuantity, Double muFactor, Integer materialPolicy, Integer nonCompliance,
                String materialName, String producer, String producerName, String producerId, String producerIdLoss,
                String label, String mu, String costCenterName, String comment) {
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

        /**
         * Gives each stored copy its own object, so later changes to pendingItem do not reach
         * items already in the list. Boxed numbers are rebuilt. Strings are immutable and
         * String.toString returns the same instance, so they are shared.
         */
        @Override
        public CacheItem clone() {
            CacheItem copy;
            copy = new CacheItem(getScMaterial() == null ? null : Long.valueOf(getScMaterial().longValue()),
                    getIdMaterial() == null ? null : Long.valueOf(getIdMaterial().longValue()),
                    getIdCostCenter() == null ? null : Long.valueOf(getIdCostCenter().longValue()),
                    getValidityDate() == null ? null : Long.valueOf(getValidityDate().longValue()),
                    getLabelQuantity() == null ? null : Double.valueOf(getLabelQuantity().doubleValue()),
                    getRealizedQuantity() == null ? null : Double.valueOf(getRealizedQuantity().doubleValue()),
                    getMuFactor() == null ? null : Double.valueOf(getMuFactor().doubleValue()),
                    getMaterialPolicy() == null ? null : Integer.valueOf(getMaterialPolicy().intValue()),
                    getNonCompliance() == null ? null : Integer.valueOf(getNonCompliance().intValue()),
                    getMaterialName() == null ? null : getMaterialName().toString(),
                    getProducer() == null ? null : getProducer().toString(),
                    getProducerName() == null ? null : getProducerName().toString(),
                    getProducerId() == null ? null : getProducerId().toString(),
                    getProducerIdLoss() == null ? null : getProducerIdLoss().toString(),
                    getLabel() == null ? null : getLabel().toString(),
                    getMu() == null ? null : getMu().toString(),
                    getCostCenterName() == null ? null : getCostCenterName().toString(),
                    getComment() == null ? null : getComment().toString());
            return copy;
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

        /**
         * addToList overwrites this with the list line on non-loss records.
         */
        public void setProducerId(String producerId) {
            this.producerId = producerId;
        }

        public void setProducerIdLoss(String producerIdLoss) {
            this.producerIdLoss = producerIdLoss;
        }

        public void setRealizedQuantity(Double realizedQuantity) {
            this.realizedQuantity = realizedQuantity;
        }
    }
}
