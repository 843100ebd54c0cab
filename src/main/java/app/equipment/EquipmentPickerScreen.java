/*
 * Lets the user pick equipment items for one contract and set their delivery and pickup dates. The
 * constructor builds the date fields, a filter input, a scrollable list and a refresh/save/back
 * button bar, then loads the items once, from a local cache or from two chained server calls, and
 * renders them. Rendering runs createRows and then fillRows: the first fills itemToRow and the
 * second uses it to fill rowToItem, so each selectable row maps back to its EquipmentRecord.
 * selectedItems and buildSaveRecords read that mapping. Save and back set result and fire the back
 * command, so the caller can read getResult afterwards.
 */
package app.equipment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import storage.LocalCache;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import toast.Toast;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

// Screen for selecting equipments of a contract
public class EquipmentPickerScreen extends StatusPanel {
	
	/**
	 * Full item list for the contract, loaded once in the constructor; filtering rebuilds rows
	 * from it without changing it.
	 */
	private ArrayList<EquipmentRecord> equipments;
	
	/**
	 * Row panels from the latest createRows call, holding only the items that passed the filter,
	 * in list order.
	 */
	Panel rows[];
	
	/**
	 * Result while the screen is left by back or before a save succeeds; save sets result to 1.
	 */
	public final int NO_RESULT = -1;
	private int result = NO_RESULT;
	private boolean dirty = false;
	
	private DialogFactory filterBuilder = new DialogFactory();
	
	/**
	 * Maps each SelectableRow shown in listPanel to its EquipmentRecord; reload rebuilds it and
	 * selectedItems reads it.
	 */
	private HashMap rowToItem = null;
	/**
	 * Maps each inner row Panel to its EquipmentRecord; createRows rebuilds it and fillRows uses
	 * it to fill rowToItem.
	 */
	private HashMap itemToRow = null;
	
	Session2 server;
	/**
	 * Used in both the cache key and the server filter; a null id makes loadEquipments end in its
	 * error dialog.
	 */
	private Long contractId;
	
	private Button2 saveButton;
	private Button2 refreshButton;
	private Button2 backButton;
	
	private CalendarField deliveryDateField;
	private CalendarField pickupDateField;
	
	/**
	 * Its current text is the case-insensitive filter applied each time the rows are rebuilt.
	 */
	private DialogFactory.InputDialog filterCheckBox;
	Panel listPanel;
	
	public EquipmentPickerScreen (Session2 server, String title, Long contractId) {
		this.server = server;
		this.contractId = contractId;
		setTitle(title);
		this.saveButton = createSaveButton();
		this.refreshButton = createRefreshButton();
		this.backButton = createBackButton();
		// The save button requires the delivery date; the pickup date is not checked and may be
		// null in the saved records.
		this.deliveryDateField  = new CalendarField("Data Programada da Entrega", null, 0, true);
		this.pickupDateField  = new CalendarField("Data Programada da Retirada", null, 0, true);
		this.filterCheckBox = filterBuilder.createInputDialogWithAction("Filtrar por", true, true, false, null);
		Border wp = Border.createColorLineBorder(1, Colors.lightGray);
		Border np =  Border.createEmpty();
		Panel north = new Panel (BoxLayout.createVertical());
		north.getAllStyles().setBorder(Border.createCompound(np, wp, np, np));
		north.getAllStyles().setBackgroundType((byte) 2);
		north.getAllStyles().setPadding(0, 2, 1, 1);
		north.add(deliveryDateField);
		north.add(pickupDateField);
		north.add(filterCheckBox);
		
		this.listPanel = new Panel (BoxLayout.createVertical());
		this.listPanel.setScrollable(true);
		
		saveButton.setEnabled(true);
		Panel buttonList = new Panel(new GridLayout(1,3));

		Style s = buttonList.getAllStyles();
		s.setBackgroundType((byte) 2);
		s.setPadding(0, 1, 1, 1);
		
		Panel south = new Panel (new BorderLayout());
		south.getAllStyles().setBorder(Border.createCompound(wp, np, np, np));
		south.getAllStyles().setBackgroundType((byte) 2);
		south.getAllStyles().setPadding(1, 0, 0, 0);
		
		buttonList.add(refreshButton);
		buttonList.add(saveButton);
		buttonList.add(backButton);
		south.addToRegion("Center", buttonList);
		setLayout (new BorderLayout());
		addToRegion("North", north);
		addToRegion("Center", this.listPanel);
		addToRegion("South", south);
		
		// The load must come before reload, because reload renders from equipments; a failed load
		// leaves the list empty or null, and reload then shows the no-records toast.
		loadEquipments();
		reload();
	}
	
