/*
 * Shows the antimicrobial medications of a prescription next to the infection events already
 * recorded for an admission, with one PrescriptionPanel2 per medication and an optional site
 * filter. showPrescription drives everything: it rebuilds the button row, loads the admission's
 * events and their medications into infectionEvents and medicationItems, keeps only active
 * antimicrobial rows of the given prescription, adds a new item for each medication not yet
 * covered, and rebuilds the panels. Clicking a panel opens InfectionEventDialog over the shared
 * item list and event map, which may trigger a full reload. OK, Cancel and Exit close the window,
 * each with its own checks, and isCancelled reports Cancel.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.SelectionDialog;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import app.admission.BaseScreen;
import styles.StyleFactory;
import ui.Button;
import ui.IconFactory;
import ui.Panel;
import ui.TextField;
import app.pdf.StyledButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AntimicrobialControl extends BaseScreen {
    
    private ComponentFactory2 buttonFactory = new ComponentFactory2();
    
    private Session2 session = null;
    /**
     * Set by showPrescription; it picks Exit over Cancel in the button row and, on Exit, requires
     * every shown panel to have an alternate.
     */
    private boolean viewOnly = false;
    
    private Long admissionId = null;
    private Long professionalId = null;
    
    private Long prescriptionId = null;
    /**
     * Working prescription rows: the set returned by copyRecordSet, narrowed to active
     * antimicrobial rows and shrunk further when a dialog associates a row with an event.
     */
    private RecordSet prescription = null;
    private RecordSet savedPrescription = null;
    
    /**
     * Infection events of the admission keyed by event id; replaced on each load and handed to
     * every InfectionEventDialog.
     */
    private HashMap<Long, AntimicrobialEntry> infectionEvents = new HashMap<>();
    /**
     * Every item that can be shown: event medications from loadInfectionMedications, plus new
     * prescription medications that buildMedicationItems inserts at the front. refreshItems
     * applies the site filter to this list.
     */
    private ArrayList<InfectionEventRecord> medicationItems = new ArrayList<>();
    
    /**
     * Read once in the constructor. Values 0, 2 and 3 change which medications
     * buildMedicationItems skips and which get preselected; any other value makes it skip only
     * repeated medications.
     */
    private int appointMode = 0;
    /**
     * Medication ids of event medications preselected when selectOnInsert is set;
     * buildMedicationItems uses them to avoid a second, new item for those medications.
     */
    private ArrayList<Long> selectedMedicationIds = new ArrayList<>();
    
    private Panel itemsPanel = null;
    
    /**
     * Site picked in the filter panel, or null when no filter applies.
     */
    private Integer siteId = null;
    
    private Button cancelButton = null;
    private Button exitButton = null;
    private Panel buttonPanel = new Panel(new FlowLayout(4));
    
    /**
     * Panels made by the last refreshItems, so only items passing the site filter; the OK and Exit
     * checks and hasItemPanels look only at these.
     */
    private ArrayList<PrescriptionPanel2> itemPanels = new ArrayList<>();
    
    /**
     * Set only by Cancel.
     */
    private boolean cancelled = false;
    
    public AntimicrobialControl(Session2 session) {

        super("Controle Antimicrobiano");
        
        this.session = session;
        // The mode must be known before any data is shown; nothing is filled in until
        // showPrescription is called.
        this.loadAppointMode();
        this.buildLayout();
        
    }
    
    private boolean isExitAllowed() {
        return true;
    }
    
    /**
     * Rebuilds every panel from medicationItems and needs itemsPanel from buildLayout. Each click
     * listener captures its own record.
     */
    private void refreshItems() {
        
        this.itemPanels.clear();
        this.itemsPanel.removeAll();

        for (InfectionEventRecord record : this.medicationItems) {	       
            
            // An item is hidden only when a site is chosen and its entry names a different local
            // infection. Items without an entry or a local infection stay visible under any
            // filter. Example: siteId 3 hides an item with local infection 5 but keeps one whose
            // local infection is null.
            if (this.siteId != null && record.getCursor() != null && 
                    record.getCursor().getLocalInfection() != null &&
                    !record.getCursor().getLocalInfection().equals(this.siteId)) {
                
                continue;
            }
            
            PrescriptionPanel2 prescItem = new PrescriptionPanel2(this.session,
                        this.professionalId, record);

            this.itemPanels.add(prescItem);

            prescItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog gets the shared list and map, so it works on the same items and
                    // events this screen holds.
                    InfectionEventDialog infDialog = new InfectionEventDialog(session,
                            professionalId, record, medicationItems, infectionEvents);

                    infDialog.showDialog();

                    // An associated item is no longer a new prescription row, so its row leaves
                    // the working set and a later reload makes no new item for it.
                    if (infDialog.isAssociated()) {
                        Record rec = record.getRecord();
                        prescription.rows.remove(rec);
                    }

                    // A reload replaces events, items and preselected ids and passes the current
                    // working set to copyRecordSet again, so the row removed above stays out.
                    if (infDialog.isDataChanged()) {
                        showPrescription(admissionId, professionalId,
                                prescriptionId, prescription, viewOnly);
                    }

                    // The panels are rebuilt even without a reload, so they show whatever the
                    // dialog changed in the shared items.
                    refreshItems();

                }                        
            });

            this.itemsPanel.addComponent(prescItem);	
        }

        // Revalidation lays out the panels just added.
        this.getContentPane().revalidate();

    }
    
    private Panel buildItemsPanel() {
        Panel itemsPanel = null;
        
        itemsPanel = new Panel();
                
        itemsPanel = new Panel(new BoxLayout(2));
        itemsPanel.setScrollableY(true);
        
        return itemsPanel;
    }
    
    private Button createCancelButton() {
        Button cancelButton = null;

        cancelButton = buttonFactory.createLabel("Cancelar");
        
        ActionListener cancelButtonActionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The flag is set before closing so the caller can tell Cancel apart from OK or
                // Exit through isCancelled.
                cancelled = true;
                dispose();
            }             
        };	
        
        cancelButton.addActionListener(cancelButtonActionListener);

        return cancelButton;
    }
    
    private Button createExitButton() {
        Button exitButton = null;

        exitButton = buttonFactory.createLabel("Sair");
        
        ActionListener exitButtonActionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (viewOnly || isExitAllowed()) {
                    
                    // In view-only mode the window stays open while any shown panel lacks an
                    // alternate; the first such panel shows the warning and ends the handler.
                    if (viewOnly) {
                        for (PrescriptionPanel2 prescPanel : itemPanels) {
                            if (!prescPanel.hasAlternate()) {
                                MessageBox.show(MessageType.ATTENTION,
                    				DialogOptions.OK, "Acerte as pendências antes de sair");
                                return;
                            }
                        }
                    }
                    
                    dispose();
                }
            }             
        };	
        
        exitButton.addActionListener(exitButtonActionListener);
        
        return exitButton;
    }
    
    private Button createOkButton() {
        Button okButton = null;

        okButton = buttonFactory.createLabel("OK");
        
        ActionListener okButtonActionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // OK refuses to close while any shown panel is locked, in either mode; items
                // hidden by the site filter have no panel and are not checked.
                for (PrescriptionPanel2 prescPanel : itemPanels) {
                    if (prescPanel.isLocked()) {
                        MessageBox.show(MessageType.ATTENTION,
                    			DialogOptions.OK, "Acerte as pendências antes de sair");
                        return;
                    }
                }
                
                dispose();
            }             
        };	
        
        okButton.addActionListener(okButtonActionListener);
        
        return okButton;
    }
    
    /**
     * Reuses the single buttonPanel and clears it first, so repeated showPrescription calls do not
     * stack buttons. New Cancel and Exit buttons are made on each call, and OK always comes first.
     */
    private Panel buildButtonPanel() {
        
        buttonPanel.removeAll();
        
        this.cancelButton = createCancelButton();
        this.exitButton = createExitButton();
        
        buttonPanel.addComponent(this.createOkButton());
        
        if (this.viewOnly) {
            buttonPanel.addComponent(this.exitButton);
        } else {
            buttonPanel.addComponent(this.cancelButton);
        }
        
        return buttonPanel;
    }
    
    private Panel buildFilterPanel() {
        Panel filterPanel = null;

        filterPanel = new Panel();
        filterPanel.setLayout(new BorderLayout());

        IconFactory iconFactory = IconFactory.create('\uE8B6', 
                StyleFactory.getInstance().getComponentStyle("Button"));
        
        final TextField filterField = new TextField();
        // Read-only, so its text changes only through the site selection below.
        filterField.setReadOnly(true);
        filterField.setHint("Filtro / Sítio");
        
        StyledButton btnShowLetters = new StyledButton();
        btnShowLetters.setIcon(iconFactory);
        
        btnShowLetters.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                
                // The current siteId is passed in. A selected value sets the filter, and a null
                // selection clears both the filter and the field.
                SelectionDialog selectionDialog = new SelectionDialog(
                        session, "Sítio", null, "K_CAP_ANTIMICR_SITIO",
                        siteId, true, "NAME", false);
                
                selectionDialog.showDialog();
                
                if (selectionDialog.getSelectedValue() != null) {
                    Object letter = selectionDialog.getSelectedValue();

                    // The selected value's text must parse as an integer, because siteId is
                    // compared with the entries' local infection values.
                    siteId = Integer.parseInt(letter.toString());
                    filterField.setText(selectionDialog.getSelectedText());
                } else {
                    siteId = null;
                    filterField.clear();
                }

                // Only the panels are rebuilt; no data is reloaded.
                refreshItems();
            }            
        });
        
        filterPanel.addToRegion("Center", filterField);
        filterPanel.addToRegion("East", btnShowLetters);

        return filterPanel;        
        
    }
    
    /**
     * Order matters: rows are narrowed first so buildMedicationItems sees only active
     * antimicrobial rows, and panels are rebuilt last from the finished medicationItems.
     */
    private void applyPrescription(RecordSet prescSet) throws Exception {

        filterAntimicrobialRecords(prescSet);
        buildMedicationItems(prescSet);
        this.refreshItems();

    }

    /**
     * Makes a new item, with a fresh AntimicrobialEntry, for each medication in the narrowed
     * prescription that the checks below do not skip.
     */
    private void buildMedicationItems(RecordSet prescSet) throws Exception {
        
        List<Long> idMedicamentList = new ArrayList<Long>();
        // Filled only when prescriptionId is set; otherwise the list is empty.
        List presciptionMedicamentList = loadPrescribedMedicationIds();
        
        for (Record recPresc : prescSet.rows) {
            
            Long idMedicament = (Long) recPresc.getField("SCMEDICAMENT").getValue();
            
            // Medications already listed for the chosen mode are not added again
            if (appointMode == 0) {                
                if (selectedMedicationIds.contains(idMedicament))
                    continue;
            } else if (appointMode == 2 || appointMode == 3) {                
                // With a prescription id, modes 2 and 3 check the medications stored on that
                // prescription instead of the preselected ones. Example: prescription 10 holding
                // medications 7 and 9 skips rows for 7 and 9 even when no event lists them.
                if (prescriptionId == null) {
                    if (selectedMedicationIds.contains(idMedicament))
                        continue;
                } else {
                    if (presciptionMedicamentList.contains(idMedicament))
                        continue;                    
                }
            }
            
            // A medication repeated inside the prescription gets only one new item.
            if (idMedicamentList.contains(idMedicament))
                continue;
            else
                idMedicamentList.add(idMedicament);
            
            InfectionEventRecord record = new InfectionEventRecord();
            
            record.setRecord(recPresc);
            record.setMedicamentId((Long) recPresc.getField("SCMEDICAMENT").getValue());
            record.setMedicamentName(recPresc.getField("SCMEDICAMENTNAME").getText());
            
            // The entry belongs to this admission and user. Its prescription id is set from
            // professionalId, the same value loadInfectionMedications compares with
            // professionalId.
            AntimicrobialEntry entry = new AntimicrobialEntry(this.session);
            entry.setAdmissionId(admissionId);
            entry.setPrescriptionId(professionalId);
            entry.setUserId(session.getUserId());
            
            record.setCursor(entry);
            
            // Front insertion places new items before event items, in reverse order of the
            // prescription rows.
            this.medicationItems.add(0, record);            
            
        }
        
    }
    
    /**
     * Removes rows from prescSet in place. Only active rows whose ANTIMICROBIAL is 1 and whose
     * SCMEDICAMENT is set are kept; a null ANTIMICROBIAL counts as 0, so that row goes.
     */
    private void filterAntimicrobialRecords(RecordSet prescSet) throws Exception {
        
        int antimicr = 0;
        
        // Rows are removed through the iterator while the set is walked.
        for (Iterator<Record> iter = prescSet.rows.iterator(); 
                iter.hasNext();) {
            
            Record recPresc = iter.next();
            
            if (!recPresc.isActive()) {
                iter.remove();
                continue;
            }
            
            Long idMedicament = (Long) recPresc.getField("SCMEDICAMENT").getValue();
            
            antimicr = recPresc.getField("ANTIMICROBIAL").getValue() != null ?
                (Integer) recPresc.getField("ANTIMICROBIAL").getValue() : 0;
            
            if ((antimicr == 1) && (idMedicament != null)) {                
                continue;
            } else {
                iter.remove();
                continue;
            }
            
        }
    }
    
    /**
     * Distinct medication ids of the items stored under prescriptionId, queried from
     * CAPPRESCRIPITEM by IDPRESCRIPTION. Any failure is dropped and returns whatever was collected
     * so far, possibly an empty list.
     */
    private ArrayList loadPrescribedMedicationIds() {
        
        ArrayList presciptionMedicamentList = new ArrayList();
        
        if (this.prescriptionId != null) {
            
            try {
                
                RecordSet prescRst = new RecordSet();
                Record recordFilter = new Record();
                recordFilter.addField(new DataField("IDPRESCRIPTION", "Long",
                    this.prescriptionId));

                prescRst.addRow(recordFilter);        
                RecordSet medicamentRst = ComponentFactory.query(session, 
                        "CAPPRESCRIPITEM", new RecordSet(), prescRst, null);

                for (Record record : medicamentRst.rows) {
                    Long idMedicament = (Long) record.getField("SCMEDICAMENT").getValue();
                    if (idMedicament != null) {
                        if (!presciptionMedicamentList.contains(idMedicament))
                            presciptionMedicamentList.add(idMedicament);  
                    }
                }
                
            } catch (Exception ex) {}
            
        }
        
        return presciptionMedicamentList;
        
    }
    
    /**
     * Called once from the constructor; showPrescription rebuilds the button panel once viewOnly
     * is known.
     */
    private void buildLayout() {        
        this.setLayout(new BorderLayout());
        this.itemsPanel = this.buildItemsPanel();
        this.addToRegion("North", this.buildFilterPanel());
        this.addToRegion("Center", this.itemsPanel);
        this.addToRegion("South", this.buildButtonPanel());
    }
    
    /**
     * Replaces the event map for the admission. Medications are loaded only when at least one
     * event exists. With no events, medicationItems and selectedMedicationIds are left empty.
     */
    private void loadInfectionEvents(Long admissionId,
                boolean selectOnInsert) throws Exception {
        
        ArrayList<Long> eventIds = new ArrayList<>();
        this.infectionEvents = new HashMap<>();
        this.selectedMedicationIds = new ArrayList<>();
        this.medicationItems = new ArrayList<>();
        
        RecordSet inEventRsSchema = new RecordSet();

        RecordSet recordSetFilter = new RecordSet();
        Record recordFilter = new Record();
        recordFilter.addField(new DataField("IDADMISSION", "Long", 
                    admissionId));

        recordSetFilter.addRow(recordFilter);
        
        // Events are queried by IDADMISSION, and each becomes an AntimicrobialEntry keyed by its
        // id.
        RecordSet ieRS = ComponentFactory.query(this.session, "CAPINFECTEVENT",
                inEventRsSchema, recordSetFilter, null);

        for (Record record : ieRS.rows) {

            AntimicrobialEntry entry = new AntimicrobialEntry(this.session, record);
            this.infectionEvents.put(entry.getId(), entry);
            eventIds.add(entry.getId());

        }
        
        if (eventIds.size() > 0) {
            
            // One filter row per event id, so the medication query covers every event of the
            // admission.
            RecordSet eventRst = new RecordSet();
            
            for (Long idEv : eventIds) {
                
                Record recordFrag = new Record();
                recordFrag.addField(new DataField("IDINFECTEVENT", "Long", 
                        idEv));
                eventRst.addRow(recordFrag);
                
            }
            
            // Failures other than the service errors handled inside are dropped here. The events
            // stay loaded, and medicationItems may be partly filled.
            try {            
            
                loadInfectionMedications(eventRst, selectOnInsert);
            
            } catch (Exception ex) {}

        }
        
    }
    
    /**
     * Queries CapInfectEventMed for the given events through queryGrouped on SCMEDICAMENT and
     * IDINFECTEVENT, then attaches each row to its event's entry, orders the rows and optionally
     * preselects their medication ids.
     */
    private void loadInfectionMedications(
                    RecordSet eventDomain, boolean selectOnInsert) throws Exception {
                
        this.selectedMedicationIds = new ArrayList<>();
        this.medicationItems = new ArrayList<>();

        try {
            
            RecordSet ieItMdRS = ComponentFactory.queryGrouped(this.session, 
                        "CapInfectEventMed", "SCMEDICAMENT", "IDINFECTEVENT",
                false, eventDomain);

            for(Record record: ieItMdRS.rows) {

                Long idEvent = (Long) record.getField("IDINFECTEVENT").getValue();

                AntimicrobialEntry entry = this.infectionEvents.get(idEvent);
                InfectionEventRecord eventRecord = new InfectionEventRecord(record, 
                        this.infectionEvents.get(idEvent));
                
                // Items of the current professional come first
                if (this.professionalId != null && 
                        this.professionalId.equals(entry.getPrescriptionId())) {
                    
                    this.medicationItems.add(0, eventRecord);

                } else {

                    this.medicationItems.add(eventRecord);
                    
                }
                
                // In mode 3 only medications of events whose prescription id equals professionalId
                // are preselected; every other mode preselects all of them. Example: in mode 3
                // with professionalId 4, an event with prescription id 8 adds nothing.
                if (selectOnInsert) {
                    
                    if (this.appointMode == 3) {
                        if (this.professionalId != null && 
                            this.professionalId.equals(
                                this.infectionEvents.get(idEvent).getPrescriptionId())) {
                            
                            selectedMedicationIds.add(eventRecord.getMedicamentId());
                            
                        }
                    } else {
                        selectedMedicationIds.add(eventRecord.getMedicamentId());
                    }
                }
            }

        } catch (ServiceException ex) {
            // Service errors are shown to the user, and the lists keep what was gathered before
            // the failure.
            MessageBox.show(MessageType.ERROR,
                    DialogOptions.OK, ComponentFactory.formatError(ex.getError()));   
        }
    }
    
    /**
     * A missing or non-numeric parameter falls back to mode 0.
     */
    private void loadAppointMode() {
        
        try {
            
            String appointModeStr = CacheManager.getParameter(
                        this.session, "CAP_PRESC_CCID_ALWAYS_APPOINT", "0");
            appointMode = Integer.parseInt(appointModeStr);
            
        } catch(Exception ex) {
            appointMode = 0;
        }
        
    }
    
    /**
     * Entry point, also called again to reload when a dialog reports changed data.
     */
    public void showPrescription(Long admissionId, Long professionalId,
                    Long prescriptionId, RecordSet prescription, boolean viewOnly) {
        
        this.viewOnly = viewOnly;
        // Buttons are rebuilt as soon as viewOnly is set, so Exit or Cancel matches the mode.
        this.buildButtonPanel();
        
        this.admissionId = admissionId;
        this.professionalId = professionalId;
        this.prescriptionId = prescriptionId;
        
        try {
            
            // Preselection happens only when editing, in mode 2 or 3, and with no prescription id.
            // Example: viewOnly false, mode 3 and prescriptionId null give true; with
            // prescriptionId 12 the result is false, and buildMedicationItems then checks the
            // stored prescription items instead.
            boolean selectOnInsert = viewOnly ? false :
                                (appointMode == 2 || appointMode == 3) ? 
                                    (this.prescriptionId == null) :
                                        false;
            
            // Events must be loaded first, because buildMedicationItems reads the preselected ids
            // and prepends to the list this call creates.
            loadInfectionEvents(admissionId, selectOnInsert);
            this.prescription = ComponentFactory.copyRecordSet(prescription, 
                        false, true);

            this.applyPrescription(this.prescription);
            
        } catch (ServiceException ex) {
            MessageBox.show(MessageType.ERROR,
                    DialogOptions.OK, "Edição antimicrobianos: " + 
                            ComponentFactory.formatError(ex.getError()));   
            // The error detail is also printed to standard output.
            System.out.println(ex.getError().getDetail());
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR,
                    DialogOptions.OK, "Edição antimicrobianos: " + ex.getMessage());   
        }
        
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * True when the last rebuild made at least one panel, so the answer depends on the site filter
     * in force.
     */
    public boolean hasItemPanels() {
        
        return (this.itemPanels.size() > 0 );
        
    }
    

    /** The prescription window's name for showPrescription (CCID of a prescription). */
    public void load(Long admissionId, Long prescriptionId, Long previousId, RecordSet items, boolean viewOnly) {
        // Passes prescriptionId into showPrescription's professionalId slot and previousId into
        // its prescriptionId slot.
        showPrescription(admissionId, prescriptionId, previousId, items, viewOnly);
    }
}
