/*
 * Shows a prescription's medication groups for review and reordering, and saves their items back
 * through the FormConfig model. The constructor makes the Save and Exit buttons before the layout
 * appends them to the footer. It then builds a header from PrescriptionSummaryPanel and one
 * selectable row per group, each holding a PrescriptionSummaryPanel2 recorded in itemEditors. On
 * Save the rows are read in their shown order, every record of each group is copied with ITEM
 * renumbered, and the set goes to model.saveItems; on success the parent window's prescription is
 * cleared.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.prescription2.FormConfig.MedicationGroup;
import com.iw.mobile.IwMobileApp;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import app.admission.StatusPanel;
import styles.Border;
import ui.Button;
import ui.Panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class PrescriptionDialog3 extends StatusPanel {

    private Button saveButton;
    private Button exitButton;
    /**
     * Receives clearPrescription after a successful save.
     */
    private PrescriptionPanel3 parentWindow = null;	
    private ArrayList<Record> pendingRecords = new ArrayList<Record>();
    
    private FormConfig model = null;
    private HashMap<String,Object> options = null;
    
    Panel headerPanel = null;
    Panel itemsPanel = null;
    Panel footerPanel = null;
    
    /**
     * Maps each shown row to its editor so save can reach the records behind a row found by
     * position; loadItems rebuilds it.
     */
    private HashMap<SelectableRow, PrescriptionSummaryPanel2> itemEditors = new HashMap<>();

    Session2 session;
    
    public PrescriptionDialog3(Session2 session, String formName, PrescriptionPanel3 _parentWindow, FormConfig _model, 
                                HashMap<String,Object> _options) {

        this.setTitle(formName);

        this.session = session;

        this.parentWindow = _parentWindow;
        this.model = _model;
        this.options = _options;

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        this.setScrollableY(false);

        // The buttons must exist before buildLayout appends them to the footer.
        createButtons();

        buildLayout();

        afterInit();

    }

    private Button createExitButton() {
        
        Button button = new Button("SAIR");

        ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Leaves without saving.
                getNavigator().goBack(null);
            }  
        };
        
        button.addActionListener(actionListener);

        return button;	
    }

    private Button createSaveButton() {

        Button button = new Button("SALVAR");
        button.setPrimary(true);

        ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    // The window goes back whenever save returns, including when save stopped
                    // early because the model was not editable, was closed, or the confirmation
                    // was declined. Exceptions show a message and keep the window open.
                    save(event);
                    getNavigator().goBack(null);
                } catch (Exception e) {
                    MessageBox.show(MessageType.ERROR,
                            DialogOptions.OK, "Salva da prescrição: " + e.getMessage());
                }
            }  
        };
        
        button.addActionListener(actionListener);

        return button;	
    }

    /**
     * Header, items and footer go to the north, center and south of the content pane; the items
     * panel scrolls vertically and keeps a bottom margin below its last row.
     */
    private void buildLayout() {

        // MONTA CABEÇALHO
        
        this.headerPanel = new Panel(new BorderLayout());
        
        this.headerPanel.getStyle().setBorder(Border.createLine(1, Colors.black));
        this.headerPanel.getStyle().setPaddingBottom(5);
        
        this.footerPanel = new Panel(new FlowLayout(4));
        footerPanel.append(this.saveButton);
        footerPanel.append(this.exitButton);
        this.footerPanel.getStyle().setBorder(Border.createLine(1, Colors.black));

        Panel panel = this.getContentPane();
        panel.setLayout(new BorderLayout());

        this.itemsPanel = new Panel();
        itemsPanel.setLayout(new BoxLayout(2));
        itemsPanel.getStyle().setMarginBottom(50);
        itemsPanel.setScrollableY(true);

        panel.putInRegion("North", headerPanel);
        panel.putInRegion("Center", itemsPanel);
        panel.putInRegion("South", footerPanel);

        // Both methods clear and fill panels, so they run only after the panels exist.
        this.buildHeader();
        this.loadItems();

    }
    
    private void afterInit() {}

    private void createButtons() {
        
        this.saveButton = createSaveButton();
        this.exitButton = createExitButton();
        
    }
    
    /**
     * Works only for an editable model. A closed model shows message 6368 and stops; otherwise
     * message 6369 must be confirmed before anything is saved.
     */
    public void save(ActionEvent event) {
        
        if (this.model.isEditable()) {
            
            if (this.model.isClosed()) {
                
                MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6368);
                return;
                
            } else {
                
                if (MessageBox.showMessage(MessageType.CONFIRMATION,
                        DialogOptions.OK_CANCEL, 6369)) {
                    
                    RecordSet updsRst = new RecordSet();
                    int itemCount = itemsPanel.getComponentCount();
                    
                    int sequence = 0;
                    
                    // Items are renumbered in the order they are shown
                    for (int i = 0; i < itemCount; i++) {
                        
                        // All records of one group share the group's number. Example: with three
                        // rows where the second group holds two records, both of those get ITEM 2
                        // and the third group's record gets ITEM 3.
                        sequence++;
                        // Every child of itemsPanel is a SelectableRow added by loadItems, so the
                        // cast and the editor lookup rely on itemsPanel being filled only there.
                        SelectableRow row = (SelectableRow) itemsPanel.getComponentAt(i);
                        PrescriptionSummaryPanel2 editor = itemEditors.get(row);
                        
                        for (Record record : editor.getTable().getData().rows) {
                            
                            Record newRecord = ComponentFactory.copyRecord(
                                        record, false, false);

                            // Every copied row also carries _REORDER set to 1.
                            newRecord.addField(new DataField(
                                    "_REORDER", "Integer", new Integer(1)));
                            newRecord.getField("ITEM").setIntValue(sequence);

                            // Each copy is flagged modified on ID, the ordering and key fields and
                            // the underscore markers, whether or not their values changed.
                            newRecord.getField("ID").setModified(true);

                            newRecord.getField("ITEM").setModified(true);
                            newRecord.getField("SUBITEM").setModified(true);
                            newRecord.getField("REFERENCE").setModified(true);
                            newRecord.getField("IDPRESCRIPTION").setModified(true);
                            newRecord.getField("_NEWROW").setModified(true);
                            newRecord.getField("_KEYNAME").setModified(true);
                            newRecord.getField("_REORDER").setModified(true);
                            
                            updsRst.addRow(newRecord);                        
                        }
                    }
                    
                    // DURATION_X is dropped from the whole set before it is saved.
                    ComponentFactory.removeColumn(updsRst, "DURATION_X");
                    
                    // The parent is cleared only when saveItems reports success.
                    if (this.model.saveItems(updsRst))
                        this.parentWindow.clearPrescription(null);
                }
            }
        }
    }
    
    /**
     * Rebuilds rows and itemEditors from model.getGroups(). A TreeMap yields its keys in ascending
     * order, so rows appear sorted by group key and save numbers them in that order.
     */
    public void loadItems() {
        
        this.itemsPanel.removeAll();
        this.itemEditors = new HashMap<>();
        
        TreeMap<String,MedicationGroup> groups = this.model.getGroups();
                
        for (String key: groups.keySet()) {
            
            MedicationGroup medGroup = groups.get(key);
            
            PrescriptionSummaryPanel2 editor = 
                        new PrescriptionSummaryPanel2(this.session, model, medGroup);
            
            if (model.isGrouped() && medGroup.getType() != 1) {
                medGroup.getType();
            }
            
            this.itemsPanel.setScrollVisible(true);

            SelectableRow row = new SelectableRow();
            row.setSelectable(true);
            row.addToRegion("Center", editor);
            row.getStyle().setPaddingTop(15);
            row.getStyle().setPaddingBottom(15);             
            
            this.itemEditors.put(row, editor);
            this.itemsPanel.addComponent(row);	
        }
        
        this.refresh();
        
    }
    
    /**
     * Replaces the header with one bordered row holding a PrescriptionSummaryPanel for the whole
     * model.
     */
    public void buildHeader() {
        
        this.headerPanel.removeAll();
        
        SelectableRow row = new SelectableRow();
        
        row.getStyle().setBorder(Border.createPlainLine(1));
        row.addToRegion("Center", new PrescriptionSummaryPanel(this.session,
                            this.model));
        
        this.headerPanel.addToRegion("Center", row);
        
    }
    
}