	private void reload() {
		// Clears the old rows and the row-to-item map so selectedItems cannot return stale
		// selections.
		this.listPanel.removeAll();
		this.rowToItem = new HashMap();
		// A null or empty list shows a toast instead of rows, and any failure while showing the
		// toast is ignored.
		if ((this.equipments != null) && (this.equipments.size() > 0)) {
			// Uses the filter text as it stands now, so a newly typed filter takes effect without
			// another server query.
			fillRows(this.equipments, filterCheckBox.getText());
		} else {
			try {
				Toast.makeText(IwMobileApp.getInstance().getContext(), "Nenhum registro retornado", 0).show();
			} catch (Exception e) {
				// Ignorar possivel erro com o toast
			}
		}
		getContentPane().revalidate();
	}
	
	private void loadEquipments() {
		try {
			LocalCache cache = LocalCache.getInstance();
			// The key combines contract id, server name and active account id, so contract 12 on
			// server "s1" for account 5 gives "equipment_keyclass_12_s1_5", and lists are not
			// shared across contracts, servers or accounts.
			String cacheKey =  "equipment_keyclass_" + this.contractId.longValue() + "_" + this.server.getName() + "_" + IwMobileApp.getInstance().getActiveService().getAccount().getId();
			// A cached list is reused as is, so the server is not queried again while the entry
			// exists.
			this.equipments = (ArrayList)cache.get(cacheKey);
			
			if (equipments == null) {
				this.equipments = new ArrayList();
				RecordSet rs = queryEquipments();
				if (rs != null) {
					// Each record is wrapped with its ID, SCEquipment and SCEquipmentName fields
					// in that order; the casts assume Long values for the first two.
					for (Object item : rs.records) {
						Record rc = (Record)item;
						this.equipments.add(new EquipmentRecord(
							(Long)rc.getField("ID").getValue(),
							(Long)rc.getField("SCEquipment").getValue(),
							rc.getField("SCEquipmentName").getString())
						);
					}
				}
				
				// A null result, from a failed query, is not cached and is retried the next time
				// the screen is built; an empty but non-null result is cached.
				if (rs != null) {
					LocalCache.getInstance().put(cacheKey, this.equipments);
				}
			}
		} catch (Exception ex) {
			// Any failure ends here, including a missing field or a bad cast; equipments may then
			// be null or partly filled, and reload renders whatever it holds.
			Dialogs.show("Erro", ex.getMessage(), "OK", null);
		}
	}
	
	private void fillRows(final ArrayList equipments, String filter) {
		// createRows also clears listPanel and rebuilds itemToRow, which the loop below depends
		// on.
		this.rows = createRows(equipments, filter);
		for (int i = 0; i < this.rows.length; i++) {
			final Panel pan  = this.rows[i];		 
			// Each row panel is wrapped in a toggleable SelectableRow that leads with the panel,
			// so a click toggles selection; the panel starts at transparency 30, the unselected
			// value that toggleRow restores.
			SelectableRow sel = new SelectableRow();
			sel.setLeadComponent(pan);
			sel.setToggle(true);
			sel.addComponentToRegion("Center", pan);
			sel.setStyleName("Label");
			sel.getAllStyles().setBgTransparency(0);
			pan.getAllStyles().setBgTransparency(30);
			// Click handling goes to a RowActionListener built with this screen, the wrapper and
			// the inner panel.
			sel.addClickListener(RowActionListener.create(this, sel, pan));
			this.listPanel.addComponent(sel);
			// Links the wrapper to the record its inner panel maps to, which is the lookup
			// selectedItems relies on.
			this.rowToItem.put(sel, this.itemToRow.get(pan));
		}
		this.listPanel.relayout();
	}
	
