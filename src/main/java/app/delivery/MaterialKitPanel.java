/*
 * Shows the material balances of the storage area (kit) linked to the session's professional, lets
 * the user enter quantities to consume, and posts them as material movements followed by a
 * notification message. The constructor builds the header, a scrollable grid and a button footer,
 * then loads the kit record synchronously and, when one is found, starts an asynchronous balance
 * query through reloadBalances. The query's callback passes the result to showSearchResults, which
 * uses buildRows to make one row per balance record and connects each row's tap listeners to
 * toggleDetails and editQuantity. Three maps shared by these methods link each selectable row to
 * its record, its row panel and its quantity field, and every reload clears them. Saving collects
 * the rows with a positive quantity through getSelectedMaterials, sends them in saveMovements,
 * reloads the balances and then calls sendNotification.
 */
package app.delivery;

import static com.iw.mobile.ColorPalette.colorForestGreen;
import static com.iw.mobile.ColorPalette.colorNavy;
import static com.iw.mobile.ColorPalette.colorSteelBlue;
import static com.iw.mobile.ColorPalette.colorTeal;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;

import app.admission.StatusPanel;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.SettingsHandler;

import com.iw.mobile.IwMobileApp;

import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

import util.IOUtils;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.RoundRectBorder;
import styles.Style;
import styles.StyleFactory;

