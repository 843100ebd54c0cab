/*
 * Shows the equipment rentals of the session's admission as a list of expandable rows and moves
 * selected rentals through their lifecycle: supplier assignment, release, send order, delivery
 * confirmation, return order, return confirmation and exchange order. The constructor builds the
 * buttons, then the layout, then loads parameter flags and starts an asynchronous fetch whose
 * callback rebuilds the list through fillGrid, which keeps rowMap linking each row container to
 * its record. The options button opens the inner ActionPanel, which enables actions from the
 * current selection. Each action checks the selection, sends the changed fields to a service call,
 * writes a history entry, and usually dismisses the panel and calls refreshGrid. The parameter
 * flags, lastResult and the cached admission are outer fields shared by both classes.
 */
package app.equipment;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.admission.DatePromptDialog;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.ToggleButton;
import storage.LocalCache;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import util.IOUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

/**
 * Screen holding the list and toolbar. The inner ActionPanel is a non-static inner class, so every
 * ActionPanel is bound to the RentalScreen that created it and reads and writes that screen's
 * fields directly.
 */
public class RentalScreen extends StatusPanel {

	/**
	 * Overwritten by loadContractId each time addEquipment or clearCache runs. It is null when the
	 * lookup threw and -1 when the admission has no result set, no row, or a null contract value.
	 */
	private Long contractId = null;

	// Layout dimensions
	private final int cellWidth = 80;
	private final int cellHeight = 80;
	private final int gapSmall = 5;
	private final int gapLarge = 5;
	private final int panelWidth = 110;
	
	// Color flags
	private int colorInitial = 0x13AF5F;
	/**
	 * statusColor returns colorDefault when no waiting state applies. statusIcon compares against
	 * it to decide whether a row gets a status icon at all.
	 */
	private int colorDefault = 0xD3D3D3;
	/**
	 * Each value from colorNoOrder down that statusColor returns stands for one waiting state.
	 * colorNoSendDate, colorNoOrder and colorCancel also tint the ActionPanel buttons.
	 */
	private int colorNoOrder = 0xFF;
	private int colorCancel = 0xC90909;
	private int colorNoSendDate = 0x9900;
	private int colorAwaitReturnConfirm = 0xDCB429;
	private int colorAwaitDelivery = 0xCC3300;
	private int colorAwaitWithdraw = 0xFF8C00;
	private int colorSpare = 0xB5AFA1;

	/**
	 * Each flag holds the integer PARAMVALUE of one IFRPARAMETER row read by loadParameters and
	 * stays 0 when that row is missing or its value is null. flagSupplierByPrice and
	 * flagMultiState choose the supplier query in assignSupplier. flagChangeOrder gates the four
	 * exchange-order buttons. flagMultiEnterprise and flagHealthProvider add the health-provider
	 * filter in chooseSupplier.
	 */
	private int flagSupplierByPrice = 0;
	private int flagChangeOrder = 0;
	private int flagMultiState = 0;
	private int flagMultiEnterprise = 0;
	private int flagHealthProvider = 0;

	// Components
	private Button2 helpButton;
	private Button2 settingsButton;
	
	/**
	 * Receives the settings button's events through its handler. createButtons creates it before
	 * createSettingsButton, and the listener reads the field only when the button is pressed.
	 */
	private SettingsHandler cache;
	
	/**
	 * Used for every service call here and as the source of the admission, person and professional
	 * ids. It is package-private, so the inner ActionPanel and its anonymous back actions can use
	 * it.
	 */
	Session2 session;
	
	/**
	 * Overwritten by the result map of every service call made from this screen, whether a list
	 * fetch, an update or a history write. Only the refreshGrid success callback reads it, to take
	 * the rsResult entry.
	 */
	private Map<String, RecordSet> lastResult;
	
	private Button2 optionsButton;
	private Button2 searchButton;
	private Button2 clearCacheButton;
	
	private Panel toolbarPanel;
	/**
	 * Scrollable center panel. It holds either the loading animation from showLoading or one
	 * SelectableRow per record from fillGrid, and selectedRecords walks its children to find the
	 * selected rows.
	 */
	Panel listPanel;

	private DialogFactory componentFactory = new DialogFactory();
	/**
	 * Its state decides whether refreshGrid adds the no-return-date filter. createButtons attaches
	 * a listener, so every toggle refetches the list.
	 */
	private DialogFactory.ToggleDialog activeOnlyBox;

	/**
	 * Maps each SelectableRow in listPanel to the Record it displays. refreshGrid replaces the
	 * map, fillGrid clears and refills it, and selectedRecords uses it to turn selected containers
	 * back into records.
	 */
	private HashMap rowMap;

	/**
	 * rowPanels holds the content panel built by buildRows for each record, in result order.
	 * detailRows holds child 1 of each content panel, the info column that onRowPressed enables
	 * and disables to expand and collapse a row.
	 */
	Panel[] rowPanels;
	Panel[] detailRows;

	/**
	 * Both icons are built during field initialization, which runs before the constructor body.
	 * collapseIcon marks a row whose detail panel is disabled and expandIcon one whose detail
	 * panel is enabled.
	 */
	Icon collapseIcon = makeIcon('\ue315');
	Icon expandIcon = makeIcon('\ue313');

	/**
	 * Admission record cached by loadAdmission. Once chooseSupplier or selectSupplierByQuery sets
	 * it, later loads return it without another service call for the life of this screen.
	 */
	private Record admission;

	/**
	 * The order of the three calls matters. buildLayout adds the buttons and activeOnlyBox, so it
	 * needs createButtons first. initData fills listPanel through refreshGrid, so it needs
	 * buildLayout first.
	 */
	public RentalScreen(Session2 session, String title) {
		setTitle(title);

		this.session = session;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		// The screen itself does not scroll; buildLayout makes listPanel scrollable instead, so
		// the toolbar and button bar stay in place.
		setScrollable(false);

		createButtons();
		buildLayout();
		initData();
	}
	