	/**
	 * Works in two passes: the first counts matches to size the array, the second builds one
	 * styled panel per match. Both passes must use the same filter test, or the array index
	 * overruns or the array keeps null slots.
	 */
	private Panel[] createRows(ArrayList equipments, String filter) {
		this.listPanel.removeAll();
		this.listPanel.resetLayout();
		this.itemToRow = new HashMap();
		int cnt = 0;
		for (int i = 0; i < equipments.size(); i++) {
			EquipmentRecord record = (EquipmentRecord)equipments.get(i);
			String label = record.getLabel();
			// An empty filter matches everything; otherwise the match is a case-insensitive
			// substring test, so filter "bom" matches label "Bomba X" because "BOMBA X" contains
			// "BOM". The filter must be non-null.
			if ((filter.length() == 0) || 
				((label.toUpperCase().indexOf(filter.toUpperCase())) > -1)) {
				cnt++;
			}
		}
		Panel rows[] = new Panel[cnt];
		cnt = 0;
		for (int i = 0; i < equipments.size(); i++) {
			EquipmentRecord record = (EquipmentRecord)equipments.get(i);
			// The slot id, not the type id, is shown under the name as the item's code.
			String id = record.getSlotId().toString();
			String label = record.getLabel();
			if ((filter.length() == 0) || 
				((label.toUpperCase().indexOf(filter.toUpperCase())) > -1)) {
				Border np = Border.createEmpty();
				Panel line1 = new Panel(BoxLayout.createVertical());
				Component equipName = ComponentFactory.createLabel(true, label, ColorPalette.colorForestGreen, false);
				equipName.getAllStyles().setBorder(Border.createCompound(np, np, np, np));
				equipName.getAllStyles().setBackgroundType((byte) 2);
				equipName.getAllStyles().setPadding(0, 0, 1, 1);
				line1.addComponent(equipName);
				Component par = ComponentFactory.createSmallLabel(true, "Código ACME " + id, ColorPalette.colorForestGreen);
				par.getAllStyles().setBackgroundType((byte) 2);
				par.getAllStyles().setPadding(0, 0, 1, 1);
				par.getAllStyles().setAlignment(0);
				line1.addComponent(par);
				Panel row = new Panel(BoxLayout.createVertical());
				rows[cnt] = row;
				row.add(line1);
				row.getAllStyles().setBgTransparency(0);
				Style rowStyle = row.getAllStyles();
				Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
				rowStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(border));
				rowStyle.setBackgroundType((byte) 2);
				rowStyle.setPadding(0, 1, 0, 0);
				rowStyle.setFgColor(ColorPalette.colorSteelBlue);
				rowStyle.setBgColor(ColorPalette.colorTeal);
				// Keyed by the row panel, so fillRows can find the record for each entry of the
				// returned array.
				this.itemToRow.put(row, record);
				cnt++;
			}
		}
		return rows;
	}
	
	/**
	 * Back button: sets result to NO_RESULT and fires the current form's back command, leaving any
	 * selections unused.
	 */
	private Button2 createBackButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);
		Icon icon = IconFactory.createMaterial('\ue5c4', s).toIcon(100);
		Button2 button = new Button2("Voltar", icon);
		button.getAllStyles().setAlignment(4);
		button.setTextPosition(2);
		Style normalStyle = button.getNormalStyle();
		normalStyle.setFont(Font.createSystemFont(64, 0, 8));
		normalStyle.setBgColor(ColorPalette.colorForestGreen);
		normalStyle.setFgColor(Colors.white);
		Style normalAltStyle = button.getPressedStyle();
		normalAltStyle.setFont(Font.createSystemFont(64, 0, 8));
		normalAltStyle.setBgColor(Colors.lightGray);
		normalAltStyle.setFgColor(Colors.lightGray);
		button.getAllStyles().setBackgroundType((byte) 2);
		button.getAllStyles().setPadding(0, 0, 0, 1);
		button.getAllStyles().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				EquipmentPickerScreen.this.result = NO_RESULT;
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
			}
		});
		return button;
	}
	
	/**
	 * Refresh re-renders the list already loaded, using the current filter text; it does not call
	 * loadEquipments.
	 */
	private Button2 createRefreshButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);
		Icon icon = IconFactory.createMaterial('\ue5d5', s).toIcon(100);
		Button2 button = new Button2("Atualizar", icon);
		button.setTextPosition(2);
		Style normalStyle = button.getNormalStyle();
		normalStyle.setFont(Font.createSystemFont(64, 0, 8));
		normalStyle.setBgColor(ColorPalette.colorForestGreen);
		normalStyle.setFgColor(Colors.lightGray);
		Style normalAltStyle = button.getPressedStyle();
		normalAltStyle.setFont(Font.createSystemFont(64, 0, 8));
		normalAltStyle.setBgColor(Colors.lightGray);
		normalAltStyle.setFgColor(Colors.lightGray);
		button.getAllStyles().setBackgroundType((byte) 2);
		button.getAllStyles().setPadding(0, 0, 3, 3);
		button.getAllStyles().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				reload();
			}
		});
		return button;
	}
	
	/**
	 * Save button: validates, and only if both checks pass sets result to 1 and navigates back.
	 */
	private Button2 createSaveButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);
		Icon icon = IconFactory.createMaterial('\ue161', s).toIcon(100);
		Button2 button = new Button2("Salvar", icon);
		button.setTextPosition(2);
		button.getAllStyles().setAlignment(4);
		Style normalStyle = button.getNormalStyle();
		normalStyle.setFont(Font.createSystemFont(64, 0, 8));
		normalStyle.setBgColor(ColorPalette.colorForestGreen);
		normalStyle.setFgColor(Colors.white);
		Style normalAltStyle = button.getPressedStyle();
		normalAltStyle.setFont(Font.createSystemFont(64, 0, 8));
		normalAltStyle.setBgColor(Colors.lightGray);
		normalAltStyle.setFgColor(Colors.lightGray);
		Style disabledStyle = button.getDisabledStyle();
		disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
		disabledStyle.setBgColor(Colors.lightGray);
		disabledStyle.setFgColor(Colors.lightGray);
		button.getAllStyles().setBackgroundType((byte) 2);
		button.getAllStyles().setPadding(0, 0, 0, 1);
		button.getAllStyles().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent e) {
				// Both checks run before the decision, so with nothing selected and no delivery
				// date the user sees two messages in turn.
				boolean ok = true;
				if ((selectedItems().isEmpty())) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um equipamento.");
					ok = false;
				}
				if (EquipmentPickerScreen.this.deliveryDateField.getDate() == null) { 
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe a data programada de entrega.");
					ok = false;
				}
				if (ok) {
					EquipmentPickerScreen.this.result = 1;
					Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				}
			}
		});
		return button;
	}
	
	/**
	 * Two-step query: it first fetches the equipment types, then the contract's equipment limited
	 * to those type codes. It returns null when the type lookup fails or the second call returns
	 * no map.
	 */
	private RecordSet queryEquipments() throws Exception {
		RecordSet rsResult;
		RecordSet types = queryEquipmentTypes();
		// A failed type lookup, already reported by queryEquipmentTypes, returns null, so
		// loadEquipments does not cache anything.
		if (types == null) {
			return null;
		}
		RecordSet rsFilter = new RecordSet();
		if (types != null && types.records.size() > 0) {
			Iterator it = types.records.iterator();
			String ids = "";
			while (it.hasNext()) {
				Record rc = (Record)it.next();
				// Builds a comma-separated id list: IDs 4 and 7 give "4,7,", and cutting the last
				// character gives "SCEQUIPMENT IN (4,7)". This branch runs only when there is at
				// least one record, so the substring never gets an empty string.
				ids = ids + rc.getField("ID").getString().toString() + ",";
			}
			ids = ids.substring(0, ids.length() - 1);
			DataField contractField = new DataField("IDCONTRACT", "Long", this.contractId);
			DataField whereField = new DataField("WHERE", "String", "SCEQUIPMENT IN (" + ids + ")");
			Record rcFilter = new Record();
			rcFilter.add(contractField);
			rcFilter.add(whereField);
			rsFilter.add(rcFilter);
		} else {
			// With no types, it filters on contract -1 and IN (-1) instead of sending an empty IN
			// list.
			DataField contractField = new DataField("IDCONTRACT", "Long", new Long(-1));
			DataField whereField = new DataField("WHERE", "String", "SCEQUIPMENT IN (-1)");
			Record rcFilter = new Record();
			rcFilter.add(contractField);
			rcFilter.add(whereField);
			rsFilter.add(rcFilter);
		}
		
		// Parameters for the generic table read on CtrEquipment, ordered by equipment name; three
		// empty record sets are sent along with the filter.
		Map params = new HashMap();
		params.put("rsFilter", rsFilter);
		params.put("rsInput", new RecordSet());
		params.put("rsSccCode", new RecordSet());
		params.put("rsSccColumn", new RecordSet());
		params.put("SccColumn", "SCEquipment");
		params.put("TableName", "CtrEquipment");
		params.put("SCAlias", "SCEquipmentName");
		params.put("OrderBy", "SCEquipmentName");
		params.put("Security", new Integer(0));
		// Exceptions from execute propagate to the catch in loadEquipments; a null map gives a
		// null result.
		Map result = this.server.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordScc", params);
		if (result != null) {
			rsResult = (RecordSet)result.get("rsResult");
		} else {
			rsResult = null;
		}
		return rsResult;
	}
	
	/**
	 * Fetches a code list filtered by a fixed IDSYNONYM value. A service error shows its error
	 * message, any other exception shows its own message, and either way the method returns null.
	 */
	private RecordSet queryEquipmentTypes() {
		try {
			RecordSet rsFilter = new RecordSet();
			DataField synonymField = new DataField("IDSYNONYM", "Long", new Long(3));
			Record rcFilter = new Record();
			rcFilter.add(synonymField);
			rsFilter.add(rcFilter);
			Map params = new HashMap();
			params.put("rsFilter", rsFilter);
			Map results = this.server.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetCodesFromType", params);
			// A map without rsResult returns null; a null map throws and is reported by the
			// generic catch.
			return (RecordSet)results.get("rsResult");
		} catch (ServiceException ex) {
			Dialogs.show("Alerta", ex.getError().getMessage(), "OK", null);
		} catch (Exception ex) {
			Dialogs.show("Erro", ex.getMessage(), "OK", null);
		}
		return null;
	}
		
	/**
	 * Walks listPanel's children in display order and collects the record of each selected
	 * SelectableRow; the list is empty when nothing is selected or the list is empty.
	 */
	private ArrayList<EquipmentRecord> selectedItems() {
		ArrayList<EquipmentRecord> selected = new ArrayList<EquipmentRecord>();
		for (int i = 0; i < this.listPanel.getComponentCount(); i++) {
			Component sel = this.listPanel.getComponentAt(i);
			if ((sel instanceof SelectableRow)) {
				SelectableRow row = (SelectableRow)sel;
				if (row.isSelected()) {
					selected.add((EquipmentRecord)this.rowToItem.get(row));
				}
			}
		}
		return selected;
	}
	
	// Highlights a row according to its selection state
	static void toggleRow(EquipmentPickerScreen screen, SelectableRow row, Panel panel, ActionEvent e) {
		// Transparency is 90 when selected and 30 otherwise, matching the starting value set in
		// fillRows; relayout redraws the list.
		if (row.isSelected()) {
			panel.getAllStyles().setBgTransparency(90);
		} else {
			panel.getAllStyles().setBgTransparency(30);
		}
		screen.listPanel.relayout();
	}
	
	/**
	 * Builds one record per selected item with its slot id, label and both scheduled dates. The
	 * same two dates go on every record, and the set is empty when nothing is selected.
	 */
	public RecordSet buildSaveRecords() {
		RecordSet rsReturn = new RecordSet();
		ArrayList sel = selectedItems();
		for (int i = 0; i < sel.size(); i++) {
			EquipmentRecord equip = (EquipmentRecord)sel.get(i);
			DataField idField = new DataField("IDEquipment", "Long", equip.getTypeId());
			DataField scEquipField = new DataField("SCEquipment", "Long", equip.getSlotId());
			DataField scEquipNameField = new DataField("SCEquipmentName", "String", equip.getLabel());
			DataField programDeliveryDateField = new DataField("ProgSendDate", "Date", this.deliveryDateField.getDate());
			DataField programPickupDateField = new DataField("ProgReturnDate", "Date", this.pickupDateField.getDate());
			Record rcReturn = new Record();
			rcReturn.add(scEquipField);
			rcReturn.add(scEquipNameField);
			rcReturn.add(programDeliveryDateField);
			rcReturn.add(programPickupDateField);
			rsReturn.add(rcReturn);
		}
		return rsReturn;
	}
	
	/**
	 * Stays NO_RESULT until a save succeeds; read it after the screen has been left.
	 */
	public int getResult() {
		return this.result;
	}
}