import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Action;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MaterialKitPanel extends StatusPanel {
	/**
	 * Holds the last response map from the balance query or from the save call; it is set to null
	 * when the balance query fails.
	 */
	private Map<String, RecordSet> resultSets;
	/**
	 * Row panels from buildRows, in the same order as the records of the last balance result;
	 * detailPanels holds child 1 of the row at each index.
	 */
	Panel[] rows;
	Panel[] detailPanels;
	public final int unset = -1;
	/**
	 * Id, name and kit type of the storage area read by loadKitRecord; storageAreaId stays null
	 * when no kit record was found, and reloadBalances checks it before querying.
	 */
	private Long storageAreaId = null;
	private String storageAreaName = null;
	private DialogFactory state = new DialogFactory();
	/**
	 * Maps each SelectableRow to its balance Record; editQuantity and getSelectedMaterials find
	 * records through it, and the edits written into the record are what saveMovements sends.
	 */
	LinkedHashMap rowEntries = new LinkedHashMap();
	/**
	 * Maps each row panel made in buildRows to the SelectableRow created with it, so
	 * showSearchResults can find the wrapper for a row.
	 */
	private LinkedHashMap panelRows = new LinkedHashMap();
	/**
	 * Maps each SelectableRow to the text component showing its quantity to consume;
	 * getPositiveQuantity parses it and editQuantity rewrites it.
	 */
	LinkedHashMap quantityFields = new LinkedHashMap();
	/**
	 * Field initializers run before the constructor body, so these icons exist by the time
	 * buildDetailPanel and toggleDetails swap them on a details button.
	 */
	Icon showIcon = this.createIconButton('\ue315');
	Icon hideIcon = this.createIconButton('\ue313');
	api.Session2 session;
	private Button2 searchButton;
	private Button2 saveButton;
	private SettingsHandler settingsPanel;
	private Button2 settingsButton;
	Panel grid;
	private Integer kitType = null;
	
	public MaterialKitPanel(api.Session2 session, String _panelTitle) {
		this.session = session;

		this.setTitle(_panelTitle);
		// The buttons are created before the layout because the footer panel below adds them
		// directly.
		this.searchButton = this.createSearchButton();
		this.saveButton = this.createSaveButton();
		this.settingsPanel = new SettingsHandler();
		this.settingsButton = createSettingsButton();

		Border border = Border.border(1, graphics.Colors.lightGray);
		Border zero = Border.empty();
		Panel headerPanel = new Panel(BoxLayout.createDefault());
		headerPanel.getStyle().setSpacing(Border.of(zero,border,zero,zero));
		headerPanel.getStyle().setHorizontalAlignment((byte) 2);
		headerPanel.getStyle().setInsets(0,2,1,1);
		headerPanel.addChild(this.createHeaderPanel());

		grid = new Panel(BoxLayout.createDefault());
		this.grid.setScrollable(true);

		saveButton.setEnabled(true);
		// One row with three columns, holding the search, save and settings buttons in that order.
		Panel buttonsPanel = new Panel(new GridLayout(1,3));
		Style style = buttonsPanel.getStyle();
		style.setHorizontalAlignment((byte) 2);
		style.setInsets(0,1,1,1);
		Panel footerPanel = new Panel(new BorderLayout());
		footerPanel.getStyle().setSpacing(Border.of(border,zero,zero,zero));
		footerPanel.getStyle().setHorizontalAlignment((byte) 2);
		footerPanel.getStyle().setInsets(1,0,0,0);
		buttonsPanel.addChild(this.searchButton);
		buttonsPanel.addChild(this.saveButton);
		buttonsPanel.addChild(this.settingsButton);
		footerPanel.addToRegion("Center",buttonsPanel); //buttons

		// The layout is complete before the kit is loaded because reloadBalances clears and fills
		// grid, which must already exist.
		this.setLayout(new BorderLayout());
		this.addToRegion("North", headerPanel);
		this.addToRegion("Center", this.grid);
		this.addToRegion("South", footerPanel);
		// The kit lookup is synchronous; when it returns null (no record or a failed call), the
		// fields stay null and no balance query starts, so a later search only shows the no-kit
		// message.
		Record kit = this.loadKitRecord();
		
		if (kit != null) {
			// These casts assume the service returns ID as a Long and KitType as an Integer; any
			// other type throws ClassCastException out of the constructor.
			this.storageAreaId = (Long) kit.getField("ID").getValue();
			this.storageAreaName = kit.getField("Name").getString().toString();
			this.kitType = (Integer) kit.getField("KitType").getValue();
			this.reloadBalances();
		} 
	}
	
	/**
	 * Returns the quantity typed for a row only when it is above zero, else null; e.g. "2.5" gives
	 * 2.5, while "0", the starting text set in buildRows, gives null. A row missing from
	 * quantityFields gives null, and text that Double.parseDouble cannot read throws
	 * NumberFormatException to the caller.
	 */
	private Double getPositiveQuantity(SelectableRow selectableRow) {
	  	if (this.quantityFields.containsKey(selectableRow)) {
	  		Button2 txtQuantity = (Button2) this.quantityFields.get(selectableRow);
	  		double quantity = Double.parseDouble(txtQuantity.getText());
	  		if (quantity > 0) {
	  			return(new Double(quantity));
	  		}
	  	}	
		return(null);
	}  


/**
 * Fetches the kit record for the session's professional through a generic record query filtered on
 * the professional id, and uses only the first returned record. Service errors and other
 * exceptions are shown in a message box and yield null instead of propagating.
 */
private Record loadKitRecord() {
	
	Record kit = null;
	try {
		Record filterRecord = new Record();
		filterRecord.add(new DataField("A.IDPROFESSIONAL", "Long", this.session.getProfessionalId()));

		RecordSet filterSet = new RecordSet();
		filterSet.add(filterRecord);	
		RecordSet rs;
		Map<String,Object> params = new HashMap();
		params.put("ID", 0L);
		params.put("FormID",1405L);
		params.put("KeyIndex",1);
		params.put("rsFilter",filterSet);
		params.put("rsInput",new RecordSet());
		// Synchronous call on the active service; the records come back under the rsResult key.
		Map<String, RecordSet> result = IwMobileApp.getInstance().getActiveService().invoke("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params);						
		rs = result.get("rsResult");
		
		// A null or empty result leaves kit null, which the constructor treats as "no kit".
		if (rs != null && rs.records.size() > 0) {
			kit = rs.records.get(0);
		} 
	} catch (ServiceException exception) {
		MessageBox.show(MessageType.ERROR, DialogOptions.OK,exception.getError().getMessage());
	} catch (Exception exception) {
		MessageBox.show(MessageType.ERROR, DialogOptions.OK,exception.getMessage());		
	}	
	return(kit);
}

/**
 * Clears the three row maps and the grid first so old rows cannot be matched with new records,
 * then asks asynchronously for the balance records of the kit's storage area. The callback
 * replaces the loading indicator with result rows on success or empties the grid on error, and
 * both paths hide the screen's loading state.
 */
private void reloadBalances() {
	// Without a kit there is nothing to query; the user is told, and the grid and maps are left as
	// they are.
	if (this.storageAreaId == null) {
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Profissional " + this.session.getProfessionalLabel() + " não possui kit associado a ele.");
		return;		
	}
	this.quantityFields.clear();
	this.panelRows.clear();
	this.rowEntries.clear();	
	this.grid.removeAll();
	this.grid.revalidate();
	Record consumption = new Record();
	DataField consumptionStorageAreaId = new DataField("IDStorageArea", "Long", this.storageAreaId);
	DataField consumptionKitType = new DataField("KitType", "Long", this.kitType);
	DataField consumptionType = new DataField("DetailMaterial", "Integer", 1);
	DataField consumptionSto = new DataField("DetailStorageArea", "Integer", 0);
	// Together these two fields ask for records whose balance compares greater than 0, so items
	// with no stock are not listed.
	DataField consumptionBalOper = new DataField("HavingBalance", "String", ">");
	DataField consumptionBalValue = new DataField("HavingValue", "Double", 0);
	
	consumption.add(consumptionStorageAreaId);
	consumption.add(consumptionKitType);
	consumption.add(consumptionType);
	consumption.add(consumptionSto);
	consumption.add(consumptionBalOper);
	consumption.add(consumptionBalValue);
	
	RecordSet filterSet = new RecordSet();
	filterSet.add(consumption);
	Map<String,Object> params = new HashMap();
	params.put("rsFilter",filterSet);
	params.put("rsInput",new RecordSet());
	params.put("rsSccColumn",new RecordSet());//empty
	params.put("rsSccCode",new RecordSet());//empty
	params.put("rsSccAddress",new RecordSet());//empty
	ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>(){
		@Override
		public void onError(ServiceError error) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
			// Clearing resultSets and the grid removes the loading indicator along with any rows
			// whose records no longer match.
			MaterialKitPanel.this.resultSets = null;						
			MaterialKitPanel.this.grid.removeAll();
			MaterialKitPanel.this.grid.revalidate();
			MaterialKitPanel.this.getScreen().hideLoading();
		}
		
		@Override
		public void onSuccess(Map<String, RecordSet> response) {
			// removeAll drops the loading indicator before showSearchResults adds the rows.
			MaterialKitPanel.this.grid.removeAll();
			MaterialKitPanel.this.resultSets = response;
			if(MaterialKitPanel.this.resultSets != null) {
				RecordSet result = (RecordSet)MaterialKitPanel.this.resultSets.get("rsResult");
				MaterialKitPanel.this.showSearchResults(result);
			} else {
				// A failing toast is swallowed so it cannot stop hideLoading below from running.
				try {
					toast.Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();					
				} catch (Exception error) {};
			}
			MaterialKitPanel.this.getScreen().hideLoading();
		}
	};
	this.showLoadingIndicator();
	// The online state only chooses the toast text; the same asynchronous call is made in both
	// cases.
	boolean online = this.session.isOnline();
	try {
		if (online) {
			toast.Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
		} else {
			toast.Toast.makeText(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 1).show();			
		}
	} catch (Exception error) {};
	// Returns at once; the rows appear when the callback runs.
	this.session.invokeAsync("BOGetMatExec", "MtsGetExeMaterial", "GetBalance", params, callback);
}

/**
 * Sends one message through a synchronous service call. The parameter set holds one record per
 * text value, in the order patient, storage area, professional, event date and material list, each
 * tagged with the admission id as reference and entity type 1; the message id goes alone in
 * rsInput. Exceptions propagate to saveMovements, which reports them without undoing the save.
 */
private void sendNotification(String _notificationID, RecordSet materials) throws Exception {
	String patientInfo = this.session.getAdmissionId() + " - " +  this.session.getPatientName();
	String storageAreaInfo = this.storageAreaId.toString() + " - " + this.storageAreaName;
	String professionalInfo = this.session.getProfessionalId() + " - " +  this.session.getProfessionalName();
	// The date comes from the first material record only; saveMovements stamps every record with
	// the same time, so any record would give the same value. An empty set would throw here.
	String data = IwMobileApp.getInstance().formatDateTime((Date) materials.records.get(0).getField("EventDate").getValue());

 	DataField patientField = new DataField("VALUE", "String", patientInfo);
	DataField storageAreaField = new DataField("VALUE", "String", storageAreaInfo);
	DataField professionalField = new DataField("VALUE", "String", professionalInfo);
	DataField dataField = new DataField("VALUE", "String", data);
	DataField entityType = new DataField("IDMSGENTITYTYPE", "Long", 1);
	DataField entityId = new DataField("IDREFERENCE", "Long",this.session.getAdmissionId());
	RecordSet rsParam = new RecordSet();
	
	Record patientRecord = new Record();
	patientRecord.add(patientField);
	patientRecord.add(entityId);
	patientRecord.add(entityType);
	rsParam.add(patientRecord);
	Record storageAreaRecord = new Record();
	storageAreaRecord.add(storageAreaField);
	storageAreaRecord.add(entityId);
	storageAreaRecord.add(entityType);
	rsParam.add(storageAreaRecord);
	Record professionalRecord = new Record();
	professionalRecord.add(professionalField);
	professionalRecord.add(entityId);
	professionalRecord.add(entityType);
	rsParam.add(professionalRecord);
	Record eventDateRecord = new Record();
	eventDateRecord.add(dataField);
	eventDateRecord.add(entityId);
	eventDateRecord.add(entityType);
	rsParam.add(eventDateRecord);
	
	// Adds one text block per material; e.g. Quantity 2.0, MU "un" and name "Gauze" append
	// "\nQtde.: 2.0 un / Gauze\n". Quantity must be a Double, or the cast throws.
	Iterator<Record> it = materials.records.iterator();
	String toType = "";
	while (it.hasNext()) {
		Record target = it.next();
		toType += "\n" + "Qtde.: " + ((Double) target.getField("Quantity").getValue()).toString()  + " " + target.getField("MU").getString().toString() + " / " + target.getField("SCMaterialName").getString().toString() + "\n";
	}
	DataField toTypeField = new DataField("VALUE", "String", toType);
	Record toTypeRecord = new Record();
	toTypeRecord.add(toTypeField);
	toTypeRecord.add(entityId);
	toTypeRecord.add(entityType);
	rsParam.add(toTypeRecord);
	DataField notificationId = new DataField("IDMESSAGE", "String", _notificationID);
	Record notificationRecord = new Record();
	notificationRecord.add(notificationId);
	RecordSet rsInput = new RecordSet();
	rsInput.add(notificationRecord);
	Map<String,Object> params = new HashMap();
	params.put("rsInput",rsInput);
	params.put("rsParam",rsParam);
	this.session.invoke("BOSetIfrExec",  "MtsSetExeMessage", "SendMessage", params);
}

	
	/**
	 * Fills the grid with an animated image row while the balance query runs; if reading the image
	 * fails, the error is only printed, the grid stays empty, and revalidate still runs.
	 */
	private void showLoadingIndicator() {
		try {
			this.grid.removeAll();
			InputStream pngis = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
	        grid.addChild(BoxLayout.createHorizontal(new Button2(" "), new GifPanel(IOUtils.readBytes(pngis, 1177720))));
		 } catch (IOException oops) {
			System.out.println(oops.getMessage());
		}
		this.revalidate();
	}

  /**
   * Does nothing for a null or empty result, and a first record carrying an Error field is
   * reported with no rows built. Otherwise it pairs each record with the row buildRows made at the
   * same index, puts the row into its SelectableRow, adds the details button and listeners, and
   * stores the SelectableRow-to-record mapping used by editing and saving.
   */
  private void showSearchResults(RecordSet result) {
    if(result != null && !result.records.isEmpty()) {
   	if (result.records.get(0).getField("Error") != null) {
   		 MessageBox.show(MessageType.ERROR, DialogOptions.OK,"Erro na execução da pesquisa.\n[" + result.records.get(0).getField("Error").getString() + "]");
   		 return;
   	} 
    	
	  this.rows = this.buildRows(result);
      this.detailPanels = null;// se = null => não expansível
      if(this.rows != null && this.rows.length > 0) {
        this.detailPanels = new Panel[this.rows.length];
		for(int i = 0; i < this.rows.length; ++i) {
          	// Child 1 is the right panel with balance, lot and validity, because buildRows adds
          	// the left panel first and the right panel second; changing that order would make a
          	// different panel expandable.
          	Panel osInfoDetail = (Panel)this.rows[i].getChild(1);
          	this.detailPanels[i] = osInfoDetail;
        }
      }

	  // j indexes rows in step with the record iterator, which holds because buildRows made the
	  // array from the same records in the same order.
	  int j = 0;
      for (Iterator it = result.records.iterator(); it.hasNext(); j++) {
      	Record target = (Record)it.next();
      	// Each record gains EditedQuantity set to 0.0; editQuantity reads it and saveMovements
      	// sends it as the movement quantity.
      	target.add(new DataField("EditedQuantity","Double", Double.valueOf(0.0)));// initialize <Quantidade> records
        final Panel row = this.rows[j];
        final SelectableRow selectableRow = (SelectableRow)this.panelRows.get(row);
        selectableRow.setContent(row);
        selectableRow.appendToRegion("Center", row);
        selectableRow.setStyleName("Label");
        selectableRow.getStyle().setWidth(0);
        row.getStyle().setWidth(30);

        final Component detailsPanel;
        if (this.detailPanels != null && this.detailPanels.length != 0) {
            detailsPanel = this.detailPanels[j];
        } else {
            detailsPanel = null;
        }
        Button2 detailsButton = ComponentFactory.createButton(true, "Ver detalhes",colorTeal);
        if (detailsPanel != null) {
            detailsPanel.setSelected(false);
            detailsPanel.setExpanded(true,false);
            Panel detailButtonPanel = this.buildDetailPanel(detailsButton);
            row.append(detailButtonPanel);
        }
        // Both listeners share the row's command: toggleDetails marks a tap on the details button
        // as "details", and editQuantity returns early on that command, so such a tap does not
        // open the quantity dialog.
        selectableRow.addActionListener(event -> this.toggleDetails(selectableRow, detailsButton, detailsPanel, event));
        selectableRow.addRefreshListener(event -> this.editQuantity(selectableRow, event));
        this.grid.append(selectableRow);
        this.rowEntries.put(selectableRow, target);
      }
      this.grid.repaint();
    } 
  }

  // expands or collapses the details when the details button of the row was tapped
  private void toggleDetails(SelectableRow selectableRow, Button2 detailsButton, Component detailsPanel, ActionEvent event) {
    // Each tap first resets the command to "select". Only a tap that lands on the details button
    // switches it to "details", flips the panel's selected flag and sets its expanded state to the
    // inverse of that flag; the button then shows hideIcon while the panel is selected and
    // showIcon otherwise.
    if (this.detailPanels != null && this.detailPanels.length > 0) {
      Component tapped = selectableRow.getChildAt(event.getX(), event.getY());
      selectableRow.setCommand(new Action("select"));
      if (tapped == detailsButton) {
        selectableRow.setCommand(new Action("details"));
        detailsPanel.setSelected(!detailsPanel.isSelected());
        detailsPanel.setExpanded(!detailsPanel.isSelected(), false);
        if (detailsPanel.isSelected()) {
          detailsButton.setIcon(this.hideIcon);
        } else {
          detailsButton.setIcon(this.showIcon);
        }
        detailsButton.revalidate();
      }
    }
    this.grid.repaint();
  }

  /**
   * Opens a dialog that sets a row's quantity to consume, passing the record's balance (Quantity)
   * and its current edit. An EditedQuantity whose integer part is 0 opens the dialog with no
   * preset value, so 0.0 and 0.5 both give null, while 3.0 is passed on. A dialog result of 0
   * leaves everything unchanged. Otherwise the new quantity goes into the record, which
   * saveMovements sends, and into the row's text, which getSelectedMaterials reads, so the two
   * stay in agreement.
   */
  private void editQuantity(SelectableRow selectableRow, ActionEvent event) {
    if (selectableRow.getCommand().getName().equals("details")) {
      return;
    }
    Record target = (Record) this.rowEntries.get(selectableRow);
    Double quantity = (Double) target.getField("Quantity").getValue();
    Double editedQuantity = (Double) target.getField("EditedQuantity").getValue();
    Double initialQuantity = editedQuantity != null && editedQuantity.intValue() == 0 ? null : editedQuantity;
    QuantityDialog dialog = new QuantityDialog("Editar Quantidade", quantity, initialQuantity);
    dialog.show();
    if (dialog.getResult() == 0) {
      return;
    }
    target.getField("EditedQuantity").setValue(dialog.getQuantity());
    Long materialId = (Long) target.getField("SCMaterial").getValue();
    Button2 txtQuantity = (Button2) this.quantityFields.get(selectableRow);
    txtQuantity.setText(dialog.getQuantity().toString());
    txtQuantity.revalidate();
    this.grid.repaint();
  }
  
  /**
   * Posts one material movement per selected record and, once that call returns, shows a
   * completion message, reloads the balances and sends a notification. Each movement takes the
   * kit's storage area as source, the session's admission as destination, the edited quantity,
   * type 33 and the same timestamp for all three dates, and is flagged as a new row keyed on ID.
   * Alongside, rsParam gathers one summary record per material for sendNotification. If the save
   * call fails, the outer handler shows the error and neither the reload nor the notification
   * happens.
   */
  private void saveMovements(RecordSet materials) {
		try {
			// Null or empty input returns silently; the save button already checks for an empty
			// selection before calling.
			if (materials == null || materials.records.isEmpty()) return;
			RecordSet rsInput = new RecordSet();
			RecordSet rsParam = new RecordSet();
	     	Date dRefNow = new Date();
	     	Iterator<Record> it = materials.records.iterator();
	     	while (it.hasNext()) {
	     		Record target = it.next();
	     		DataField consumptionId = new DataField("ID", "Long", null);
	     		DataField consumptionAdmissionDest = new DataField("IDAdmissionDest", "Long", this.session.getAdmissionId());
	     		DataField consumptionAdmissionSource = new DataField("IDAdmissionSource", "Long", null);
	     		DataField consumptionProtocol = new DataField("WriteOffProtocol", "Integer", null);
	     		DataField consumptionProtocolItem = new DataField("IDProcedure", "Long", null);
	     		DataField consumptionMaterial = new DataField("IDMaterial", "Long", target.getField("IDMaterial").getValue());
	     		DataField consumptionAlternate = new DataField("IDAlternate", "Long", target.getField("IDAlternate").getValue());
	     		DataField consumptionScMaterial = new DataField("SCMaterial", "Long",  target.getField("SCMaterial").getValue());
	     		DataField consumptionSourceStorage = new DataField("IDStoAreaSource", "Long", this.storageAreaId);
	     		DataField consumptionDestStorage = new DataField("IDStoAreaDest", "Long", null);
	        	DataField consumptionQuantity = new DataField("Quantity", "Double", target.getField("EditedQuantity").getValue());
	     		DataField consumptionPayer = new DataField("Payer", "Integer", null);
	     		DataField consumptionType = new DataField("MovType", "Integer", 33); 
	     		DataField consumptionEventDate = new DataField("MovDate", "Date", dRefNow); 
	     		DataField consumptionRefDate = new DataField("MovDateRef", "Date", dRefNow); 
	     		DataField consumptionBillingDate = new DataField("MovDateBilling", "Date", dRefNow); 
	     		DataField consumptionStaff = new DataField("IDPerson", "Long", this.session.getProfessionalId());
	     		DataField consumptionRow = new DataField("_NEWROW", "Integer", 1);
	     		DataField consumptionKeyField = new DataField("_KEYNAME", "String", "ID");
	     	
	     		Record consumptionRecord = new Record();
	     		consumptionRecord.add(consumptionId);
	     		consumptionRecord.add(consumptionAdmissionDest);
	     		consumptionRecord.add(consumptionAdmissionSource);
	     		consumptionRecord.add(consumptionProtocol);
	     		consumptionRecord.add(consumptionProtocolItem);   		
	     		consumptionRecord.add(consumptionMaterial);
	     		consumptionRecord.add(consumptionAlternate);
	     		consumptionRecord.add(consumptionScMaterial);
	     		consumptionRecord.add(consumptionSourceStorage);
	     		consumptionRecord.add(consumptionDestStorage);
	     		consumptionRecord.add(consumptionQuantity);
	     		consumptionRecord.add(consumptionPayer);
	     		consumptionRecord.add(consumptionType);
	     		consumptionRecord.add(consumptionEventDate);
	     		consumptionRecord.add(consumptionRefDate);
	     		consumptionRecord.add(consumptionBillingDate);
	     		consumptionRecord.add(consumptionStaff);
	     		consumptionRecord.add(consumptionRow);
	     		consumptionRecord.add(consumptionKeyField);
	     		rsInput.add(consumptionRecord);
	     		Record msgRecord = new Record();
				DataField admissionField = new DataField("IDAdmission", "Long",this.session.getAdmissionId());
				DataField patientField = new DataField("PatientName", "String",this.session.getPatientName());

				DataField MtsStorageAreaField = new DataField("IDStorageArea", "Long",this.storageAreaId);
				DataField MtsStorageAreaNameField = new DataField("StorageAreaName", "String",this.storageAreaName);
				DataField MtsMaterialIV = new DataField("SCMaterial", "Long",target.getField("SCMaterial").getValue());
				// The material name in the notification comes from CodeName, the same field
				// buildRows shows as the item title.
				DataField MtsMaterialIVName = new DataField("SCMaterialName", "String",target.getField("CodeName").getString());

				DataField quantityField = new DataField("MU", "String",target.getField("MU").getValue());
				DataField quantity2Field = new DataField("Quantity", "Double",target.getField("EditedQuantity").getValue());
				DataField cabinetIdField = new DataField("IDProfessional", "Long",this.session.getProfessionalId());
				DataField cabinetNameField = new DataField("ProfessionalName", "String",this.session.getProfessionalName());
				DataField msgDateField = new DataField("EventDate", "Date", dRefNow);
				DataField rowStatusField = new DataField("_NEWROW", "Integer", null);
				DataField keyNameField1 = new DataField("_KEYNAME", "String", null);
				
				msgRecord.add(admissionField);
				msgRecord.add(patientField);
				msgRecord.add(MtsStorageAreaField);
				msgRecord.add(MtsStorageAreaNameField);
				msgRecord.add(MtsMaterialIV);
				msgRecord.add(MtsMaterialIVName);
				msgRecord.add(quantityField);
				msgRecord.add(quantity2Field);
				msgRecord.add(cabinetIdField);
				msgRecord.add(cabinetNameField);
				msgRecord.add(msgDateField);
				msgRecord.add(rowStatusField);
				msgRecord.add(keyNameField1);
				rsParam.add(msgRecord);
	     	}
	     	Map<String,Object> params = new HashMap();
	     	if (rsInput.records.size() > 0) {
		 		params.put("rsInput",rsInput);
		 		this.resultSets = this.session.invoke("BOSetMatExec", "MtsSetExeMaterial", "AddMaterialMov", params);
		 		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,"Operação concluída");
		 		
		 		// reload balances after saving
		 		this.reloadBalances();
		 		// The notification has its own try, so a failure there is reported as information
		 		// and does not hide that the movements were saved.
		 		try {
		 			this.sendNotification("12538", rsParam); // 12538 is the notification message id
		 		} catch (Exception e) {
			 		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,"O envio da notificação ID 12538 falhou.\n[" + e.getMessage() + "]");
		 		}
	     	} else {
	     		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,"Não houve alterações");
	     	}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,e.getMessage());
		}
 }

	/**
	 * Creates one row panel per record: a left panel with name, code, optional alternate name and
	 * the quantity line, and a right panel with balance, lot number and validity. The quantity
	 * field starts at "0", so a row counts as selected only after editQuantity sets a positive
	 * value. Each row gets a new SelectableRow, registered in quantityFields and panelRows and
	 * filled in later by showSearchResults. Clearing the grid first also removes the loading
	 * indicator.
	 */
	private Panel[] buildRows(RecordSet resultSet) {
		this.grid.removeAll();
		this.grid.revalidate();
	    Panel[] rows2 = new Panel[resultSet.records.size()];
	    int i = 0;
	    for (Iterator it = resultSet.records.iterator(); it.hasNext(); i++) {
	      Record record = (Record)it.next();
	      Long itemId = (Long) record.getField("SCMaterial").getValue();
	      String itemLabel = record.getField("CodeName").getString();
	      // AlternateName, ProducerID and ValidityDate may be absent; their labels stay empty when
	      // no value is present, and the alternate-name line is added only when its label is
	      // non-empty.
	      Object value = ((DataField)record.getField("AlternateName")).getValue();
	      String alternateLabel = "";
	      if (value != null) {
	    	 alternateLabel = record.getField("AlternateName").getString();
	      }
	      String lotLabel = "";
	      if (record.getField("SEQ").getValue() != null) {
	    	  lotLabel = record.getField("SEQ").getString().toString();
	      }	  
	      String producerLabel = ""; 
	      if (record.getField("ProducerID").getValue() != null) {
	    	  producerLabel = record.getField("ProducerID").getString().toString();
	      }	  
	      String balanceLabel = "";
	      if (record.getField("ValidityDate").getString() != null) {
	    	  java.util.Date validityDate = (java.util.Date) record.getField("ValidityDate").getValue();
	    	  balanceLabel = IwMobileApp.getInstance().formatDateBr(validityDate);
	      }
	  	  // Quantity and MU are read without a null check, so each record must carry them.
	  	  String balance = record.getField("Quantity").getString().toString();
	  	  String amu = record.getField("MU").getString().toString();

	  	  Border zero = Border.empty();
	      Panel leftPanel = new Panel(BoxLayout.createDefault());
	      Panel rightPanel = new Panel(BoxLayout.createDefault());
	      Component itemNameComp = ComponentFactory.createTitle(true, itemLabel, colorForestGreen, false);
	  	  itemNameComp.getStyle().setSpacing(Border.of(zero,zero,zero,zero));
	  	  itemNameComp.getStyle().setHorizontalAlignment((byte) 2);
	  	  itemNameComp.getStyle().setInsets(0,0,1,1);
	  	  leftPanel.append(itemNameComp);	      
	  	  Component itemIWComp = ComponentFactory.createLabel(true,"Código ACME " + itemId,colorForestGreen);
		  itemIWComp.getStyle().setHorizontalAlignment((byte) 2);
		  itemIWComp.getStyle().setInsets(0,0,1,1);
		  itemIWComp.getStyle().setTextAlign(0);
		  leftPanel.append(itemIWComp);
		  
		  if (alternateLabel.length() > 0) {
			  Component alternateItemComp = ComponentFactory.createLabel(true,alternateLabel,colorNavy);
			  alternateItemComp.getStyle().setHorizontalAlignment((byte) 2);
			  alternateItemComp.getStyle().setInsets(0,0,1,1);
			  alternateItemComp.getStyle().setTextAlign(0);
			  leftPanel.append(alternateItemComp);  	  
		  }
		  Button2 labelComp = ComponentFactory.createTextField(true,"Qtde a Consumir.: ",colorNavy);
	  	  Component txtQuantity = ComponentFactory.createTextField(true,"0",colorNavy);
	  	  Button2 muComp = ComponentFactory.createButton(true,amu,colorNavy);
		  txtQuantity.getStyle().setHorizontalAlignment((byte) 2);
		  txtQuantity.getStyle().setInsets(0,0,1,1);
		  txtQuantity.getStyle().setTextAlign(0);
		  Panel qtPanel = new Panel(BoxLayout.createRow());
		  qtPanel.append(labelComp);
		  qtPanel.append(txtQuantity);
		  qtPanel.append(muComp);
		  leftPanel.append(qtPanel);
		  Button2 qtdComp = ComponentFactory.createButton(true,"Saldo: " + balance + " " + amu ,colorForestGreen);
		  
	  	  Button2 loteComp = ComponentFactory.createButton(true,"Lote Fab.: " + producerLabel ,colorForestGreen);

	  	  Button2  validityComp = ComponentFactory.createButton(true,"Validade: " + balanceLabel ,colorForestGreen);
	      rightPanel.append(qtdComp);
		  rightPanel.append(loteComp);
		  rightPanel.append(validityComp);
		  rightPanel.getStyle().setHorizontalAlignment((byte) 2);
		  rightPanel.getStyle().setInsets(1,1,1,1);

	      Panel row = new Panel(BoxLayout.createDefault());
	      Style rowStyle;
	      rows2[i] = row;
	      // The left panel is added before the right panel; showSearchResults relies on the right
	      // panel being child 1.
	      row.addChild(leftPanel);
	      row.addChild(rightPanel);
	      rowStyle = row.getStyle();
		    row.getStyle().setWidth(0);
			Stroke outline = new Stroke(2f, 2, 0, 1f);
	    	rowStyle.setSpacing(RoundRectBorder.builder().setMinWidth(0).setMinHeight(10).setOutline(outline));
			rowStyle.setHorizontalAlignment((byte) 2);
			rowStyle.setInsets(0,1,0,0);
			rowStyle.setBackground(colorSteelBlue);
			rowStyle.setForeground(colorTeal);
	      // The SelectableRow is created empty here; showSearchResults later puts the row panel
	      // inside it.
	      SelectableRow selectableRow = new SelectableRow();
	      this.quantityFields.put(selectableRow, txtQuantity);
	      this.panelRows.put(row, selectableRow);
	    }
	    return rows2;
	  }

		/**
		 * Prepares a row's details button, starting with showIcon to match an unselected detail
		 * panel, and wraps it centered in a border-layout panel that is appended under the row.
		 */
		private Panel buildDetailPanel(Button2 detailsButton) {
			detailsButton.setIcon(this.showIcon);
			detailsButton.setLevel(1);
			detailsButton.getStyle().setBorder(Font.createBorder(64,4,8));
			detailsButton.getStyle().setHorizontalAlignment((byte) 2);
			detailsButton.getStyle().setInsets(0,0,0,3);
			detailsButton.getStyle().setTextAlign(0);
			Panel detailsButtonPanel = BorderLayout.wrap(null, detailsButton, null);
			detailsButtonPanel.getStyle().setHorizontalAlignment((byte) 2);
			detailsButtonPanel.getStyle().setInsets(0,0,5,5);
			detailsButton.setContent(detailsButtonPanel);
			return detailsButtonPanel;

		}

 /**
  * Builds an icon from a character code using the button style in forest green; it supplies the
  * two details-button icons.
  */
 private Icon createIconButton(char code) {
   Style style = StyleFactory.instance().forName("Button");
   style.setBackground(colorForestGreen);
   style.setForeground(colorForestGreen);
   style.setTextAlign(4);
   return IconFactory.createIcon(code, style);
 }

 /**
  * Creates the save button with normal, hover and pressed styles. Its action collects the rows
  * with a positive quantity and saves them, or asks the user to pick at least one when none
  * qualifies.
  */
 private Button2 createSaveButton() {
   Style style = StyleFactory.instance().forName("Button");
   style.setBackground(colorForestGreen);
   style.setForeground(colorForestGreen);
   style.setTextAlign(4);
   Icon icon = IconFactory.createIcon('\ue161',style).resize(100);
   Button2 saveButton = new Button2("Salvar",icon);
   saveButton.setLevel(2);
   saveButton.getStyle().setTextAlign(4);

   Style otherStyle = saveButton.getNormalStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(colorForestGreen);
   otherStyle.setBackground(graphics.Colors.white);
	otherStyle = saveButton.getHoverStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(graphics.Colors.lightGray);
   otherStyle.setBackground(graphics.Colors.lightGray);
	otherStyle = saveButton.getPressedStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(graphics.Colors.lightGray);
   otherStyle.setBackground(graphics.Colors.lightGray);
   saveButton.getStyle().setHorizontalAlignment((byte) 2);
   saveButton.getStyle().setInsets(0,0,0,1);
   saveButton.getStyle().setTextAlign(4);
   saveButton.addActionListener(new ActionListener(){
	   @Override
	   public void actionPerformed(ActionEvent event) {
			RecordSet materials = MaterialKitPanel.this.getSelectedMaterials();
			if (materials.records.isEmpty()) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,"Selecione pelo menos um material e indique uma quantidade maior que zero.");
				return;
	     	} else {
	     		MaterialKitPanel.this.saveMovements(materials);
	     	}
       }
   });
   return saveButton;
 }

 /**
  * The search button reruns reloadBalances, which also discards any quantities entered since the
  * last load.
  */
 private Button2 createSearchButton() {
   Style style = StyleFactory.instance().forName("Button");
   style.setBackground(colorForestGreen);
   style.setForeground(colorForestGreen);
   style.setTextAlign(4);
   Icon icon = IconFactory.createIcon('\ue8b6',style).resize(100);
   Button2 button = new Button2("Pesquisar",icon);
   button.getStyle().setTextAlign(4);
   button.setLevel(2);
   Style otherStyle = button.getNormalStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(colorForestGreen);
   otherStyle.setBackground(graphics.Colors.lightGray);
	otherStyle = button.getHoverStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(graphics.Colors.lightGray);
   otherStyle.setBackground(graphics.Colors.lightGray);
   button.addActionListener(new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent event) {
			((MaterialKitPanel)MaterialKitPanel.this).reloadBalances();
		}
   });
   return button;
 }

 
 /**
  * The settings button forwards its event to the SettingsHandler's own listener, so the settings
  * behavior is defined there.
  */
 private Button2 createSettingsButton() {
   Style style = StyleFactory.instance().forName("Button");
   style.setBackground(colorForestGreen);
   style.setForeground(colorForestGreen);
   style.setTextAlign(4);
   Icon icon = IconFactory.createIcon('\ue8b8',style).resize(100);
   Button2 settingsButton = new Button2("Ajustes",icon);
   settingsButton.getStyle().setTextAlign(4);
   settingsButton.setLevel(2);
   Style otherStyle = settingsButton.getNormalStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(colorForestGreen);
   otherStyle.setBackground(graphics.Colors.lightGray);
	otherStyle = settingsButton.getHoverStyle();
   otherStyle.setBorder(Font.createBorder(64,0,8));
   otherStyle.setForeground(graphics.Colors.lightGray);
   otherStyle.setBackground(graphics.Colors.lightGray);
   settingsButton.addActionListener(new ActionListener(){
       @Override
       public void actionPerformed(ActionEvent event) {
           settingsPanel.getActionListener().actionPerformed(event);
       }
   });

   return settingsButton;
 }

 /**
  * The header shows the patient name followed by the admission id in brackets; e.g. for admission
  * 42 the label ends with "[ 42 ]".
  */
 private Panel createHeaderPanel() {
	 String patientId = new Long(this.session.getAdmissionId()).toString();
	 String patientName = this.session.getPatientName();
     SpanLabel lblIdHorario = new SpanLabel(patientName + "  [ " + patientId + " ]");
     lblIdHorario.getTextStyle().setBorder(Font.createBorder(64,1,0));
     lblIdHorario.getTextStyle().setForeground(colorForestGreen);
     Panel pnlHeader = new Panel(BoxLayout.createColumn());
     Style rowStyle;
     rowStyle = pnlHeader.getStyle();
		Stroke outline = new Stroke(2f, 2, 0, 1f);
    	rowStyle.setSpacing(RoundRectBorder.builder().setMinWidth(0).setMinHeight(10).setOutline(outline));
		rowStyle.setVerticalAlignment((byte) 2);
		rowStyle.setMargins(1,1,1,1);
		rowStyle.setBorder(Font.createBorder(64,1,8));
		rowStyle.setBackground(colorSteelBlue);
		rowStyle.setForeground(colorTeal);
		rowStyle.setWidth(30);
		rowStyle.setHeight(40);

     pnlHeader.append(lblIdHorario);
     return pnlHeader;
 }

/**
 * Walks the grid's current children instead of rowEntries, so only rows on display count, and each
 * SelectableRow whose quantity text parses above zero adds its record. The returned records are
 * the same objects held in rowEntries and carry EditedQuantity. A grid holding only the loading
 * indicator yields an empty set.
 */
public RecordSet getSelectedMaterials() {
	RecordSet materials = new RecordSet();
	for (int i = 0; i < this.grid.getChildCount(); ++i) {
	     	Component c = this.grid.getChild(i);
	        if ((c instanceof SelectableRow)) {	        
		        Record target = (Record) this.rowEntries.get((SelectableRow)c);
			  	Double quantity = getPositiveQuantity((SelectableRow) c);
			  	if (quantity != null && quantity > 0) {
			        materials.add(target);
				}
	        }
	}
	return(materials);
}
 

}