	/**
	 * Opens EquipmentPickerScreen for the admission's contract. When the user goes back with a
	 * result other than -1, every record the picker builds gets the fields of a new rental row,
	 * and the whole set is saved in one UpdEquipmentRental call.
	 */
	private void addEquipment() {
		try {
			// The contract is looked up again on each call. A -1 or null id is passed to the
			// picker unchanged.
			contractId = loadContractId();
			
			// origin is captured before the picker is shown, so the back action returns to the
			// screen that was current before. On a save, the back action casts origin to
			// ActionPanel. This method must therefore be called while an ActionPanel is current,
			// as it is from that panel's add button; from any other screen the cast throws
			// ClassCastException.
			final Screen origin = Application.getInstance().getCurrentScreen();
			
			final EquipmentPickerScreen picker = new EquipmentPickerScreen(session, "Adicionar Equipamentos", contractId);
			
			picker.show();
			
			picker.addBackAction(new Action(translate("TT_Back")) {
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					// A result of -1 is the picker's cancel value. Any other value builds and
					// saves the rows.
					if (picker.getResult() != -1) {
					
						RecordSet saveRecords = picker.buildSaveRecords();
						
						if (saveRecords != null) {
							if (saveRecords.records.size() > 0) {
								// One timestamp is taken before the loop, so every new row gets
								// the same CREATIONDATE.
								Calendar now = Calendar.getInstance();
								
								for(Iterator<Record> it =  saveRecords.records.iterator(); it.hasNext(); ) {
									Record record = it.next();
									
									// ID is sent as null with _NEWROW 1 and _KEYNAME ID, marking
									// each record as a new row keyed by ID. PAYER, PAYSUPPLIER and
									// CHARGEDAILY start at 1 and LIBERATED at 0, so a new rental
									// shows as not released and releaseItems will accept it.
									DataField id = new DataField("ID", "Long", null);
									DataField idAdmission = new DataField("IDADMISSION", "Long", Long.valueOf(session.getAdmissionId()));
									DataField payer = new DataField("PAYER", "Integer", Integer.valueOf(1));
									DataField paySupplier = new DataField("PAYSUPPLIER", "Integer", Integer.valueOf(1));
									DataField liberated = new DataField("LIBERATED", "Integer", Integer.valueOf(0));
									DataField chargeDaily = new DataField("CHARGEDAILY", "Integer", Integer.valueOf(1));
									DataField creationDate = new DataField("CREATIONDATE", "Date", now.getTime());
									DataField newRow = new DataField("_NEWROW", "Integer", Integer.valueOf(1));
									DataField keyName = new DataField("_KEYNAME", "String", "ID");
									
									record.add(id);
									record.add(idAdmission);
									record.add(payer);
									record.add(paySupplier);
									record.add(liberated);
									record.add(chargeDaily);
									record.add(creationDate);
									record.add(newRow);
									record.add(keyName);
								}
							}
						}
						
						try {
							Map<String, Object> params = new HashMap<String, Object>();
							
							params.put("rsInput", saveRecords);
							
							// A ServiceException here is only shown as an error. The
							// dismiss-and-refresh branch below still runs, because it looks only
							// at the picker result.
							lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
						} catch (ServiceException e) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
						}
					}
					
					// After a save, the ActionPanel that was current is dismissed and the list is
					// fetched again. After a cancel, only goBack runs on the origin screen.
					if (picker.getResult() != -1) {
						((ActionPanel) origin).dismiss();
						refreshGrid();
					} else {
						origin.goBack();
					}
				}
			});
		} catch (Exception e) {
			// Exceptions raised while resolving the contract or opening the picker are shown as
			// their message. Exceptions inside the back action are not covered by this catch.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	// Build one panel per Equipment row
	private Panel[] buildRows(RecordSet rsResult) {
		// Clearing listPanel here removes the loading row that showLoading added. fillGrid adds
		// the new row containers afterwards.
		listPanel.removeAll();
		listPanel.revalidate();

		// The array is sized to the record count and filled in iteration order. That lets fillGrid
		// pair rowPanels[idx] with the record at the same position.
		Panel[] result = new Panel[rsResult.records.size()];

		int i = 0;

		for(Iterator<Record> it = rsResult.records.iterator(); it.hasNext(); ) {
			Record record = it.next();

			String scEquipment = record.getField("SCEQUIPMENT").getString().toString();
			String scEquipmentName = record.getField("SCEQUIPMENTNAME").getString().toString();
			String progSendDate =  "";
			String progReturnDate = "";
			String arrivedDate = "";
			String returnDate = "";
			String sendOrderDate = "";
			String returnOrderDate = "";
			String supplierEquipmName = "";

			// SCEQUIPMENT and SCEQUIPMENTNAME are read directly. Each of the six date fields and
			// the supplier name is converted only when its value is non-null; otherwise its label
			// shows an empty string after the caption.
			if (record.getField("PROGSENDDATE").getValue() != null ) {
				progSendDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("PROGSENDDATE").getValue());
			}

			if (record.getField("PROGRETURNDATE").getValue() != null ) {
				progReturnDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("PROGRETURNDATE").getValue());
			}

			if (record.getField("ARRIVEDDATE").getValue() != null ) {
				arrivedDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("ARRIVEDDATE").getValue());
			}
			
			if (record.getField("RETURNDATE").getValue() != null ) {
				returnDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("RETURNDATE").getValue());
			}
			
			if (record.getField("SENDORDERDATE").getValue() != null ) {
				sendOrderDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("SENDORDERDATE").getValue());
			}
			
			if (record.getField("RETURNORDERDATE").getValue() != null ) {
				returnOrderDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("RETURNORDERDATE").getValue());
			}

			if (record.getField("SupplierEquipmName").getValue() != null) {
				supplierEquipmName = record.getField("SupplierEquipmName").getString();
			}


			Border none = Border.empty();

			Panel row = new Panel(BoxLayout.emptyLayout());
			Panel c1 = new Panel(BoxLayout.defaultLayout());

			Panel c6 = new Panel(BoxLayout.defaultLayout());

			// Column 1 – equipment name and code
			Component code = ComponentFactory.createTitleLabel(true, scEquipmentName, ColorPalette.colorForestGreen, false);
			// Column 1 stacks the name as a title and, below it, a label with the code.
			code.getStyle().setPadding(Border.of(none, none, none, none));
			code.getStyle().setAlignment((byte) 2);
			code.getStyle().setGridBounds(0,0,1,1);
			c1.add(code);

			// An empty SCEQUIPMENT string skips the code label, leaving c1 with only the name.
			if (scEquipment.length() > 0) {
				Component name = ComponentFactory.createLabel(true, "Código IW " + scEquipment, ColorPalette.colorForestGreen);
				name.getStyle().setAlignment((byte) 2);
				name.getStyle().setGridBounds(0,0,1,1);
				name.getStyle().setGap(0);
				c1.add(name);
			}

			// Info column – date columns and additional details
			Button2 lblProgSend = ComponentFactory.createTextButton(true, "Data Entrega Progr.: " + progSendDate, ColorPalette.colorForestGreen);
			Button2 lblArrivedDate = ComponentFactory.createTextButton(true, "Entrega Realizada em: " + arrivedDate, ColorPalette.colorForestGreen);
			Button2 lblProgReturn = ComponentFactory.createTextButton(true, "Data Retirada Progr.: " + progReturnDate, ColorPalette.colorForestGreen);
			Button2 lblReturnDate = ComponentFactory.createTextButton(true, "Retirada Realizada em: " + returnDate, ColorPalette.colorForestGreen);
			Button2 lblSendOrderDate = ComponentFactory.createTextButton(true, "Data Ordem de Envio: " + sendOrderDate, ColorPalette.colorForestGreen);
			Button2 lblReturnOrderDate = ComponentFactory.createTextButton(true, "Data da Retirada: " + returnOrderDate, ColorPalette.colorForestGreen);
			Button2 lblSupplierEquipmName = ComponentFactory.createTextButton(true, "Fornecedor: " + supplierEquipmName, ColorPalette.colorForestGreen);
			// Text and color come from statusText and statusColor, which test the same five date
			// fields with the same branches. The label's wording and color therefore always
			// describe the same state.
			SpanLabel statusLabel = new SpanLabel(statusText(record));
			statusLabel.getLabelStyle().setBorder(Font.createBorder(64, 1, 0));
			statusLabel.getLabelStyle().setForeground(statusColor(record));

			
			c6.add(lblProgSend)
					.add(lblArrivedDate)
					.add(lblProgReturn)
					.add(lblReturnDate)
					.add(lblSendOrderDate)
					.add(lblReturnOrderDate)
					.add(lblSupplierEquipmName)
					.add(statusLabel);

			c6.getStyle().setAlignment((byte) 2);
			c6.getStyle().setGridBounds(1,1,1,1);

			// content is the panel stored in the result. c1 becomes its child 0 and c6 its child
			// 1, and fillGrid relies on that when it takes getComponent(1) as the row's detail
			// panel.
			Panel content = new Panel(BoxLayout.defaultLayout());
			result[i] = content;

			content.addItem(c1);
			content.addItem(c6);
			
			content.getStyle().setHeight(0);
			Style style = content.getStyle();
			Stroke  roundBorder  = new Stroke(2.0F, 2, 0, 1.0F);
			Border roundPadding = RoundRectBorder.create().withTop(0).withRadius(10).withBorder(roundBorder);

			style.setPadding(roundPadding);
			style.setAlignment((byte) 2);
			style.setGridBounds(0, 1, 0, 0);
			style.setBackground(ColorPalette.colorSteelBlue);
			style.setForeground(ColorPalette.colorTeal);
			
			i++;
		}

		return result;
	}

	/**
	 * Turns the row's 'Ver detalhes' button into a wrapped panel that fillGrid appends to the row.
	 * The button starts with collapseIcon because fillGrid disables the detail panel before
	 * calling this. onRowPressed swaps the icon on each tap of this button.
	 */
	private Panel makeDetailsPanel(Button2 button) {
		button.setIcon(collapseIcon);
		button.setTextPosition(1);
		button.getStyle().setBorder(Font.createBorder(64, 4, 8));
		button.getStyle().setAlignment((byte) 2);
		button.getStyle().setGridBounds(0,0,0,3);
		button.getStyle().setGap(0);
		Panel details = BorderLayout.wrap(null, button, null);
		details.getStyle().setAlignment((byte) 2);
		details.getStyle().setGridBounds(0,0,5,5);
		button.setContent(details);

		return details;
	}
	
	/**
	 * Returns a glyph icon tinted with the row's status color, or null when statusColor gives
	 * colorDefault. On null, fillGrid leaves the container without an icon. Background and
	 * foreground are both set to the status color.
	 */
	private Icon statusIcon(Record r) {
		boolean isStatus = false;
		Style colorStatus = StyleFactory.getInstance().getStyle("Button");

		int statusColor = statusColor(r);

		if (statusColor != colorDefault) {
			colorStatus.setBackground(statusColor);
			colorStatus.setForeground(statusColor);
			isStatus = true;
		}		
		
		if (isStatus) {
			Icon icon8 = IconFactory.createIcon('\ue002', colorStatus);
			
			return icon8;
		} 
		
		return null;
	}
	
	/**
	 * Builds a glyph icon with the 'Button' style recolored to colorForestGreen. It runs from the
	 * field initializers of collapseIcon and expandIcon, before the constructor body.
	 */
	private Icon makeIcon(char icon) {
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
		iconStyle.setBackground(ColorPalette.colorForestGreen);
		iconStyle.setForeground(ColorPalette.colorForestGreen);
		iconStyle.setGap(4);
		return IconFactory.createIcon(icon, iconStyle);
	}
	
	/**
	 * All five toolbar buttons are built the same way: a glyph icon resized to 100, text position
	 * 2, and matching focused and pressed styles. Only the label, icon color, focused background
	 * and action differ. This button opens the color legend.
	 */
	private Button2 createHelpButton(){
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
		iconStyle.setBackground(ColorPalette.colorForestGreen);
		iconStyle.setForeground(ColorPalette.colorForestGreen);
		iconStyle.setGap(4);
		Icon icon = IconFactory.createIcon('\ue8fd', iconStyle).resize(100);
		Button2 button = new Button2("Ajuda", icon);
		button.getStyle().setGap(4);
		button.setTextPosition(2);
		
		Style s = button.getFocusedStyle();
		s.setBorder(Font.createBorder(64, 0, 8));
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(Colors.WHITE);

		Style p = button.getPressedStyle();
		p.setBorder(Font.createBorder(64, 0, 8));
		p.setForeground(Colors.lightGray);
		p.setBackground(Colors.lightGray);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showLegend();
			}
		});

		return button;
	}
	
	/**
	 * Creates a new ActionPanel on every press, so its enable flags reflect the rows selected at
	 * that moment rather than at any earlier press.
	 */
	private Button2 createOptionsButton() {
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
		iconStyle.setBackground(ColorPalette.colorNavy);
		iconStyle.setForeground(ColorPalette.colorNavy);
		iconStyle.setGap(4);
		Icon icon = IconFactory.createIcon('\ue5d2', iconStyle).resize(100);
		Button2 button = new Button2("Opções", icon);
		button.getStyle().setGap(4);
		button.setTextPosition(2);
		
		Style s = button.getFocusedStyle();
		s.setBorder(Font.createBorder(64, 0, 8));
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(Colors.WHITE);

		Style p = button.getPressedStyle();
		p.setBorder(Font.createBorder(64, 0, 8));
		p.setForeground(Colors.lightGray);
		p.setBackground(Colors.lightGray);
		
		button.getStyle().setGap(4);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				ActionPanel panel = new ActionPanel("Opções");
				panel.show();
				panel.revalidate();
			}
		});

		return button;
	}
	
	/**
	 * Removes the locally cached equipment entry for the current contract, professional and
	 * admission through clearCache.
	 */
	private Button2 createClearCacheButton(){
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
		iconStyle.setBackground(ColorPalette.colorPlum);
		iconStyle.setForeground(ColorPalette.colorPlum);
		iconStyle.setGap(4);
		Icon icon = IconFactory.createIcon('\ue760', iconStyle).resize(100);
		Button2 button = new Button2("Del Cache", icon);
		button.getStyle().setGap(4);
		button.setTextPosition(2);
		
		Style s = button.getFocusedStyle();
		s.setBorder(Font.createBorder(64, 0, 8));
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(Colors.lightGray);

		Style p = button.getPressedStyle();
		p.setBorder(Font.createBorder(64, 0, 8));
		p.setForeground(Colors.lightGray);
		p.setBackground(Colors.lightGray);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				clearCache();
			}
		});

		return button;
	}
	
	/**
	 * Fetches the list again, using the current state of the active-only toggle.
	 */
	private Button2 createSearchButton(){
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
		iconStyle.setBackground(ColorPalette.colorForestGreen);
		iconStyle.setForeground(ColorPalette.colorForestGreen);
		iconStyle.setGap(4);
		Icon icon = IconFactory.createIcon('\ue8b6', iconStyle).resize(100);
		Button2 button = new Button2("Pesquisar", icon);
		button.getStyle().setGap(4);
		button.setTextPosition(2);
		
		Style s = button.getFocusedStyle();
		s.setBorder(Font.createBorder(64, 0, 8));
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(Colors.lightGray);

		Style p = button.getPressedStyle();
		p.setBorder(Font.createBorder(64, 0, 8));
		p.setForeground(Colors.lightGray);
		p.setBackground(Colors.lightGray);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				refreshGrid();
			}
		});

		return button;
	}

	/**
	 * Forwards the press event to the SettingsHandler's handler. cache must be non-null by the
	 * first press, which createButtons guarantees by creating it before this button.
	 */
	private Button2 createSettingsButton(){
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
		iconStyle.setBackground(ColorPalette.colorForestGreen);
		iconStyle.setForeground(ColorPalette.colorForestGreen);
		iconStyle.setGap(4);
		Icon icon = IconFactory.createIcon('\ue8b8', iconStyle).resize(100);
		Button2 button = new Button2("Ajustes", icon);
		button.getStyle().setGap(4);
		button.setTextPosition(2);
		
		Style s = button.getFocusedStyle();
		s.setBorder(Font.createBorder(64, 0, 8));
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(Colors.lightGray);

		Style p = button.getPressedStyle();
		p.setBorder(Font.createBorder(64, 0, 8));
		p.setForeground(Colors.lightGray);
		p.setBackground(Colors.lightGray);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				cache.getHandler().actionPerformed(evt);
			}
		});

		return button;
	}
	
	/**
	 * Reads IDCONTRACT from the CapAdmission row whose ID is the session's admission id, through a
	 * generic GetRecord call. rsInput names the single column to return and rsFilter holds the
	 * match value. It returns -1 when there is no result set, no row, or a null contract. It
	 * returns null after showing the error when the call or parsing throws.
	 */
	private Long loadContractId() {
		try {
			RecordSet rsFilter = new RecordSet();
			Record rFilter = new Record();
			
			rFilter.add(new DataField("ID", "Long", new Long(session.getAdmissionId())));

			rsFilter.add(rFilter);
			
			RecordSet rsInput = new RecordSet();
			Record rInput = new Record();
			
			rInput.add(new DataField("IDCONTRACT", "Long", null));
	
			rsInput.add(rInput);
			
			Map<String, Object> params = new HashMap<String, Object>();
	
			params.put("rsInput", rsInput);
			params.put("rsFilter", rsFilter);
			params.put("TableName", "CapAdmission");
			params.put("OrderBy", "IDContract");
			params.put("Security", 0);
	
			Map<String, Object> returnMap = session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);

			RecordSet rsResult = (RecordSet) returnMap.get("rsResult");

			if (rsResult != null) {
				if (rsResult.records.size() > 0) {
					// The null test uses getString while the returned value uses getValue cast to
					// Long. For example, a row with IDCONTRACT 42 returns 42, and a row with a
					// null IDCONTRACT returns -1.
					if (rsResult.records.get(0).getField("IDCONTRACT").getString() != null) {
						return (Long) rsResult.records.get(0).getField("IDCONTRACT").getValue();
					} else {
						return new Long(-1);
					}
				} else {
					return new Long(-1);
				}
			} else {
				return new Long(-1);
			}
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

		return null;
	}
	
	/**
	 * Returns the color of the first waiting state that applies, testing the dates in lifecycle
	 * order. With PROGSENDDATE and SENDORDERDATE set and ARRIVEDDATE null, it returns
	 * colorAwaitDelivery. Once ARRIVEDDATE is also set and RETURNORDERDATE is null, it returns
	 * colorAwaitWithdraw. With all five dates set, no branch matches and colorDefault is returned.
	 */
	private int statusColor(Record r) {
		Object progSendDate = r.getField("PROGSENDDATE").getValue();
		Object arrivedDate = r.getField("ARRIVEDDATE").getValue();
		Object returnDate = r.getField("RETURNDATE").getValue();
		Object sendOrderDate = r.getField("SENDORDERDATE").getValue();
		Object returnOrderDate = r.getField("RETURNORDERDATE").getValue();
		
		if (progSendDate == null) {
			return colorNoSendDate;
		} else if ((sendOrderDate == null)) {
			return colorNoOrder;
		} else if ((sendOrderDate != null) && (arrivedDate == null)) {
			return colorAwaitDelivery;
		} else if ((sendOrderDate != null) && (arrivedDate != null) && (returnOrderDate == null)) {
			return colorAwaitWithdraw;
		} else if ((arrivedDate != null) && (returnOrderDate != null) && (returnDate == null)) {
			return colorAwaitReturnConfirm;
		} else {
			return colorDefault;
		}
	}
	
	/**
	 * Mirrors statusColor branch for branch, so any change to one must be made to the other to
	 * keep the label's text and color in step. The fall-through returns an empty string, which
	 * leaves the status label blank.
	 */
	private String statusText(Record r) {
		Object progSendDate = r.getField("PROGSENDDATE").getValue();
		Object arrivedDate = r.getField("ARRIVEDDATE").getValue();
		Object returnDate = r.getField("RETURNDATE").getValue();
		Object sendOrderDate = r.getField("SENDORDERDATE").getValue();
		Object returnOrderDate = r.getField("RETURNORDERDATE").getValue();
		
		if (progSendDate == null) {
			return "Aguardando data de envio programada";
		} else if ((sendOrderDate == null)) {
			return "Aguardando ordem de envio";
		} else if ((sendOrderDate != null) && (arrivedDate == null)) {
			return "Aguardando confirmação de entrega";
		} else if ((sendOrderDate != null) && (arrivedDate != null) && (returnOrderDate == null)) {
			return "Aguardando ordem de retirada";
		} else if ((arrivedDate != null) && (returnOrderDate != null) && (returnDate == null)) {
			return "Aguardando confirmação de retirada";
		} else {
			return "";
		}
	}

	/**
	 * Lays the screen out with a BorderLayout: the toolbar with the active-only toggle at North,
	 * listPanel at Center, and the five buttons in a one-row grid at South. It needs createButtons
	 * to have run first, because it adds those buttons and activeOnlyBox.
	 */
	private void buildLayout() {
		// tp is a light gray border used as the separator on one side of the toolbar and the
		// bottom container; z leaves the other sides empty.
		Border tp = Border.border(1, Colors.lightGray);
		Border z = Border.empty();
		
		// Top toolbar panel
		toolbarPanel = new Panel(BoxLayout.defaultLayout());
		toolbarPanel.add(activeOnlyBox);

		toolbarPanel.getStyle().setPadding(Border.of(z, tp, z, z));
		toolbarPanel.getStyle().setAlignment((byte) 2);
		toolbarPanel.getStyle().setGridBounds(0,2,1,1);

		// Central grid panel (Lists)
		listPanel = new Panel(BoxLayout.defaultLayout());
		listPanel.setScrollable(true);
		listPanel.setFocusable(false);

		// Bottom action panel
		Panel bottomPanel = new Panel(new GridLayout(1, 5));
		
    	Style bottomPanelStyle = bottomPanel.getStyle();
    	bottomPanelStyle.setAlignment((byte) 2);
    	bottomPanelStyle.setGridBounds(0,1,1,1);
		
		Panel bottomContainer = new Panel(new BorderLayout());
		bottomContainer.getStyle().setPadding(Border.of(tp, z, z, z));
		bottomContainer.getStyle().setAlignment((byte) 2);
		bottomContainer.getStyle().setGridBounds(1,0,0,0);

		// The five buttons fill the one-row, five-column grid in this order.
		bottomPanel.addItem(optionsButton);
		bottomPanel.addItem(searchButton);
		bottomPanel.addItem(helpButton);
		bottomPanel.addItem(clearCacheButton);
		bottomPanel.addItem(settingsButton);

		bottomContainer.addWithLayout("Center", bottomPanel);

		setLayout(new BorderLayout());
		addWithLayout("North", toolbarPanel);
		addWithLayout("Center", listPanel);
		addWithLayout("South", bottomContainer);
	}

	// Tapping the details button of a row shows or hides its detail panel
	private void onRowPressed(SelectableRow container, Button2 button, Component detail, ActionEvent evt) {
		// Nothing expands until fillGrid has filled detailRows. Each press first records 'select'
		// as the container's last action, then replaces it with 'details' when the tapped
		// component is the button. onRowToggled reads that value to tell the two cases apart.
		if (detailRows != null && detailRows.length > 0) {
			Component target = container.getComponentAt(evt.getX(), evt.getY());
			container.setLastAction(new Action("select"));

			if (target == button) {
				container.setLastAction(new Action("details"));
				// The detail's enabled flag holds the expand state, and its selected flag is set
				// to the opposite. fillGrid starts each detail as disabled and selected, so the
				// first tap makes it enabled and unselected and shows expandIcon.
				detail.setEnabled(!detail.isEnabled());
				detail.setSelected(!detail.isEnabled(), false);

				if (detail.isEnabled()) {
					button.setIcon(expandIcon);
				} else {
					button.setIcon(collapseIcon);
				}

				button.revalidate();
			}
		}

		// The list is repainted on every press, including taps outside the button and presses
		// before detailRows exists.
		listPanel.repaint();
	}

	/**
	 * Sets the content height to 90 when the container is selected and to 30 when it is not. 30
	 * matches the height fillGrid gives every row at first.
	 */
	private void onRowToggled(SelectableRow container, Panel row, ActionEvent evt) {
		// A tap on the details button must not change the row selection
		if (container.getLastAction().getCommandName().equals("details")) {
			// Setting the inverse of the current selection reverses the selection change caused by
			// the details tap. Returning early also skips the height change.
			container.setRowSelected(!container.isSelected());
			return;
		}

		if (container.isSelected()) {
			row.getStyle().setHeight(90);
		} else {
			row.getStyle().setHeight(30);
		}

		listPanel.repaint();
	}

	/**
	 * Parameters are loaded with a blocking call before the first fetch starts, so the flags are
	 * set before the user can open an ActionPanel.
	 */
	private void initData() {
		loadParameters();
		refreshGrid();
	}
	
	/**
	 * cache is assigned before createSettingsButton so the settings listener has a handler to
	 * forward to. Any change of the active-only toggle triggers refreshGrid.
	 */
	private void createButtons() {
		optionsButton = createOptionsButton();
		searchButton = createSearchButton();
		clearCacheButton = createClearCacheButton();
		helpButton = createHelpButton();
		cache = new SettingsHandler();
		settingsButton = createSettingsButton();

		activeOnlyBox = componentFactory.createToggleDialog("Somente ativos", true, true);
		activeOnlyBox.getToggle().addListener(evt -> refreshGrid());
	}
	
	/**
	 * Fetches five IFRPARAMETER rows by NAME in one GetRecord call and copies each PARAMVALUE into
	 * its flag with Integer.parseInt. Names are compared ignoring case. A null value leaves the
	 * flag at 0. Integer.parseInt throws NumberFormatException for a non-numeric value, and only
	 * ServiceException is caught here, so that exception propagates to the constructor.
	 */
	private void loadParameters() {
		RecordSet rsFilter = new RecordSet();
				
		// rsFilter holds one record per wanted parameter, each carrying only the NAME to match.
		Record equipChangeOrder = new Record();
		equipChangeOrder.add(new DataField("NAME", "String", "CAP_EQUIP_CHANGE_ORDER"));

		Record equipmentMulti = new Record();
		equipmentMulti.add(new DataField("NAME", "String", "CAP_EQUIPMENT_MULTI_STATE_SEL"));
		
		Record equipmentSupplierByPrice = new Record();
		equipmentSupplierByPrice.add(new DataField("NAME", "String", "CAP_SELECT_EQUIPT_SUP_BY_PRICE"));
		
		Record equipmentMultiEnterprise = new Record();
		equipmentMultiEnterprise.add(new DataField("NAME", "String", "SYS_MULTI_ENTERPRISE"));
		
		Record equipmentHealthProvider = new Record();
		equipmentHealthProvider.add(new DataField("NAME", "String", "CAP_IDHEALTHPROVIDER_FILTERING"));

		rsFilter.add(equipChangeOrder);
		rsFilter.add(equipmentMulti);
		rsFilter.add(equipmentSupplierByPrice);
		rsFilter.add(equipmentMultiEnterprise);
		rsFilter.add(equipmentHealthProvider);
		
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("TableName", "IFRPARAMETER");
		params.put("rsFilter", rsFilter);
		params.put("rsInput", new RecordSet());
		params.put("OrderBy", "NAME");
		params.put("Security", 0);
		
		Map<String, Object> returnMap;
		
		try {
			returnMap = session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);
			
			RecordSet rsResult = (RecordSet) returnMap.get("rsResult");

			if ((rsResult != null) && (!rsResult.records.isEmpty())) {
				for(Iterator<Record> it = rsResult.records.iterator(); it.hasNext(); ) {
					Record record = it.next();

					String parameterValue = record.getField("PARAMVALUE").getString();

					// For example, a row with NAME 'CAP_EQUIP_CHANGE_ORDER' and PARAMVALUE '1'
					// sets flagChangeOrder to 1. That keeps the exchange-order buttons visible in
					// ActionPanel when the selection allows them.
					if ((record.getField("NAME").getString().equalsIgnoreCase("CAP_EQUIP_CHANGE_ORDER")) && (parameterValue != null)) {
						flagChangeOrder = Integer.parseInt(parameterValue);
					} else if ((record.getField("NAME").getString().equalsIgnoreCase("CAP_SELECT_EQUIPT_SUP_BY_PRICE")) && (parameterValue != null)) {
						flagSupplierByPrice = Integer.parseInt(parameterValue);
					} else if ((record.getField("NAME").getString().equalsIgnoreCase("CAP_EQUIPMENT_MULTI_STATE_SEL")) && (parameterValue != null)) {
						flagMultiState = Integer.parseInt(parameterValue);
					} else if ((record.getField("NAME").getString().equalsIgnoreCase("SYS_MULTI_ENTERPRISE")) && (parameterValue != null)) {
						flagMultiEnterprise = Integer.parseInt(parameterValue);
					} else if ((record.getField("NAME").getString().equalsIgnoreCase("CAP_IDHEALTHPROVIDER_FILTERING")) && (parameterValue != null)) {
						flagHealthProvider = Integer.parseInt(parameterValue);
					}
				}
			} 
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
		}
	}
	
	/**
	 * Invalidates one LocalCache entry keyed by contract, professional and admission. It stops
	 * silently when loadContractId returns null, whose error was already shown. A -1 contract
	 * still proceeds and builds a key containing -1.
	 */
	private void clearCache() {
		LocalCache lc = LocalCache.getInstance();
		
		contractId = loadContractId();
		
		if (contractId == null) {
			return;
		}
		// The admission id in the key comes from the active service's session rather than
		// this.session. For example, contract 42, professional 7 and admission 1001 give
		// 'equipment_keyclass_42_7_1001'.
		String cacheKey = "equipment_keyclass_" + contractId.longValue()  + "_" + session.getProfessionalId() + "_" + IwMobileApp.getInstance().getActiveService().getSession().getAdmissionId();
		
		lc.invalidate(cacheKey);
		
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
	}

	/**
	 * Clears the list, builds the filter and starts an asynchronous GetEquipmentRental call. The
	 * callback fills the list on success or leaves it empty on error, and both paths hide the
	 * loading panel. showLoading runs before the call so the animation is visible while the call
	 * is pending.
	 */
	final void refreshGrid() {
		listPanel.removeAll();
		listPanel.revalidate();

		// Until the callback runs, listPanel holds only the loading row, so selectedRecords
		// returns an empty set during that time.
		rowMap = new HashMap();

		Record rFilter = new Record();

		rFilter.add(new DataField("IDADMISSION", "Long", new Long(session.getAdmissionId())));
		
		// With the toggle checked, a raw WHERE clause limits the result to rows whose RETURNDATE
		// is null.
		if (activeOnlyBox.isChecked()) {
			rFilter.add(new DataField("WHERE", "String", "A.RETURNDATE IS NULL"));
		}

		RecordSet rsFilter = new RecordSet();

		rsFilter.add(rFilter);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsFilter", rsFilter);
		params.put("rsInput", new RecordSet());
		params.put("OrderBy", "");

		ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onError(ServiceError error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
				// On error, lastResult becomes null and the list stays empty, without the loading
				// row.
				lastResult = null;
				listPanel.removeAll();
				getLoadingPanel().hideLoading();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) {
				listPanel.removeAll();
				lastResult = result;

				// A null result map shows a toast instead of rows. A map without an rsResult entry
				// passes null to fillGrid, which then adds nothing.
				if (lastResult != null) {
					RecordSet rsResult = (RecordSet) lastResult.get("rsResult");
					fillGrid(rsResult);
				} else {
					try {
						// An exception from the toast is swallowed so that hideLoading below still
						// runs.
						Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
					} catch (Exception ex) {
					}
				}

				getLoadingPanel().hideLoading();
			}
		};

		showLoading();
		
		// The online state only chooses the toast text; the same callAsync runs in both cases.
		boolean isOn = session.isOnline();
		
		try {
			if (isOn) {
				Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
			} else {
				Toast.makeText(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 1).show();
			}
		} catch (Exception ex) {
		}
		session.callAsync("BOGetCapExec", "MtsGetExeCareProgram", "GetEquipmentRental", params, callback);
	}
	
	/**
	 * Shows the color legend as text in a TextEditPanel. Its back action calls goBack on the
	 * screen that was current before it opened. Failures are shown as their message.
	 */
	private void showLegend() {
		try {
			final Screen origin = Application.getInstance().getCurrentScreen();
			
			TextEditPanel editPanel = new TextEditPanel(null, "Ajuda", false, false, 4000);
			editPanel.setText("Legenda de cores das sinalizações:" +
			"\n\n\n" +
			"*Verde: aguardando data de envio programada" +
			"\n\n" +
			"*Azul: aguardando ordem de envio" +
			"\n\n" +
			"*Vermelho: aguardando confirmação de entrega" +
			"\n\n" +
			"*Laranja: aguardando ordem de retirada" +
			"\n\n" +
			"*Amarelo: aguardando confirmação de retirada");

			editPanel.show();
			
			editPanel.addBackAction(new Action(translate("TT_Back")) {
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					origin.goBack();
				}
			});
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Replaces the list content with a row holding a blank button and the Running.gif animation.
	 * An IOException is only printed, leaving the list empty. revalidate runs in both cases.
	 */
	private void showLoading() {
		try {
			listPanel.removeAll();

			InputStream in = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
			listPanel.addItem(BoxLayout.row(new Button2(" "), new GifPanel(IOUtils.readFully(in, 1177720))));
		} catch (IOException err) {
			System.out.println(err.getMessage());
		}

		revalidate();
	}
	
	/**
	 * Turns the result set into one SelectableRow per record and records each container-to-record
	 * pair in rowMap. A result whose first record carries an Error field is treated as a failed
	 * search and shown as a message instead of rows. An empty or null set leaves the list empty.
	 */
	private void fillGrid(RecordSet rsSource) {
		rowMap.clear();
		
		if ((rsSource != null) && (!rsSource.records.isEmpty())) {
			// Only the first record is checked for an Error field. Any non-null field counts as a
			// failure, and its text is shown in brackets.
			if (rsSource.records.get(0).getField("Error") != null) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa." +
						"\n[" +	rsSource.records.get(0).getField("Error").getString() + "]");
			} else {
				Panel[] rows = buildRows(rsSource);

				rowPanels = rows;
				// detailRows is reset before it is rebuilt, so an array left from an earlier fill
				// is not kept when the new rows are built.
				detailRows = null;

				// Collect detail panels
				if (rowPanels != null && rowPanels.length > 0) {
					// For each row, the detail is child 1 of the content panel: the info column
					// that buildRows added second.
					detailRows = new Panel[rowPanels.length];

					for(int i = 0; i < rowPanels.length; i++)
						detailRows[i] = (Panel) rowPanels[i].getComponent(1);
				}

				int idx = 0;

				for(Iterator<Record> it = rsSource.records.iterator(); it.hasNext(); ) {
					Record r = it.next();

					Panel row = rowPanels[idx];
					Icon statusIcon = statusIcon(r);

					// The container wraps the content panel. It is the child that listPanel holds
					// and the key that rowMap uses.
					SelectableRow container = new SelectableRow();
					container.setContent(row);
					container.setSelectable(true);
					container.addWithConstraint("Center", row);
					container.setType("Label");
					container.getStyle().setHeight(0);

					// Only rows in a waiting state get a status icon; rows whose status color is
					// colorDefault get none.
					if (statusIcon != null)
						container.setIcon(statusIcon);

					// Every row starts at height 30; onRowToggled later switches it between 30 and
					// 90.
					row.getStyle().setHeight(30);

					Component detail;

					if ((detailRows == null) || (detailRows.length == 0)) {
						detail = null;
					} else {
						detail = detailRows[idx];
					}

					Button2 button = ComponentFactory.createTextButton(true, "Ver detalhes", ColorPalette.colorTeal);

					if (detail != null) {
						// The detail starts disabled and selected, the collapsed state that
						// onRowPressed toggles from. The details button is added only when there
						// is a detail panel.
						detail.setEnabled(false);
						detail.setSelected(true, false);

						row.add(makeDetailsPanel(button));
					}

					// Each lambda captures this row's own container, button, detail and content,
					// so the listeners act only on the row that was tapped.
					container.addActionListener(evt -> onRowPressed(container, button, detail, evt));
					container.addListener(evt -> onRowToggled(container, row, evt));
					listPanel.add(container);
					rowMap.put(container, r);
					idx++;
				}

				listPanel.repaint();
			}
		}
	}
	
	/**
	 * Walks listPanel's children in display order and returns the records of the selected
	 * SelectableRows, looked up in rowMap. Other children, such as the loading row, are skipped.
	 * It returns an empty set, never null, when nothing is selected. ActionPanel calls it when it
	 * is built and again inside each action, so each action uses the selection current at that
	 * time.
	 */
	public RecordSet selectedRecords() {
		RecordSet selectedRows = new RecordSet();

		for(int i = 0; i < listPanel.getComponentCount(); i++) {
			Object component = listPanel.getComponent(i);

			if (component instanceof SelectableRow) {
				SelectableRow container = (SelectableRow) component;

				if (container.isSelected()) {
					selectedRows.add((Record) rowMap.get(container));
				}
			}
		}

		return selectedRows;
	}
	
	/**
	 * Options screen listing every rental action as a ToggleButton, each enabled according to
	 * updateEnableFlags for the selection at construction. The actions read the selection again
	 * when they run. Most end by dismissing this panel and calling refreshGrid on the outer
	 * screen.
	 */
	class ActionPanel extends BaseScreen {

		/**
		 * One flag per action button, all set by updateEnableFlags. Each is passed as the enabled
		 * argument when its button is constructed and is not read again afterwards.
		 */
		private boolean enableConfirmChange;
		private boolean enableCancelChange;
		private boolean enableUndoChangeConfirm;
		private boolean enableAssign;
		private boolean enableClearSupplier;
		private boolean enableEditReturnDate;
		private boolean enableEditSendDate;
		private boolean enableSendOrder;
		private boolean enableCancelSendOrder;
		private boolean enableConfirmReceipt;
		private boolean enableUndoReceipt;
		private boolean enableReturnOrder;
		private boolean enableCancelReturnOrder;
		private boolean enableConfirmReturn;
		private boolean enableUndoReturnConfirm;
		private boolean enableRelease;

		private boolean enableUndoRelease;

		private boolean enableChangeOrder;
		
	    /**
	     * The buttons are built once in the constructor. Their enabled state is not recomputed if
	     * the selection changes while the panel is open.
	     */
	    private final ToggleButton addButton;
	    private final ToggleButton editSendDateButton;
	    private final ToggleButton editReturnDateButton;
	    private final ToggleButton assignSupplierButton;
	    private final ToggleButton clearSupplierButton;
	    private final ToggleButton sendOrderButton;
	    private final ToggleButton cancelSendOrderButton;
	    private final ToggleButton confirmReceiptButton;
	    private final ToggleButton undoReceiptButton;
	    private final ToggleButton returnOrderButton;
	    private final ToggleButton cancelReturnOrderButton;
	    private final ToggleButton confirmReturnButton;
	    private final ToggleButton undoReturnConfirmButton;
		private final ToggleButton changeOrderButton;
		private final ToggleButton cancelChangeOrderButton;
		private final ToggleButton confirmChangeOrderButton;
		private final ToggleButton undoChangeConfirmButton;
	    private final ToggleButton releaseButton;
	    private final ToggleButton undoReleaseButton;
	    private final Button closeButton;

		/**
		 * updateEnableFlags must run before the buttons are built, because each button takes its
		 * flag as a constructor argument.
		 */
		public ActionPanel(String title) {
			setTitle(title);

			updateEnableFlags(selectedRecords());
			
			// The add button is passed true rather than a flag, so adding equipment is available
			// even with nothing selected.
			addButton = new ToggleButton("Adicionar Equipamento", '\ue2cc', colorNoSendDate, true, true);
			addButton.addListener(evt -> addEquipment());
			
			editSendDateButton = new ToggleButton("Editar Data Programada Envio", '\ue8b3', colorNoSendDate, enableEditSendDate, true);
			editSendDateButton.addListener(evt -> editSendDate());
			
			editReturnDateButton = new ToggleButton("Editar Data Programada Retirada", '\ue8b3', colorNoSendDate, enableEditReturnDate, true);
			editReturnDateButton.addListener(evt -> editReturnDate());

			assignSupplierButton = new ToggleButton("Designar Fornecedor", '\ue558', colorNoSendDate, enableAssign, true);
			assignSupplierButton.addListener(evt -> assignSupplier());

			clearSupplierButton = new ToggleButton("Limpar Fornecedor", '\ue166', colorCancel, enableClearSupplier, true);
			clearSupplierButton.addListener(evt -> clearSupplier());

			sendOrderButton = new ToggleButton("Ordem de Envio", '\ue154', colorNoSendDate, enableSendOrder, true);
			sendOrderButton.addListener(evt -> issueSendOrder());

			cancelSendOrderButton = new ToggleButton("Cancelar Ordem de Envio", '\ue166', colorCancel, enableCancelSendOrder, true);
			cancelSendOrderButton.addListener(evt -> cancelSendOrder());

			confirmReceiptButton = new ToggleButton("Confirmar Recebimento na Resid.", '\ue877', colorNoOrder, enableConfirmReceipt, true);
			confirmReceiptButton.addListener(evt -> confirmReceipt());
			
			undoReceiptButton = new ToggleButton("Desfazer Confirmação Receb. na Resid.", '\ue166', colorCancel, enableUndoReceipt, true);
			undoReceiptButton.addListener(evt -> undoReceipt());
			
			returnOrderButton = new ToggleButton("Ordem de Retirada", '\ue154', colorNoSendDate, enableReturnOrder, true);
			returnOrderButton.addListener(evt -> issueReturnOrder());

			cancelReturnOrderButton = new ToggleButton("Cancelar Ordem de Retirada", '\ue166', colorCancel, enableCancelReturnOrder, true);
			cancelReturnOrderButton.addListener(evt -> cancelReturnOrder());

			confirmReturnButton = new ToggleButton("Confirmar Retirada", '\ue877', colorNoOrder, enableConfirmReturn, true);
			confirmReturnButton.addListener(evt -> confirmReturnItems());
			
			undoReturnConfirmButton = new ToggleButton("Desfazer Confirmação de Retirada", '\ue166', colorCancel, enableUndoReturnConfirm, true);
			undoReturnConfirmButton.addListener(evt -> undoReturnConfirm());
			
			changeOrderButton = new ToggleButton("Ordem de Troca", '\ue8d4', colorNoSendDate, enableChangeOrder, true);
			changeOrderButton.addListener(evt -> issueChangeOrder());
			
			cancelChangeOrderButton = new ToggleButton("Cancelar Ordem de Troca", '\ue166', colorCancel, enableCancelChange, true);
			cancelChangeOrderButton.addListener(evt -> cancelChangeOrder());
			
			confirmChangeOrderButton = new ToggleButton("Confirmar Ordem de Troca", '\ue877', colorNoOrder, enableConfirmChange, true);
			confirmChangeOrderButton.addListener(evt -> confirmChangeOrder());
			
			undoChangeConfirmButton = new ToggleButton("Desfazer Confirmação Ordem de Troca", '\ue166', colorCancel, enableUndoChangeConfirm, true);
			undoChangeConfirmButton.addListener(evt -> undoChangeConfirm());

			releaseButton = new ToggleButton("Liberar", '\ue86c', colorNoSendDate, enableRelease, true);
			releaseButton.addListener(evt -> releaseItems());

			undoReleaseButton = new ToggleButton("Desfazer Liberação", '\ue166', colorCancel, enableUndoRelease, true);
			undoReleaseButton.addListener(evt -> undoRelease());

			closeButton = createCloseButton();

			setLayout(new GridLayout(1, 1));

			// The four exchange-order buttons stay enabled only when CAP_EQUIP_CHANGE_ORDER is 1,
			// and each is hidden whenever it ends up disabled. For example, with flagChangeOrder 0
			// all four are hidden whatever the selection. Other buttons are not hidden here.
			changeOrderButton.setEnabled((changeOrderButton.isEnabled() && (flagChangeOrder == 1)));
			changeOrderButton.setHidden(!changeOrderButton.isEnabled());
			cancelChangeOrderButton.setEnabled((cancelChangeOrderButton.isEnabled() && (flagChangeOrder == 1)));
			cancelChangeOrderButton.setHidden(!cancelChangeOrderButton.isEnabled());
			confirmChangeOrderButton.setEnabled((confirmChangeOrderButton.isEnabled() && (flagChangeOrder == 1)));
			confirmChangeOrderButton.setHidden(!confirmChangeOrderButton.isEnabled());
			undoChangeConfirmButton.setEnabled((undoChangeConfirmButton.isEnabled() && (flagChangeOrder == 1)));
			undoChangeConfirmButton.setHidden(!undoChangeConfirmButton.isEnabled());

			// All buttons go into one row in this order, with the add and close buttons last.
			// setScrollable lets the panel scroll.
			addItem(BoxLayout.row(releaseButton, undoReleaseButton, assignSupplierButton, clearSupplierButton, sendOrderButton, cancelSendOrderButton, 
					confirmReceiptButton, undoReceiptButton, returnOrderButton, cancelReturnOrderButton, confirmReturnButton, undoReturnConfirmButton, 
					editSendDateButton, editReturnDateButton, changeOrderButton, cancelChangeOrderButton, confirmChangeOrderButton, undoChangeConfirmButton, 
					addButton, closeButton));
			
			setScrollable(true);
		}
		
	    /**
	     * All or nothing. If any selected item is already released, or has an IDFinancialDoc with
	     * FinDocSimulated other than 1, it is listed in the message and nothing is sent, not even for the
	     * eligible items.
	     */
	    final void releaseItems() {
	    	try {
	    		RecordSet rsRecords = selectedRecords();
	    		RecordSet rs = new RecordSet();
	    		String names = "";
				String namesAlreadyReleased = "";
				String namesDocSim = "";

	    		for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
	    			Record r = it.next();
	    			// The name is used only to build the lists shown in messages and the history
	    			// text.
	    			String name = r.getField("SCEquipmentName").getString();
	    			Integer lib = (Integer) r.getField("Liberated").getValue();
	    			Long idfiniancialDoc = (Long) r.getField("IDFinancialDoc").getValue();
	    			Integer docSim = (Integer) r.getField("FinDocSimulated").getValue();
	    			boolean ok = true;

	    			// if already released
	    			if ((lib != null) && (lib.intValue() == 1)) {
	    				namesAlreadyReleased = namesAlreadyReleased + name + "\n";
	    				ok = false;
	    			}

	    			// For example, an item with IDFinancialDoc set and FinDocSimulated 0 or null
	    			// is listed and blocks the release. An item with IDFinancialDoc null passes
	    			// this check whatever FinDocSimulated holds.
	    			if ((idfiniancialDoc != null) && ((docSim == null) || (docSim.intValue() != 1))) {
	    				namesDocSim = namesDocSim + name + "\n";
	    				ok = false;
	    			}

	    			if (!ok) 
	    				continue;

					names = names + name + "\n";
					
					Record rsRec = new Record();
	    			rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
	    			rsRec.add(new DataField("Liberated", "Integer", Integer.valueOf(1)));
	    			// Each update record carries only ID and the changed fields. _NEWROW 0 marks
	    			// an update keyed by ID, and an empty _SETNULL accompanies it. LiberationType
	    			// is 3 both here and in undoRelease.
	    			rsRec.add(new DataField("LiberationType", "Integer", Integer.valueOf(3)));
	    			rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
	    			rsRec.add(new DataField("_KEYNAME", "String", "ID"));
	    			rsRec.add(new DataField("_SETNULL", "String", ""));

					rs.add(rsRec);
				}

				String msg = "";

				if (namesAlreadyReleased.length() > 0)
					msg = msg + "Itens abaixo já estão liberados:\n" + namesAlreadyReleased;

				if (namesDocSim.length() > 0)
					msg = msg + "Itens abaixo não são doc. simulado e já possuem nro doc. pagto.:\n" + namesDocSim;

				if (msg.length() > 0) {
	    			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, msg);
		    	} else {
					try {
						// An empty selection builds no records and produces no message. In that
						// case nothing is sent and the panel stays open without any feedback.
						if (rs.records.size() > 0) {
				    		Map<String, Object> params = new HashMap<String, Object>();
				    		params.put("rsInput", rs);
			
				    		lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "Liberate", params);

							String hist = "Liberação de Equipamento";
							
							hist = hist + "\n" + names;
			    			// History is written with type 11 and transaction 61 only after the
			    			// service call returns. writeHistory swallows its own errors, so a
			    			// failed history write does not stop the success message.
			    			writeHistory(session.getAdmissionId(), 11, 61, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
		    	}
	    	} catch (Exception e) {
	    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
	    	}
	    }

	    /**
	     * Asks for the return date. If every selected item has ArrivedDate and ReturnOrderDate set
	     * and no ReturnDate, it saves that date with ReturnOrderConfirm 1 for all of them. Like
	     * releaseItems, it is all or nothing: any failing item is listed and nothing is sent.
	     */
	    final void confirmReturnItems() {
	    	try {
	    		RecordSet rsRecords = selectedRecords();
	    		RecordSet rs = new RecordSet();
	    		DatePromptDialog pdate = new DatePromptDialog("Confirmar Retirada", "Data de Retorno", new Date(), 0);
	    		
	    		pdate.show();

	    		// A result of 0 ends the action without sending anything or dismissing the panel.
	    		if (pdate.getResult() == 0) {
	    			return;
	    		}
	    		
	    		String names = "";
				String namesNoArrived = "";
				String namesNoOrder = "";
				String namesReturned = "";


	    		for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
	    			Record r = it.next();
	    			String name = r.getField("SCEquipmentName").getString();
	    			Date arrivedDate = (Date) r.getField("ArrivedDate").getValue();
	    			Date returnOrderDate = (Date) r.getField("ReturnOrderDate").getValue();
	    			Date returnDate = (Date) r.getField("ReturnDate").getValue();
	    			boolean ok = true;
	    			
	    			// One item can appear in several lists. For example, an item with neither
	    			// ArrivedDate nor ReturnOrderDate is named under both headings.
	    			if (arrivedDate == null) {
	    				namesNoArrived = namesNoArrived + name + "\n";
	    				ok = false;
	    			}

					if (returnOrderDate == null) {
						namesNoOrder = namesNoOrder + name + "\n";
	    				ok = false;
					}

					if (returnDate != null) {
						namesReturned = namesReturned + name + "\n";
	    				ok = false;
					}

					if (!ok) 
	    				continue;

					names = names + name + "\n";

					Record rsRec = new Record();
	    			rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
	    			// Every record gets the same date taken from the prompt.
	    			rsRec.add(new DataField("ReturnDate", "Date", pdate.getStartDate()));
	    			rsRec.add(new DataField("ReturnOrderConfirm", "Integer", Integer.valueOf(1)));
	    			rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
	    			rsRec.add(new DataField("_KEYNAME", "String", "ID"));
	    			rsRec.add(new DataField("_SETNULL", "String", ""));

					rs.add(rsRec);
				}

				String msg = "";

				if (namesNoArrived.length() > 0)
					msg = msg + "Itens sem data de chegada:\n" + namesNoArrived;

				if (namesNoOrder.length() > 0)
					msg = msg + "Itens sem data ordem retirada:\n" + namesNoOrder;

				if (namesReturned.length() > 0)
					msg = msg + "Itens já possuem data de retorno:\n" + namesReturned;
					
				if (msg.length() > 0) {
	    			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, msg);
		    	} else {
					try {
						if (rs.records.size() > 0) {
				    		Map<String, Object> params = new HashMap<String, Object>();
				    		params.put("rsInput", rs);
			
				    		lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							String hist = "Confirmação de Retirada de Equipamento";
							
							hist = hist + "\n" + names;
			    			// History uses type 11 and transaction 53.
			    			writeHistory(session.getAdmissionId(), 11, 53, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
		    	}
	    	} catch (Exception e) {
	    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
	    	}
	    }

	    /**
	     * Opens PickupSchedulePanel for a scheduled return date and instructions. On a non-cancel
	     * back, it stamps the current time as ReturnOrderDate on every selected item that has
	     * none. rsRecords is captured before the panel opens, so the selection at that moment is
	     * the one updated.
	     */
	    final void issueReturnOrder() {
	    	try {
	    		final RecordSet rsRecords = selectedRecords();
	    		final RecordSet rs = new RecordSet();

	    		final Screen origin = Application.getInstance().getCurrentScreen();

	    		final PickupSchedulePanel orderDialog = new PickupSchedulePanel(session, "Instruções");

	    		orderDialog.show();

	    		orderDialog.addBackAction(new Action(localize("TT_Back")) {
	    			@Override
	    			public void actionPerformed(events.ActionEvent evt) {
	    				if (orderDialog.getResult() != -1) {
	    					Date now = new Date();
	    					String namesWithOrder = "";
	    					String names = "";

	    					for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
	    						Record r = it.next();
	    						String name = r.getField("SCEquipmentName").getString();

	    						// An item that already has a ReturnOrderDate is listed and
	    						// skipped. If any such item exists nothing is sent, but the panel
	    						// is still dismissed and the list refreshed, because that step
	    						// looks only at the dialog result.
	    						if ((Date) r.getField("ReturnOrderDate").getValue() != null) {
	    							namesWithOrder = namesWithOrder + name + "\n";
	    							continue;
	    						}

	    						names = names + name + "\n";
	    						Record rsRec = new Record();
	    						rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
	    						rsRec.add(new DataField("IDAdmission", "Long", r.getField("IDAdmission").getValue()));
	    						rsRec.add(new DataField("ReturnOrderDate", "Date", now));
	    						// ProgReturnDate and Instructions come from the dialog and are the
	    						// same for every item.
	    						rsRec.add(new DataField("ProgReturnDate", "Date", orderDialog.getReturnDate()));
	    						rsRec.add(new DataField("Instructions", "String", orderDialog.getInstructions()));
	    						rsRec.add(new DataField("ReturnOrder", "Integer", Integer.valueOf(1)));
	    						rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
	    						rsRec.add(new DataField("_KEYNAME", "String", "ID"));
	    						rsRec.add(new DataField("_SETNULL", "String", ""));

	    						rs.add(rsRec);
	    					}

	    					if (namesWithOrder.length() > 0) {
	    						String msg = "Itens já possuem data ordem de retirada:\n" + namesWithOrder;
	    						MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
	    					} else {
	    						try {
	    							if (rs.records.size() > 0) {
	    								Map params = new HashMap();
	    								params.put("rsInput", rs);

	    								lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

	    								String hist = "Ordem de Retirada de Equipamento";
	    								hist = hist + "\n" + names;
	    								// History uses type 11 and transaction 52.
	    								writeHistory(getOuter().session.getAdmissionId(), 11, 52, session.getPersonId(), null, hist);

	    								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
	    							}
	    						} catch (ServiceException e) {
	    							MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
	    						}
	    					}
	    				}

	    				// A result other than -1 dismisses the ActionPanel that was current and
	    				// refetches the list. -1 only goes back.
	    				if (orderDialog.getResult() != -1) {
	    					((ActionPanel) origin).dismiss();
	    					refreshGrid();
	    				} else {
	    					origin.goBack();
	    				}
	    			}
	    		});
	    	} catch (Exception e) {
	    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
	    	}
	    }

	    /**
	     * Asks for the arrival date. If every selected item has a SendOrderDate, it saves the date
	     * as ArrivedDate with Active 3. When the equipment's latest rental arrived in the same
	     * minute its lifetime started, LifetimeStartDate is moved to the new arrival date as well.
	     */
	    final void confirmReceipt() {
	    	try {
	    		RecordSet rsRecords = selectedRecords();
	    		RecordSet rs = new RecordSet();
	    		DatePromptDialog pdate = new DatePromptDialog("Confirmar Recebimento", "Data de chegada", new Date(), 0);
	    		
	    		pdate.show();

	    		// A result of 0 ends the action with nothing sent and the panel left open.
	    		if (pdate.getResult() == 0) {
	    			return;
	    		}
	    		
	    		String names = "";
				String namesNoSendOrder = "";


	    		for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
	    			Record r = it.next();
	    			String name = r.getField("SCEquipmentName").getString();

	    			Date sendOrder = (Date) r.getField("SendOrderDate").getValue();
	    			boolean ok = true;
	    			
					if (sendOrder == null) {
						namesNoSendOrder = namesNoSendOrder + name + "\n";
	    				ok = false;
					}

					if (!ok) 
	    				continue;
					
					names = names + name + "\n";

					Record rsRec = new Record();
	    			rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
	    			rsRec.add(new DataField("IDEquipment", "Long", r.getField("IDEquipment").getValue()));
	    			DataField field = new DataField("ArrivedDate", "Date", pdate.getStartDate());
	    			rsRec.add(field);
	    			rsRec.add(new DataField("Active", "Integer", Integer.valueOf(3)));
	    			
	    			DataField vLifetimeDate = null;
	    			// sameArrivalAndLifetime makes its own service call for each item that has an
	    			// IDEquipment. Its exceptions reach the outer catch and abort the whole
	    			// action, including items already prepared.
	    			if ((r.getField("IDEquipment").getValue() != null) && (sameArrivalAndLifetime(((Long)r.getField("IDEquipment").getValue())))) {
						vLifetimeDate = new DataField("LifetimeStartDate", "Date", (Date) field.getValue());
					}

					if (vLifetimeDate != null) {
						rsRec.add(vLifetimeDate);
					}

					rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
	    			rsRec.add(new DataField("_KEYNAME", "String", "ID"));
	    			rsRec.add(new DataField("_SETNULL", "String", ""));

					rs.add(rsRec);
				}

				String msg = "";

				if (namesNoSendOrder.length() > 0)
					msg = msg + "Itens sem ordem de envio:\n" + namesNoSendOrder;

				if (msg.length() > 0) {
	    			MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
		    	} else {
					try {
						if (rs.records.size() > 0) {
				    		Map<String, Object> params = new HashMap<String, Object>();
				    		params.put("rsInput", rs);
			
				    		lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							String hist = "Confirmação de Recebimento de Equipto. na Residência";
							
							hist = hist + "\n" + names;
			    			// History uses type 11 and transaction 54.
			    			writeHistory(session.getAdmissionId(), 11, 54, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
		    	}
	    	} catch (Exception e) {
	    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
	    	}
	    }
	    
	    /**
	     * Collects instructions in a TextEditPanel. It then stamps SendOrder 1, the current time
	     * and the text on items that are released (Liberated 1), have a ProgSendDate and a
	     * supplier, and have no SendOrderDate yet. Any failing item blocks the whole send.
	     */
	    final void issueSendOrder() {
	    	try {
	    		final RecordSet rsRecords = selectedRecords();
	    		RecordSet rs = new RecordSet();
	    		
	    		final Screen origin = Application.getInstance().getCurrentScreen();
	    		
	    		final TextEditPanel editPanel = new TextEditPanel(session, "Instruções", true, false, 4000);

				editPanel.show();

				editPanel.addBackAction(new Action(localize("TT_Back")) {
					@Override
					public void actionPerformed(events.ActionEvent evt) {
						if (editPanel.getResult() != -1) {
			    		
				    		Date now = new Date();
				    		String names = "";
				    		String namesActive = "";
							String namesSendDate = "";
							String namesProgReturnDate = "";
							String namesNoSupplier = "";
			
				    		for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
				    			Record r = it.next();
				    			String name = r.getField("SCEquipmentName").getString();
				    			Integer lib = (Integer) r.getField("Liberated").getValue();
				    			Long idSupplier = (Long) r.getField("IDSupplierEquipm").getValue();
				    			Date progSendDate = (Date) r.getField("ProgSendDate").getValue();
				    			Date sendOrder = (Date) r.getField("SendOrderDate").getValue();
				    			boolean ok = true;
				    			
				    			// Liberated null or any value other than 1 counts as not released.
				    			// For example, an item with Liberated 0 is listed under 'Itens não
				    			// liberados'.
				    			if ((lib == null) || (lib.intValue() != 1)) {
				    				namesActive = namesActive + name + "\n";
				    				ok = false;
				    			}
				    			
								if (progSendDate == null) {
									namesSendDate = namesSendDate + name + "\n";
				    				ok = false;
								}

								// This list collects items that already have a SendOrderDate.
								if (sendOrder != null)  {
				    				namesProgReturnDate = namesProgReturnDate + name + "\n";
				    				ok = false;
				    			}

								if (idSupplier == null) {
				    				namesNoSupplier = namesNoSupplier + name + "\n";
				    				ok = false;
				    			}
								
								if (!ok) 
				    				continue;
				    				
								names = names + name + "\n";
								Record rsRec = new Record();
				    			rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
				    			rsRec.add(new DataField("IDAdmission", "Long", r.getField("IDAdmission").getValue()));
				    			rsRec.add(new DataField("SendOrder", "Integer", Integer.valueOf(1)));
				    			rsRec.add(new DataField("SendOrderDate", "Date", now));
				    			// The same instruction text from the panel is stored on every
				    			// item.
				    			rsRec.add(new DataField("Instructions", "String", editPanel.getText()));
			
				    			rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
				    			rsRec.add(new DataField("_KEYNAME", "String", "ID"));
				    			rsRec.add(new DataField("_SETNULL", "String", ""));
			
								rs.add(rsRec);
							}
							
							String msg = "";
			
							if (namesActive.length() > 0)
								msg = msg + "Itens não liberados:\n" + namesActive;
			
							if (namesSendDate.length() > 0)
								msg = msg + "Itens sem data prog. envio:\n" + namesSendDate;
			
							if (namesProgReturnDate.length() > 0)
								msg = msg + "Itens já têm ordem de envio:\n" + namesProgReturnDate;
			
							if (namesNoSupplier.length() > 0)
								msg = msg + "Itens sem fornecedor:\n" + namesNoSupplier;
			
							if (msg.length() > 0) {
				    			MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
					    	} else {
								try {
									if (rs.records.size() > 0) {
							    		Map params = new HashMap();
							    		params.put("rsInput", rs);
						
							    		lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);
			
										String hist = "Ordem de Envio";
										
										hist = hist + "\n" + names;
						    			// History uses type 11 and transaction 51.
						    			writeHistory(getOuter().session.getAdmissionId(), 11, 51, session.getPersonId(), null, hist);
			
										MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");										
									}
								} catch (ServiceException e) { 
									MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
								}
							}
			    		}
						
						// As in the other panel-based actions, a result other than -1 dismisses
						// and refreshes even when the checks above blocked the send.
						if (editPanel.getResult() != -1) {
							((ActionPanel) origin).dismiss();
							refreshGrid();
						} else {
							origin.goBack();
						}
					}
				});
	    	} catch (Exception e) {
	    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
	    	}
	    }

		/**
		 * Starts with every flag true and clears them all when the selection is empty. Each
		 * selected record then clears the flags its state rules out, so a flag stays true only if
		 * every record allows it. For example, two records with one SENDORDERDATE set leave
		 * enableSendOrder false; because there is more than one record, enableClearSupplier and
		 * all four exchange flags are false too.
		 */
		private void updateEnableFlags(RecordSet equipment) {
			enableAssign = true;
			enableClearSupplier = true;
			enableEditReturnDate = true;
			enableEditSendDate = true;
			enableSendOrder = true;
			enableCancelSendOrder = true;
			enableConfirmReceipt = true;
			enableUndoReceipt = true;
			enableReturnOrder = true;
			enableCancelReturnOrder = true;
			enableConfirmReturn = true;
			enableUndoReturnConfirm = true;
			enableRelease = true;
			enableUndoRelease = true;
			enableChangeOrder = true;
			enableConfirmChange = true;
			enableCancelChange = true;
			enableUndoChangeConfirm = true;

			// With an empty selection everything is disabled here, and the loop below has nothing
			// to visit.
			if (equipment.records.size() == 0) {
				enableAssign = false;
				enableClearSupplier = false;
				enableSendOrder = false;
				enableCancelSendOrder = false;
				enableConfirmReceipt = false;
				enableUndoReceipt = false;
				enableReturnOrder = false;
				enableCancelReturnOrder = false;
				enableConfirmReturn = false;
				enableRelease = false;
				enableUndoRelease = false;
				enableEditReturnDate = false;
				enableEditSendDate = false;
				enableChangeOrder = false;
				enableConfirmChange = false;
				enableCancelChange = false;
				enableUndoChangeConfirm = false;
				enableUndoReturnConfirm = false;
			}

			for(Iterator<Record> it = equipment.records.iterator(); it.hasNext(); ) {
				Record r = it.next();
				Object idSupplier = r.getField("IDSUPPLIEREQUIPM").getValue();
				Object arrivedDate = r.getField("ARRIVEDDATE").getValue();
				Object returnDate = r.getField("RETURNDATE").getValue();
				Object sendOrderDate = r.getField("SENDORDERDATE").getValue();
				Object returnOrderDate = r.getField("RETURNORDERDATE").getValue();
				Object liberated = r.getField("LIBERATED").getValue();
				Object idChange = r.getField("IDEquipmRentalChg").getValue();
				Object writeOffChange = r.getField("WriteOffChgOrder").getValue();

				if (idSupplier != null) {
					enableAssign = false;
				}

				// Clearing a supplier needs exactly one record that has a supplier and no send
				// order yet.
				if (idSupplier == null || sendOrderDate != null || equipment.records.size() > 1) {
					enableClearSupplier = false;
				}

				if (sendOrderDate != null || idSupplier == null) {
					enableSendOrder = false;
				}

				// Cancelling the send order and confirming receipt need the same state: a send
				// order issued and no arrival recorded.
				if (sendOrderDate == null || arrivedDate != null) {
					enableCancelSendOrder = false;
				}

				if (sendOrderDate == null || arrivedDate != null) {
					enableConfirmReceipt = false;
				}

				if (arrivedDate == null) {
					enableUndoReceipt = false;
				}

				if (sendOrderDate == null || returnOrderDate != null) {
					enableReturnOrder = false;
				}

				if (returnOrderDate == null) {
					enableCancelReturnOrder = false;
				}

				if (returnOrderDate == null || returnDate != null) {
					enableConfirmReturn = false;
				}

				if (returnDate == null) {
					enableUndoReturnConfirm = false;
				}

				// Liberated is cast to Integer. Null counts as not released for both release
				// buttons: it leaves release enabled and disables undo.
				if (liberated != null && ((Integer) liberated).intValue() == 1) {
					enableRelease = false;
				}

				if (liberated == null || ((Integer) liberated).intValue() == 0) {
					enableUndoRelease = false;
				}

				if (sendOrderDate != null) {
					enableEditSendDate = false;
				}

				if (returnOrderDate != null) {
					enableEditReturnDate = false;
				}

				// All exchange-order rules apply only when a single record is selected. Starting
				// an exchange also needs an arrival.
				if (equipment.records.size() > 1 || arrivedDate == null) {
					enableChangeOrder = false;
				}

				// Taken together, starting an exchange needs IDEquipmRentalChg null, or set with
				// WriteOffChgOrder set. Cancel and confirm need IDEquipmRentalChg set with
				// WriteOffChgOrder null. Undo confirm needs both set.
				if (equipment.records.size() > 1 || idChange != null && writeOffChange == null) {
					enableChangeOrder = false;
					enableUndoChangeConfirm = false;
				}

				if (equipment.records.size() > 1 || idChange != null && writeOffChange != null) {
					enableCancelChange = false;
					enableConfirmChange = false;
				}

				if (equipment.records.size() > 1 || idChange == null) {
					enableCancelChange = false;
					enableConfirmChange = false;
					enableUndoChangeConfirm = false;
				}
			}
		}

		/**
		 * Default supplier picker, used by assignSupplier when neither flagSupplierByPrice nor
		 * flagMultiState is 1. It lists enterprises filtered by 'IsSupplierEquipm', plus the
		 * admission's IDHealthProvider when flagHealthProvider or flagMultiEnterprise is 1. On
		 * selection, it assigns the chosen enterprise's ID to each selected item that has no
		 * supplier.
		 */
		private void chooseSupplier() {
			try {
				RecordSet rsFilter = new RecordSet();
				Record rFilter = new Record();
				rFilter.add(new DataField("WHERE", "String", "IsSupplierEquipm"));

				if (flagHealthProvider == 1 || flagMultiEnterprise == 1) {
					// loadAdmission returns the cached admission when one exists, and the result
					// is stored back into the shared field.
					admission = loadAdmission();
					rFilter.add(new DataField("IDHealthProvider", "Long", admission.getField("IDHealthProvider").getValue()));
				}

				rsFilter.add(rFilter);

				RecordSet suppliers = loadEnterprises(rsFilter);

				final Screen origin = Application.getInstance().getCurrentScreen();

				final SelectionDialog picker = new SelectionDialog(session, "Selecionar Fornecedor");
				picker.setRecords(suppliers);
				picker.show();

				picker.addBackAction(new Action(localize("TT_Back")) {
					@Override
					public void actionPerformed(events.ActionEvent evt) {
						if (picker.getResult() != -1) {
							// The selection is read again when the picker returns, not when it
							// opened.
							RecordSet rsRecords = selectedRecords();
							Record supplier = picker.getSelected();

							if (supplier != null) {
								RecordSet rs = new RecordSet();
								String names = "";

								for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
									Record r = it.next();

									// Items that already have a supplier are skipped without a
									// message. Only when every item is skipped is the 'already
									// have supplier' message shown.
									if (r.getField("IDSupplierEquipm").getValue() == null) {
										Record rsRec = new Record();
										rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
										rsRec.add(new DataField("IDSupplierEquipm", "Long", supplier.getField("ID").getValue()));
										rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
										rsRec.add(new DataField("_KEYNAME", "String", "ID"));
										rsRec.add(new DataField("_SETNULL", "String", ""));

										rs.add(rsRec);
										names = names + r.getField("SCEquipmentName").getString() + "\n";
									}
								}

								if (rs.records.size() == 0) {
									MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Estes itens já possuem fornecedor");
								} else {
									try {
										if (rs.records.size() > 0) {
											Map<String, Object> params = new HashMap<String, Object>();
											params.put("rsInput", rs);

											lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

											String hist = "Designação de Fornecedor do Equipamento\n" + names;
											// History uses type 11 and transaction 50, the same
											// pair clearSupplier and selectSupplierByQuery use.
											writeHistory(getOuter().session.getAdmissionId(), 11, 50, session.getPersonId(), null, hist);

											MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
										}
									} catch (ServiceException e) {
										MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
									}
								}
							}
						}

						if (picker.getResult() != -1) {
							((ActionPanel) origin).dismiss();
							refreshGrid();
						} else {
							origin.goBack();
						}
					}
				});
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Works on one item only; selecting more shows a message and stops. It sends
		 * IDSupplierEquipm as null with _SETNULL '|1|'. cancelSendOrder, undoReceipt,
		 * cancelReturnOrder and undoReturnConfirm send the same marker, and in each the null field
		 * is the one added right after ID.
		 */
		final void clearSupplier() {
			try {
				RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() > 1) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas uma linha");
					return;
				}

				// With an empty selection, get(0) throws and the outer catch shows the exception
				// message.
				Record r = rsRecords.records.get(0);
				RecordSet rs = new RecordSet();

				Record rsRec = new Record();
				rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
				rsRec.add(new DataField("IDSupplierEquipm", "Long", null));
				rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
				rsRec.add(new DataField("_KEYNAME", "String", "ID"));
				rsRec.add(new DataField("_SETNULL", "String", "|1|"));

				rs.add(rsRec);

				String name = r.getField("SCEquipmentName").getString();

				try {
					if (rs.records.size() > 0) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("rsInput", rs);

						lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

						String hist = "Estorno de Designação de Fornecedor de Equipamento\n" + name;
						writeHistory(session.getAdmissionId(), 11, 50, session.getPersonId(), null, hist);

						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
						dismiss();
						refreshGrid();
					}
				} catch (ServiceException e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		// Texts of 4000 characters or more are stored in the Text field instead of Description
		private void writeHistory(Long idAdmission, int historyType, int transactionType, Long idPerson, Long idProfessional, String text) {
			// Skips silently when the admission or person id is null. Any exception inside is
			// swallowed, so callers never see a history failure.
			if (idAdmission != null && idPerson != null) {
				try {
					// A new row is inserted into GlbHistory (_NEWROW 1) with its ID field set to
					// the admission id. IDProfessional is null in every call shown here.
					DataField id = new DataField("ID", "Long", idAdmission);
					DataField type = new DataField("HistoryType", "Integer", Integer.valueOf(historyType));
					DataField transaction = new DataField("TransactionType", "Integer", Integer.valueOf(transactionType));
					DataField person = new DataField("IDPerson", "Long", idPerson);
					DataField professional = new DataField("IDProfessional", "Long", idProfessional);
					DataField transactionDate = new DataField("TransactionDate", "Date", new Date());
					String longText = null;
					DataField idText = new DataField("IDText", "Long", null);
					DataField tableNameText = new DataField("TableNameText", "String", "GlbHistoryText");
					DataField newRow = new DataField("_NEWROW", "Integer", Integer.valueOf(1));
					DataField keyName = new DataField("_KEYNAME", "String", "ID");
					DataField setNull = new DataField("_SETNULL", "String", "");
					String description;

					// For example, a 120-character text goes to Description with Text null, and a
					// 5000-character text goes to Text with Description null. A null text takes
					// the else branch and leaves both fields null.
					if (text != null && text.length() < 4000) {
						description = text;
					} else {
						description = null;
						longText = text;
					}

					DataField textField = new DataField("Text", "String", longText);
					DataField descriptionField = new DataField("Description", "String", description);

					RecordSet rs = new RecordSet();
					Record rsRec = new Record();
					rsRec.add(id);
					rsRec.add(type);
					rsRec.add(transaction);
					rsRec.add(person);
					rsRec.add(professional);
					rsRec.add(transactionDate);
					rsRec.add(idText);
					rsRec.add(textField);
					rsRec.add(descriptionField);
					rsRec.add(tableNameText);
					rsRec.add(newRow);
					rsRec.add(keyName);
					rsRec.add(setNull);
					rs.add(rsRec);

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("rsInput", rs);
					params.put("TableName", "GlbHistory");

					// The result overwrites lastResult, as every update call in this screen does.
					lastResult = session.call("BOSetGlbConfig", "MtsSetCfgGlobal", "UpdRecord", params);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Single-item action that sends CancelChangeOrder 1 together with the item's
		 * IDEquipmRentalChg. It rejects more than one item and an item without an exchange order.
		 * An empty selection fails at get(0) and is reported by the outer catch.
		 */
		final void cancelChangeOrder() {
			try {
				RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() > 1) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas uma linha");
					return;
				}

				if ((Long) rsRecords.records.get(0).getField("IDEquipmRentalChg").getValue() == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Item selecionado sem ordem de troca");
					return;
				}

				RecordSet rs = new RecordSet();
				Record r = rsRecords.records.get(0);
				Long idChange = (Long) r.getField("IDEquipmRentalChg").getValue();
				String name = r.getField("SCEquipmentName").getString();

				Record rsRec = new Record();
				rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
				rsRec.add(new DataField("IDEquipmRentalChg", "Long", idChange));
				rsRec.add(new DataField("CancelChangeOrder", "Integer", Integer.valueOf(1)));
				rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
				rsRec.add(new DataField("_KEYNAME", "String", "ID"));
				rsRec.add(new DataField("_SETNULL", "String", ""));

				rs.add(rsRec);

				try {
					if (rs.records.size() > 0) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("rsInput", rs);

						lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

						String hist = "Cancelamento de Ordem de Troca de Equipamento\n" + name;
						// History uses type 11 and transaction 252.
						writeHistory(session.getAdmissionId(), 11, 252, session.getPersonId(), null, hist);

						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
						dismiss();
						refreshGrid();
					}
				} catch (ServiceException e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Single-item action that sends CancelConfChgOrder 1 together with the item's
		 * IDEquipmRentalChg. The selection checks are the same as in cancelChangeOrder.
		 */
		final void undoChangeConfirm() {
			try {
				RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() > 1) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas uma linha");
					return;
				}

				if ((Long) rsRecords.records.get(0).getField("IDEquipmRentalChg").getValue() == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Item selecionado sem ordem de troca");
					return;
				}

				String name = rsRecords.records.get(0).getField("SCEquipmentName").getString();
				RecordSet rs = new RecordSet();
				Record r = rsRecords.records.get(0);
				Long idChange = (Long) r.getField("IDEquipmRentalChg").getValue();

				Record rsRec = new Record();
				rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
				rsRec.add(new DataField("IDEquipmRentalChg", "Long", idChange));
				rsRec.add(new DataField("CancelConfChgOrder", "Integer", Integer.valueOf(1)));
				rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
				rsRec.add(new DataField("_KEYNAME", "String", "ID"));
				rsRec.add(new DataField("_SETNULL", "String", ""));

				rs.add(rsRec);

				try {
					if (rs.records.size() > 0) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("rsInput", rs);

						lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

						String hist = "Cancelamento da Confirm. da Ordem de Troca de Equipto.\n" + name;
						// History uses type 11 and transaction 254.
						writeHistory(session.getAdmissionId(), 11, 254, session.getPersonId(), null, hist);

						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
						dismiss();
						refreshGrid();
					}
				} catch (ServiceException e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Sets Liberated back to 0 through the same Liberate call that releaseItems uses. If any
		 * selected item is not released, all such items are listed and nothing is sent.
		 */
		final void undoRelease() {
			try {
				RecordSet rsRecords = selectedRecords();
				RecordSet rs = new RecordSet();
				String namesNotReleased = "";
				String names = "";

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					String name = r.getField("SCEquipmentName").getString();
					Integer lib = (Integer) r.getField("Liberated").getValue();

					// Liberated null or 0 counts as not released. For example, Liberated 1 is
					// reverted, while Liberated 0 puts the item on the error list.
					if (lib != null && lib.intValue() != 0) {
						names = names + name + "\n";

						Record rsRec = new Record();
						rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
						rsRec.add(new DataField("Liberated", "Integer", Integer.valueOf(0)));
						rsRec.add(new DataField("LiberationType", "Integer", Integer.valueOf(3)));
						rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
						rsRec.add(new DataField("_KEYNAME", "String", "ID"));
						rsRec.add(new DataField("_SETNULL", "String", ""));

						rs.add(rsRec);
						continue;
					}

					namesNotReleased = namesNotReleased + name + "\n";
				}

				if (namesNotReleased.length() > 0) {
					String msg = "Itens abaixo não estão liberados:\n" + namesNotReleased;
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
				} else {
					try {
						if (rs.records.size() > 0) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("rsInput", rs);

							lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "Liberate", params);

							String hist = "Estorno da Liberação de Equipamento\n" + names;
							// History uses type 11 and transaction 62.
							writeHistory(session.getAdmissionId(), 11, 62, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Clears ReturnDate and sends ReturnConfirmCanc 1 for each item that has a return date.
		 * Any item without one blocks the whole action.
		 */
		final void undoReturnConfirm() {
			try {
				RecordSet rsRecords = selectedRecords();
				RecordSet rs = new RecordSet();
				String namesNoReturn = "";
				String names = "";

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					String name = r.getField("SCEquipmentName").getString();

					if ((Date) r.getField("ReturnDate").getValue() == null) {
						namesNoReturn = namesNoReturn + name + "\n";
						continue;
					}

					names = names + name + "\n";

					Record rsRec = new Record();
					rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
					rsRec.add(new DataField("ReturnDate", "Date", null));
					rsRec.add(new DataField("ReturnConfirmCanc", "Integer", Integer.valueOf(1)));
					rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
					rsRec.add(new DataField("_KEYNAME", "String", "ID"));
					rsRec.add(new DataField("_SETNULL", "String", "|1|"));

					rs.add(rsRec);
				}

				if (namesNoReturn.length() > 0) {
					String msg = "Itens sem data da retorno:\n" + namesNoReturn;
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
				} else {
					try {
						if (rs.records.size() > 0) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("rsInput", rs);

							lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							String hist = "Cancelamento de Confirmação de Retirada de Equipamento\n" + names;
							// History uses type 11 and transaction 60.
							writeHistory(session.getAdmissionId(), 11, 60, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Clears ReturnOrderDate and sends ReturnOrderCancel 1 for items that have a return order
		 * and have not been returned yet. Any item failing either check blocks the whole action.
		 */
		final void cancelReturnOrder() {
			try {
				RecordSet rsRecords = selectedRecords();
				RecordSet rs = new RecordSet();
				String namesNoOrder = "";
				String namesReturned = "";
				String names = "";

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					String name = r.getField("SCEquipmentName").getString();
					Date returnOrderDate = (Date) r.getField("ReturnOrderDate").getValue();
					Date returnDate = (Date) r.getField("ReturnDate").getValue();
					boolean ok = true;

					if (returnOrderDate == null) {
						namesNoOrder = namesNoOrder + name + "\n";
						ok = false;
					}

					if (returnDate != null) {
						namesReturned = namesReturned + name + "\n";
						ok = false;
					}

					if (!ok)
						continue;

					names = names + name + "\n";

					Record rsRec = new Record();
					rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
					rsRec.add(new DataField("ReturnOrderDate", "Date", null));
					rsRec.add(new DataField("ReturnOrderCancel", "Integer", Integer.valueOf(1)));
					rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
					rsRec.add(new DataField("_KEYNAME", "String", "ID"));
					rsRec.add(new DataField("_SETNULL", "String", "|1|"));

					rs.add(rsRec);
				}

				String msg = "";

				if (namesNoOrder.length() > 0)
					msg = msg + "Itens sem data de ordem de retirada:\n" + namesNoOrder;

				if (namesReturned.length() > 0)
					msg = msg + "Itens já possuem data de retorno:\n" + namesReturned;

				if (msg.length() > 0) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, msg);
				} else {
					try {
						if (rs.records.size() > 0) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("rsInput", rs);

							lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							String hist = "Cancelamento da Ordem de Retirada de Equipamento\n" + names;
							// History uses type 11 and transaction 56.
							writeHistory(session.getAdmissionId(), 11, 56, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Clears ArrivedDate for each item that has one. Any item without an arrival blocks the
		 * whole action.
		 */
		final void undoReceipt() {
			try {
				RecordSet rsRecords = selectedRecords();
				RecordSet rs = new RecordSet();
				String namesNoArrived = "";
				String names = "";

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					String name = r.getField("SCEquipmentName").getString();

					if ((Date) r.getField("ArrivedDate").getValue() == null) {
						namesNoArrived = namesNoArrived + name + "\n";
						continue;
					}

					names = names + name + "\n";

					Record rsRec = new Record();
					rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
					rsRec.add(new DataField("ArrivedDate", "Date", null));
					rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
					rsRec.add(new DataField("_KEYNAME", "String", "ID"));
					rsRec.add(new DataField("_SETNULL", "String", "|1|"));

					rs.add(rsRec);
				}

				if (namesNoArrived.length() > 0) {
					String msg = "Itens sem data de instalação no leito:\n" + namesNoArrived;
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
				} else {
					try {
						if (rs.records.size() > 0) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("rsInput", rs);

							lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							String hist = "Cancelamento da Confirm. de Recebimento de Equipto. na Residência\n" + names;
							// History uses type 11 and transaction 59.
							writeHistory(session.getAdmissionId(), 11, 59, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Clears SendOrderDate for each item that has one. Any item without a send order blocks
		 * the whole action, and the message is shown as information rather than as an error.
		 */
		final void cancelSendOrder() {
			try {
				RecordSet rsRecords = selectedRecords();
				RecordSet rs = new RecordSet();
				new Date();
				String namesNoSendOrder = "";
				String names = "";

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					String name = r.getField("SCEquipmentName").getString();

					if ((Date) r.getField("SendOrderDate").getValue() == null) {
						namesNoSendOrder = namesNoSendOrder + name + "\n";
						continue;
					}

					names = names + name + "\n";

					Record rsRec = new Record();
					rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
					rsRec.add(new DataField("SendOrderDate", "Date", null));
					rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
					rsRec.add(new DataField("_KEYNAME", "String", "ID"));
					rsRec.add(new DataField("_SETNULL", "String", "|1|"));

					rs.add(rsRec);
				}

				if (namesNoSendOrder.length() > 0) {
					String msg = "Itens sem ordem de envio:\n" + namesNoSendOrder;
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, msg);
				} else {
					try {
						if (rs.records.size() > 0) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("rsInput", rs);

							lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

							String hist = "Cancelamento de Ordem de Envio\n" + names;
							// History uses type 11 and transaction 55.
							writeHistory(session.getAdmissionId(), 11, 55, session.getPersonId(), null, hist);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							dismiss();
							refreshGrid();
						}
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Single-item action that refuses when an exchange order already exists. It asks for a
		 * reason in a TextEditPanel, then sends ChangeOrder 1 with the current time as OrderDate,
		 * the reason, '.' as Instructions, and null serial numbers and equipment.
		 */
		final void issueChangeOrder() {
			try {
				final RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() > 1) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas uma linha");
					return;
				}

				if ((Long) rsRecords.records.get(0).getField("IDEquipmRentalChg").getValue() != null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Item já possui ordem de troca");
					return;
				}

				final RecordSet rs = new RecordSet();

				final Screen origin = Application.getInstance().getCurrentScreen();

				final TextEditPanel editPanel = new TextEditPanel(session, "Justificativa da troca", true, false, 1000);

				editPanel.show();

				editPanel.addBackAction(new Action(localize("TT_Back")) {
					@Override
					public void actionPerformed(events.ActionEvent evt) {
						if (editPanel.getResult() != -1) {
							Date now = new Date();
							// The record is taken from the selection captured before the panel
							// opened.
							Record r = rsRecords.records.get(0);
							String name = r.getField("SCEquipmentName").getString();

							Record rsRec = new Record();
							rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
							rsRec.add(new DataField("ChangeOrder", "Integer", Integer.valueOf(1)));
							rsRec.add(new DataField("OrderDate", "Date", now));
							rsRec.add(new DataField("Instructions", "String", "."));
							rsRec.add(new DataField("SerialNumberOld", "String", null));
							rsRec.add(new DataField("SerialNumberNew", "String", null));
							rsRec.add(new DataField("EquipChgReason", "String", editPanel.getText()));
							rsRec.add(new DataField("IDEquipment", "Long", null));
							rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
							rsRec.add(new DataField("_KEYNAME", "String", "ID"));
							rsRec.add(new DataField("_SETNULL", "String", ""));

							rs.add(rsRec);

							try {
								if (rs.records.size() > 0) {
									Map params = new HashMap();
									params.put("rsInput", rs);

									lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

									String hist = "Ordem de Troca de Equipamento\n" + name;
									// History uses type 11 and transaction 251.
									writeHistory(getOuter().session.getAdmissionId(), 11, 251, session.getPersonId(), null, hist);

									MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
								}
							} catch (ServiceException e) {
								MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
							}
						}

						if (editPanel.getResult() != -1) {
							((ActionPanel) origin).dismiss();
							refreshGrid();
						} else {
							origin.goBack();
						}
					}
				});
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Single-item action that needs an open exchange order. It shows ExchangeFormScreen and,
		 * on a non-cancel back, confirms the exchange with the current time as WriteOffDate.
		 */
		final void confirmChangeOrder() {
			try {
				final RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() > 1) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas uma linha");
					return;
				}

				if ((Long) rsRecords.records.get(0).getField("IDEquipmRentalChg").getValue() == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Item selecionado sem ordem de troca");
					return;
				}

				final RecordSet rs = new RecordSet();

				final Screen origin = Application.getInstance().getCurrentScreen();

				final ExchangeFormScreen confirmDialog = new ExchangeFormScreen(session, "Confirmação de troca");

				confirmDialog.show();

				confirmDialog.addBackAction(new Action(localize("TT_Back")) {
					@Override
					public void actionPerformed(events.ActionEvent evt) {
						if (confirmDialog.getResult() != -1) {
							Date now = new Date();
							Record r = rsRecords.records.get(0);
							Long idChange = (Long) r.getField("IDEquipmRentalChg").getValue();
							String serialNumber = r.getField("SerialNumber").getString();
							String reason = r.getField("EquipChgReason").getString();
							String name = r.getField("SCEquipmentName").getString();

							Record rsRec = new Record();
							// This record is keyed by the exchange order's id from
							// IDEquipmRentalChg, not by the rental ID. The old serial and the
							// reason come from the rental record; the new serial and the supplier
							// contact come from the form.
							rsRec.add(new DataField("ID", "Long", idChange));
							rsRec.add(new DataField("IDEquipment", "Long", null));
							rsRec.add(new DataField("Canceled", "Integer", Integer.valueOf(0)));
							rsRec.add(new DataField("WriteOffDate", "Date", now));
							rsRec.add(new DataField("SerialNumberOld", "String", serialNumber));
							rsRec.add(new DataField("SerialNumberNew", "String", confirmDialog.getSerialNumber()));
							rsRec.add(new DataField("SupplierContact", "String", confirmDialog.getSupplierContact()));
							rsRec.add(new DataField("EquipChgReason", "String", reason));
							rsRec.add(new DataField("ConfirmChangeOrder", "Integer", Integer.valueOf(1)));
							rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
							rsRec.add(new DataField("_KEYNAME", "String", "ID"));
							rsRec.add(new DataField("_SETNULL", "String", ""));

							rs.add(rsRec);

							try {
								if (rs.records.size() > 0) {
									Map params = new HashMap();
									params.put("rsInput", rs);

									lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", params);

									String hist = "Confirmação da Ordem de Troca de Equipamento\n" + name;
									// History uses type 11 and transaction 253.
									writeHistory(getOuter().session.getAdmissionId(), 11, 253, session.getPersonId(), null, hist);

									MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
								}
							} catch (ServiceException e) {
								MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
							}
						}

						if (confirmDialog.getResult() != -1) {
							((ActionPanel) origin).dismiss();
							refreshGrid();
						} else {
							origin.goBack();
						}
					}
				});
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		// True when the latest rental of the equipment arrived at the same minute its lifetime started
		private boolean sameArrivalAndLifetime(Long idEquipment) throws Exception {
			// rsInput lists the columns to return with table aliases: A for CapEquipmentRental and
			// B for GlbEquipment, joined on A.IDEquipment = B.ID.
			RecordSet rsInput = new RecordSet();

			Record rId = new Record();
			rId.add(new DataField("NAME", "String", "A.ID"));
			Record rArrived = new Record();
			rArrived.add(new DataField("NAME", "String", "A.ArrivedDate"));
			Record rLifetime = new Record();
			rLifetime.add(new DataField("NAME", "String", "B.LifetimeStartDate"));

			rsInput.add(rId);
			rsInput.add(rArrived);
			rsInput.add(rLifetime);

			RecordSet rsFilter = new RecordSet();
			Record rFilter = new Record();
			rFilter.add(new DataField("IDEquipment", "Long", idEquipment));
			rsFilter.add(rFilter);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("rsInput", rsInput);
			params.put("rsFilter", rsFilter);
			params.put("TableName", "CapEquipmentRental");
			params.put("JoinTableName", "GlbEquipment");
			params.put("Join", "A.IDEquipment = B.ID");
			// Sorting by A.ID descending makes record 0 the equipment's newest rental row.
			params.put("OrderBy", "A.ID desc");
			params.put("Security", 0);

			RecordSet rsResult = (RecordSet) session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin", params).get("rsResult");

			if (rsResult != null && rsResult.records.size() > 0) {
				Calendar arrivedCalendar = Calendar.getInstance();
				Record r = rsResult.records.get(0);
				Object arrivedValue = r.getField("ArrivedDate").getValue();
				Date lifetimeStart = null;
				Date arrived;

				if (arrivedValue != null) {
					arrivedCalendar.setTime((Date) r.getField("ArrivedDate").getValue());
					// Seconds and milliseconds are zeroed on both dates, so they are compared to
					// the minute. For example, 10:15:42 and 10:15:05 match, while 10:15:59 and
					// 10:16:00 do not.
					arrivedCalendar.set(Calendar.MILLISECOND, 0);
					arrivedCalendar.set(Calendar.SECOND, 0);
					arrived = arrivedCalendar.getTime();
				} else {
					arrived = null;
				}

				Calendar lifetimeCalendar = Calendar.getInstance();

				if (r.getField("LifetimeStartDate").getValue() != null) {
					lifetimeCalendar.setTime((Date) r.getField("LifetimeStartDate").getValue());
					lifetimeCalendar.set(Calendar.MILLISECOND, 0);
					lifetimeCalendar.set(Calendar.SECOND, 0);
					lifetimeStart = lifetimeCalendar.getTime();
				}

				// A null on either side, or an empty result, returns false.
				if (arrived != null && lifetimeStart != null && arrived.getTime() == lifetimeStart.getTime()) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Plain button that dismisses this panel without refreshing the list.
		 */
		private Button createCloseButton() {
			Button button = new Button(localize("TT_Close"));
			button.addListener(evt -> dismiss());
			return button;
		}

		/**
		 * Chooses how suppliers are listed from two parameters. By-price with multi-state gives
		 * key index 2, by-price alone gives 1, multi-state alone gives 3, and neither falls back
		 * to chooseSupplier.
		 */
		final void assignSupplier() {
			if (flagSupplierByPrice == 1) {
				if (flagMultiState == 1) {
					selectSupplierByQuery(2);
				} else {
					selectSupplierByQuery(1);
				}
			} else if (flagMultiState == 1) {
				selectSupplierByQuery(3);
			} else {
				chooseSupplier();
			}
		}

		/**
		 * Runs the stored GetRecordSql query for FormID 1648 with the given key index, filtered by
		 * the SCEquipment codes of the selected items. It shows the suppliers in SupplierPanel and
		 * assigns the chosen one to every selected item. Any item that already has a supplier
		 * stops the action before the query runs.
		 */
		private void selectSupplierByQuery(int keyIndex) {
			try {
				final RecordSet rsRecords = selectedRecords();
				admission = loadAdmission();
				String namesWithSupplier = "";
				String codes = "";

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();

					if (r.getField("IDSupplierEquipm").getValue() != null) {
						namesWithSupplier = namesWithSupplier + r.getField("SCEquipmentName").getString() + "\n(" + r.getField("SupplierEquipmName").getString() + ")\n";
						continue;
					}

					// SCEquipment is cast to Long and appended with a trailing separator. For
					// example, codes 10 and 25 give '10, 25, ', which is trimmed below to
					// 'b.sccode in (10, 25)'.
					codes = codes + ((Long) r.getField("SCEquipment").getValue()).longValue() + ", ";
				}

				if (namesWithSupplier.length() > 0) {
					String msg = "Estes itens já possuem fornecedor:\n\n" + namesWithSupplier;
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, msg);
					return;
				}

				// With no items left, codes is empty and substring(0, -2) throws
				// StringIndexOutOfBoundsException, which the outer catch shows.
				String where = "b.sccode in (" + codes.substring(0, codes.length() - 2) + ")";
				// Only key index 2 adds the health-provider condition, and only when the admission
				// has one. For example, provider 5 appends ' and f.IDHealthProvider = 5'.
				String filter = keyIndex == 2 && admission.getField("IDHealthProvider").getValue() != null
						? where + " and f.IDHealthProvider = " + admission.getField("IDHealthProvider").getString() : where;

				RecordSet rsFilter = new RecordSet();
				Record rFilter = new Record();
				rFilter.add(new DataField("WHERE", "String", filter));
				rsFilter.add(rFilter);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ID", 0L);
				params.put("FormID", 1648L);
				params.put("KeyIndex", keyIndex);
				params.put("rsInput", new RecordSet());

				// Key index 3 receives an empty filter, so the code list built above is not sent
				// for that index.
				if (keyIndex > 2) {
					params.put("rsFilter", new RecordSet());
				} else {
					params.put("rsFilter", rsFilter);
				}

				// The query goes through IwMobileApp's active service rather than this.session.
				RecordSet suppliers = (RecordSet) IwMobileApp.getInstance().getActiveService()
						.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params).get("rsResult");

				final Screen origin = Application.getInstance().getCurrentScreen();

				final SupplierPanel picker = new SupplierPanel(session, "Designar Fornecedor");
				picker.setRecords(suppliers);
				picker.show();

				picker.addBackAction(new Action(localize("TT_Back")) {
					@Override
					public void actionPerformed(events.ActionEvent evt) {
						if (picker.getResult() != -1) {
							Record supplier = picker.getSelected();

							if (supplier != null) {
								RecordSet rs = new RecordSet();
								String names = "";

								// Unlike chooseSupplier, every selected item is updated here,
								// because items that already had a supplier were rejected before
								// the query.
								for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
									Record r = it.next();
									DataField id = new DataField("ID", "Long", r.getField("ID").getValue());
									// The supplier id is taken from the ID field when present,
									// otherwise from IDEnterprise, otherwise null.
									Long idSupplier = supplier.getField("ID") != null ? (Long) supplier.getField("ID").getValue()
											: supplier.getField("IDEnterprise") != null ? (Long) supplier.getField("IDEnterprise").getValue() : null;
									names = names + r.getField("SCEquipmentName").getString() + "\n";

									Record rsRec = new Record();
									rsRec.add(id);
									rsRec.add(new DataField("IDSupplierEquipm", "Long", idSupplier));
									rsRec.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
									rsRec.add(new DataField("_KEYNAME", "String", "ID"));
									rsRec.add(new DataField("_SETNULL", "String", ""));

									rs.add(rsRec);
								}

								try {
									if (rs.records.size() > 0) {
										Map<String, Object> saveParams = new HashMap<String, Object>();
										saveParams.put("rsInput", rs);

										lastResult = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdEquipmentRental", saveParams);

										String hist = "Designação de Fornecedor do Equipamento\n" + names;
										writeHistory(getOuter().session.getAdmissionId(), 11, 50, session.getPersonId(), null, hist);

										MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
									}
								} catch (ServiceException e) {
									MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
								}
							}
						}

						if (picker.getResult() != -1) {
							((ActionPanel) origin).dismiss();
							refreshGrid();
						} else {
							origin.goBack();
						}
					}
				});
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Prompts with the first selected item's ProgReturnDate as the default. It writes the
		 * chosen date to PROGRETURNDATE of every selected item through a plain UpdRecord on
		 * CapEquipmentRental, without the _NEWROW and _KEYNAME markers and without a history
		 * entry.
		 */
		final void editReturnDate() {
			try {
				RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() == 0) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos uma linha");
					return;
				}

				Date current = (Date) rsRecords.records.get(0).getField("ProgReturnDate").getValue();
				DatePromptDialog pdate = new DatePromptDialog("Editar", "Data Programada de Retirada", current, 0);

				pdate.show();

				// A result of 0 ends the action with nothing written and the panel left open.
				if (pdate.getResult() == 0) {
					return;
				}

				RecordSet rs = new RecordSet();

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					Record rsRec = new Record();
					rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
					rsRec.add(new DataField("PROGRETURNDATE", "Date", pdate.getStartDate()));
					rs.add(rsRec);
				}

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsInput", rs);
				params.put("TableName", "CapEquipmentRental");

				lastResult = session.call("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);

				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
				dismiss();
				refreshGrid();
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Same flow as editReturnDate, but it writes PROGSENDDATE and takes the default from the
		 * first item's ProgSendDate.
		 */
		final void editSendDate() {
			try {
				RecordSet rsRecords = selectedRecords();

				if (rsRecords.records.size() == 0) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos uma linha");
					return;
				}

				Date current = (Date) rsRecords.records.get(0).getField("ProgSendDate").getValue();
				DatePromptDialog pdate = new DatePromptDialog("Editar", "Editar Data Progr. Envio", current, 0);

				pdate.show();

				if (pdate.getResult() == 0) {
					return;
				}

				RecordSet rs = new RecordSet();

				for(Iterator<Record> it = rsRecords.records.iterator(); it.hasNext(); ) {
					Record r = it.next();
					Record rsRec = new Record();
					rsRec.add(new DataField("ID", "Long", r.getField("ID").getValue()));
					rsRec.add(new DataField("PROGSENDDATE", "Date", pdate.getStartDate()));
					rs.add(rsRec);
				}

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsInput", rs);
				params.put("TableName", "CapEquipmentRental");

				lastResult = session.call("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);

				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
				dismiss();
				refreshGrid();
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}

		/**
		 * Returns the GetEnterprise result set for the filter, or null after showing the error.
		 * chooseSupplier passes that result to its picker unchanged.
		 */
		private RecordSet loadEnterprises(RecordSet rsFilter) {
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsFilter", rsFilter);
				params.put("rsInput", new RecordSet());
				params.put("OrderBy", "");

				return (RecordSet) session.call("BOGetGlbConfig", "MtsGetCfgGlobal", "GetEnterprise", params).get("rsResult");
			} catch (ServiceException e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
				return null;
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
				return null;
			}
		}

		/**
		 * Returns the shared admission when it is already set; otherwise it fetches the admission
		 * by the session's admission id. It does not store what it fetches, so a null result leads
		 * to a fresh attempt on the next call. Its callers assign the result to admission.
		 */
		private Record loadAdmission() {
			try {
				if (admission != null) {
					return admission;
				}

				RecordSet rsFilter = new RecordSet();
				Record rFilter = new Record();
				rFilter.add(new DataField("ID", "Long", new Long(session.getAdmissionId())));
				rsFilter.add(rFilter);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsFilter", rsFilter);
				params.put("rsInput", new RecordSet());
				params.put("OrderBy", "");

				RecordSet rsResult = (RecordSet) session.call("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", params).get("rsResult");

				if (rsResult != null && rsResult.records.size() > 0) {
					return rsResult.records.get(0);
				}

				return null;
			} catch (ServiceException e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
				return null;
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
				return null;
			}
		}

		/**
		 * Returns the enclosing RentalScreen instance, through which the anonymous back actions
		 * reach its session.
		 */
		final RentalScreen getOuter() {
			return RentalScreen.this;
		}
	}

}
