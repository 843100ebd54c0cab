/*
 * Shows gas recharge records for the session's admission, as returned by a filtered service query,
 * and lets the user create a new one. The constructor builds the controls and lays them out with
 * the date field on top, the results in the center and three buttons at the bottom, then runs a
 * first search. searchRecharges sends an asynchronous query whose callback passes "rsResult" to
 * showSearchResults. That method builds one selectable row per record through buildRechargeItems
 * and keeps rechargeRows, detailPanels and itemMap aligned by index. newRecharge opens a
 * GasRefillPanel, and its back action saves the entered recharge with a blocking call and then
 * searches again.
 */
package app.gas;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.CalendarField;
import app.pdf.SettingsHandler;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Icon;
import ui.Button2;
import ui.Action;
import ui.Component;
import ui.Panel;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.IconFactory;
import ui.Screen;

import widgets.GifPanel;

import styles.RoundRectBorder;
import styles.Style;

import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RechargeScreen extends StatusPanel {
	private SettingsHandler settingsHandler;
	private CalendarField requestDateField;
	/**
	 * Package-private so DetailClickHandler and RowClickHandler can call h() on it after a click;
	 * B8() is called on it before rows or the loading indicator are added.
	 */
	Panel resultsPanel;
	private Panel headerPanel;
	/**
	 * Latest service result: the async search map, null after a search error, or the map returned
	 * by the UpdGasRecharge save.
	 */
	private Map<String, RecordSet> queryResult;
	/**
	 * Raw map from each displayed SelectableRow to the Record it came from; a new map is made per
	 * search and emptied at the start of showSearchResults.
	 */
	private HashMap itemMap;
	/**
	 * Cell panels built by buildRechargeItems, one per result record, in record order.
	 */
	Panel[] rechargeRows;
	/**
	 * detailPanels[i] is rechargeRows[i].V7(1) cast to Panel, and it is null before the first
	 * result with rows. While it is null or empty, DetailClickHandler does nothing but the final
	 * h() call.
	 */
	Panel[] detailPanels;
	private Button2 searchButton;
	private Button2 newButton;
	private Button2 settingsButton;
	/**
	 * Null until newRecharge runs, then the value from loadContractId: -1 when no contract value
	 * was found, null when the lookup threw.
	 */
	private Long contractId = null;

	private final int cellWidth = 80;
	private final int cellHeight = 80;
	private final int cellGapX = 5;
	private final int cellGapY = 5;
	private final int maxRowHeight = 110;

	private int headerColor = 0x13af5f;
	private int accentColor = 0xd3d3d3;
	private int selectedAlpha = 255;
	private int textColor = 0xc90909;
	private int buttonColor = 0x009900;
	private int borderColor = 0xdcb429;
	private int warnColor = 0xcc3300;
	private int highlightColor = 0xff8c00;
	private int backgroundColor = 0xb5afa1;

	private int selectedRow = 0;
	private int pendingCount = 0;
	private int lastIndex = 0;
	private int loadCount = 0;
	private int errorCount = 0;

	private DialogFactory dispatcher = new DialogFactory();
	/**
	 * Icons for the details buttons: makeDetailsPanel starts each button with collapsedIcon, and
	 * DetailClickHandler switches between the two.
	 */
	Icon collapsedIcon;
	Icon expandedIcon;
	Session2 session;

	public RechargeScreen(final Session2 session, final String title) {
		this.collapsedIcon = this.createIconButton('\uE315');
		this.expandedIcon = this.createIconButton('\uE313');
		this.Bb(title);
		this.session = session;
		final IwMobileApp app = IwMobileApp.getInstance();
		app.showDebugMenu(this, 1);
		this.b9(false);
		// initControls must run before buildLayout, which adds the buttons and date field it
		// creates. buildLayout must run before loadInitialData, because searchRecharges calls
		// methods on resultsPanel, which is null until buildLayout sets it.
		this.initControls();
		this.buildLayout();
		this.loadInitialData();
	}

	/**
	 * Looks up the contract of the current admission with a blocking GetRecord call on
	 * CapAdmission. rsFilter carries the admission id as ID, and rsInput names the IDCONTRACT
	 * column with a null value. The method returns the converted IDCONTRACT of the first result
	 * row, -1 when there is no row or its value is null, and null after an error dialog if
	 * anything throws.
	 */
	private Long loadContractId() {
		try {
			final Map<String, Object> arg = new HashMap<String, Object>();
			RecordSet rsFilter = new RecordSet();
			DataField f = new DataField("ID", "Long", new Long(session.getAdmissionId()));
			Record r = new Record();
			r.add(f);
			rsFilter.add(r);

			RecordSet rsInput = new RecordSet();
			f = new DataField("IDCONTRACT", "Long", null);
			r = new Record();
			r.add(f);
			rsInput.add(r);

			arg.put("rsInput", rsInput);
			arg.put("rsFilter", rsFilter);
			arg.put("TableName", "CapAdmission");
			arg.put("OrderBy", "IDContract");
			arg.put("Security", 0);

			Map<String, RecordSet> result = this.session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", arg);
			RecordSet rs = (RecordSet)result.get("rsResult");
			if (rs != null && rs.records.size() > 0) 
				if(rs.records.get(0).getField("IDCONTRACT").getValue() != null)
					return (Long)rs.records.get(0).getField("IDCONTRACT").getConvertedValue();
				else
					return new Long(-1);
			else
				return new Long(-1);
		} catch (ServiceException e) {
			// A ServiceException gives its message through getError(), and any other exception
			// uses its own message; both paths fall through to return null.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
		} catch (final Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
		return null;
	}

	private void buildLayout() {
		final styles.Border borderSpacing = styles.Border.E(1, Colors.lightGray);
		final styles.Border zeroSpacing = styles.Border.p();

		this.headerPanel = new Panel(layouts.BoxLayout.u());

		this.headerPanel.d7(this.requestDateField);
		this.headerPanel.l1().K0(styles.Border.i(zeroSpacing, borderSpacing, zeroSpacing, zeroSpacing));
		this.headerPanel.l1().n1((byte) 2);
		this.headerPanel.l1().d1(0, 2, 1, 1);

		this.resultsPanel = new Panel(layouts.BoxLayout.u());
		this.resultsPanel.b9(true);
		this.resultsPanel.a9(false);

		// This grid receives the three bottom buttons, added below in the order search, new,
		// settings.
		final Panel buttonsPanel = new Panel(new layouts.GridLayout(1, 3));
		final Style buttonsStyle = buttonsPanel.l1();
		buttonsStyle.n1((byte) 2);
		buttonsStyle.d1(0, 1, 1, 1);

		final Panel bottomPanel = new Panel(new layouts.BorderLayout());
		bottomPanel.l1().K0(styles.Border.i(borderSpacing, zeroSpacing, zeroSpacing, zeroSpacing));
		bottomPanel.l1().n1((byte) 2);
		bottomPanel.l1().d1(1, 0, 0, 0);

		buttonsPanel.i7(this.searchButton);
		buttonsPanel.i7(this.newButton);
		buttonsPanel.i7(this.settingsButton);

		bottomPanel.j7("Center", buttonsPanel);
		// The screen itself uses a BorderLayout: header north, results in the center and the
		// button bar south.
		this.V8(new layouts.BorderLayout());
		this.j7("North", this.headerPanel);
		this.j7("Center", this.resultsPanel);
		this.j7("South", bottomPanel);
	}

	private void loadInitialData() {
		this.searchRecharges();
	}

	private void initControls() {
		this.searchButton = this.createSearchButton();
		this.newButton = this.createNewButton();
		// The settings button's listener reads settingsHandler at click time, not when the button
		// is built.
		this.settingsHandler = new SettingsHandler();
		this.settingsButton = this.createSettingsButton();
		// Starts at the current date and time, so the constructor's first search filters on
		// request dates from that moment.
		this.requestDateField = new CalendarField("Data de solicitação a partir de", new Date(), 1, true);
	}

	/**
	 * Rebuilds the list for the date in requestDateField. The call is asynchronous: this method
	 * returns after showing the loading indicator and a toast, and the callback fills the list
	 * later.
	 */
	private void searchRecharges() {
		resultsPanel.B8();
		resultsPanel.o();

		itemMap = new HashMap(); 
		Record rec = new Record();
		// One filter record with three fields: a literal WHERE text keeping rows whose ARRIVEDDATE
		// is null and whose CANCELED is 0 or null, the admission id, and the chosen date under a
		// name prefixed with >= for A.RequestDate.
		DataField field = new DataField("WHERE", "String", "A.ARRIVEDDATE IS NULL AND (A.CANCELED = 0 OR A.CANCELED IS NULL)");
		DataField idAdmission = new DataField("B.IDAdmission", "Long", Long.valueOf(session.getAdmissionId()));
		DataField auxField = new DataField(">=A.RequestDate", "Date", requestDateField.getDate());
		rec.add(field);
		rec.add(idAdmission);
		rec.add(auxField);
		
		
		RecordSet rsFilter = new RecordSet();
		rsFilter.add(rec);

		final Map<String, Object> arg = new HashMap<String, Object>();
		arg.put("rsFilter", rsFilter);
		arg.put("rsInput", new RecordSet());
		// Rows come back ordered by due date, and showSearchResults keeps that order on screen.
		arg.put("OrderBy", "A.DUEDATE");

		// On success the list is rebuilt from "rsResult", and a null map only shows a toast. On
		// error the panel, with its loading indicator, and queryResult are cleared.
		final ServiceCallback<Map<String, RecordSet>> cb = new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onSuccess(final Map<String, RecordSet> map) {
				resultsPanel.B8();
				queryResult = map;
				if (queryResult != null) {
					final RecordSet rsResult = (RecordSet)queryResult.get("rsResult");
					RechargeScreen.this.showSearchResults(rsResult);
				} else {
					try {
						Toast.b(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).c();
					} catch (Exception e) {
					}
				}
				RechargeScreen.this.Y9().Q7();
			}

			@Override
			public void onError(final ServiceError error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
				queryResult = null;
				resultsPanel.B8();
				RechargeScreen.this.Y9().Q7();
			}
		};

		// Shown before the call so it is visible while waiting. Both callback outcomes call
		// resultsPanel.B8() before anything else.
		this.showLoadingIndicator();
		// Only the toast text depends on online; the same callAsync is made in both cases.
		final boolean online = session.isOnline();

		// Toast failures are swallowed so they cannot stop the service call below.
		try {
			if (online) {
				Toast.b(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).c();
			} else {
				Toast.b(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 1).c();
			}
		} catch (Exception e) {
		}

		// The callback relies on itemMap having been replaced above, because showSearchResults
		// clears and refills it.
		this.session.callAsync("BOGetCapExec", "MtsGetExeCareProgram", "GetGasRecharge", arg, cb);
	}

	/**
	 * Adds /Running.gif, read through the Screen class resources, next to a blank button in
	 * resultsPanel. An IOException is printed and leaves the panel as B8() left it. Either way,
	 * o() is then called on the screen.
	 */
	private void showLoadingIndicator() {
		try {
			this.resultsPanel.B8();
			final InputStream stream = Application.f0().m0(Screen.class, "/Running.gif");
			this.resultsPanel.i7(layouts.BoxLayout.n(new Button2(" "), new GifPanel(util.IOUtils.i0(stream, 1177720))));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		this.o();
	}

	/**
	 * Returns early on a null or empty set and on an error record, in both cases before the final
	 * h() call. Otherwise it builds the cell panels and takes each one's detail panel. It then
	 * wraps each cell in a SelectableRow with its two click handlers and records the row in
	 * itemMap.
	 */
	private void showSearchResults(final RecordSet recordSet) {
		itemMap.clear();
		if (recordSet == null || recordSet.records.isEmpty()) {
			return;
		}
		// A first record holding an "Error" field means the search failed: its value is shown and
		// no rows are built.
		if(null != recordSet.records.get(0).getField("Error")) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + recordSet.records.get(0).getField("Error").getValue() + "]");
			return;
		}	
		
		this.rechargeRows = this.buildRechargeItems(recordSet);
		this.detailPanels = null;
		if (this.rechargeRows != null && this.rechargeRows.length > 0) {
			this.detailPanels = new Panel[this.rechargeRows.length];
			for (int i = 0; i < this.rechargeRows.length; ++i) {
				this.detailPanels[i] = (Panel)this.rechargeRows[i].V7(1);
			}
		}
		// z indexes rechargeRows and detailPanels in step with the records, and both arrays have
		// one entry per record. For example, the third record uses rechargeRows[2] and
		// detailPanels[2].
		int z = 0;
		for (final Record rec : recordSet.records) {
			final Panel row = this.rechargeRows[z];
			final widgets.SelectableRow selectableRow = new widgets.SelectableRow();

			selectableRow.X5(row);
			selectableRow.e7("Center", row);
			selectableRow.z6("Label");
			selectableRow.l1().I0(0);

			// RowClickHandler switches this same value between 30 and 90 according to the
			// SelectableRow's u9().
			row.l1().I0(30);
			Panel detailsPanel = null;
			if (this.detailPanels != null && this.detailPanels.length != 0) {
				detailsPanel = this.detailPanels[z];
			}
			// Each row gets a details button, but it is added to the row only when a detail panel
			// exists.
			final Button2 showDetail = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);
			if (detailsPanel != null) {
				// This is the starting state that DetailClickHandler inverts on each button click:
				// C6 false and J5 true, with makeDetailsPanel leaving the icon at collapsedIcon.
				detailsPanel.C6(false);
				detailsPanel.J5(true, false);
				row.i7(this.makeDetailsPanel(showDetail));
			}
			// Both handlers share selectableRow. DetailClickHandler sends it an Action named
			// "details" through x9, and RowClickHandler compares row.i9().c() with that same name.
			selectableRow.i0(DetailClickHandler.create(this, selectableRow, showDetail, detailsPanel));
			selectableRow.t(RowClickHandler.create(this, selectableRow, row));
			
			this.resultsPanel.d7(selectableRow);
			// Keys are the SelectableRow objects, so a row can be mapped back to its source
			// Record.
			itemMap.put(selectableRow, rec);
			
			z++;
		}

		// h() is called once, after all rows have been added.
		this.resultsPanel.h();
	}

	/**
	 * Opens GasRefillPanel for the current admission and contract. currentScreen is captured
	 * before newPanel.Ib(). The back action calls Kb on it when the panel's result is -1, or after
	 * a successful save.
	 */
	private void newRecharge() {
		try {
			// The value may be -1 or null, and it is passed to GasRefillPanel as is.
			contractId = loadContractId();
			
			final Screen currentScreen = Application.f0().Q();
			final GasRefillPanel newPanel = new GasRefillPanel(this.session, "Nova Recarga", contractId);
			newPanel.Ib();
			final String s = localize("TT_Back");
			newPanel.kb(new Action(s) {
				@Override
				public void g(events.ActionEvent event) {
					// A getResult() of -1 skips the save; any other value builds the input record
					// from the panel's getters.
					if(newPanel.getResult() != -1) {
						RecordSet rsInput = new RecordSet();
						// ID is null, and _NEWROW 1 and _KEYNAME "ID" travel with the record.
						// CHARGE is 1; RETURNED, CANCELED and FINDOCSIMULATED are 0; REQUESTDATE
						// is now. The other id fields, date fields and CHARGEVALUE are null.
						DataField field = new DataField("ID", "Long", null);
						DataField idAdmission = new DataField("IDADMISSION", "Long", Long.valueOf(session.getAdmissionId()));
						DataField supply = new DataField("IDGASSUPPLY", "Long", newPanel.getSupplyId());
						DataField refillCode = new DataField("SCGASREFILL", "Long", newPanel.getRefillCode());
						DataField requestDate = new DataField("REQUESTDATE", "Date", new Date());
						DataField dueDate = new DataField("DUEDATE", "Date", newPanel.getDeliveryDate());
						DataField multiplicity = new DataField("MULTIPLICITY", "Integer", Integer.valueOf(newPanel.getMultiplicity()));
						DataField charge = new DataField("CHARGE", "Integer", Integer.valueOf(1));
						DataField payer = new DataField("PAYER", "Integer", newPanel.getPayer());
						DataField paySupplier = new DataField("PAYSUPPLIER", "Integer", newPanel.getPaySupplier());
						DataField returned = new DataField("RETURNED", "Integer", Integer.valueOf(0));
						DataField canceled = new DataField("CANCELED", "Integer", Integer.valueOf(0));
						DataField simulated = new DataField("FINDOCSIMULATED", "Integer", Integer.valueOf(0));
						DataField supplierGas = new DataField("IDSUPPLIERGAS", "Long", null);
						DataField idApprove = new DataField("IDAPPROVECONTROL", "Long", null);
						DataField weekRef = new DataField("WEEKREFERENCE", "Long", null);
						DataField arrivedDate = new DataField("ARRIVEDDATE", "Date", null);
						DataField sendOrderDate = new DataField("SENDORDERDATE", "Date", null);
						DataField returnDate = new DataField("RETURNDATE", "Date", null);
						DataField returnOrderDate = new DataField("RETURNORDERDATE", "Date", null);
						DataField value = new DataField("CHARGEVALUE", "Integer", null);
						DataField newRow = new DataField("_NEWROW", "Integer", Integer.valueOf(1));
						DataField key = new DataField("_KEYNAME", "String", "ID");

						// The loop adds the same Record object mult times, so every entry of
						// rsInput is one shared instance. A multiplicity of 3 sends three
						// references to it, and 0 or less sends an empty rsInput.
						int mult = newPanel.getMultiplicity();
						Record rec = new Record(); 
			            rec.add(field); 		            
			            rec.add(idAdmission);
			            rec.add(supply);
			            rec.add(refillCode);
			            rec.add(requestDate);
			            rec.add(dueDate);
			            rec.add(multiplicity);
			            rec.add(charge);
			            rec.add(payer);
			            rec.add(paySupplier);
			            rec.add(returned);
			            rec.add(canceled);
			            rec.add(simulated);
			            rec.add(supplierGas);
			            rec.add(idApprove);
			            rec.add(weekRef);
			            rec.add(arrivedDate);
			            rec.add(sendOrderDate);
			            rec.add(returnDate);
			            rec.add(returnOrderDate);
			            rec.add(value);
			            rec.add(newRow);
			            rec.add(key);
			            // Um registro de entrada por unidade da multiplicidade
			            for(int j = 0; j<mult; j++) {
			            	
			            	rsInput.add(rec);
			            }
						
						try {
							final Map<String, Object> arg = new HashMap<String, Object>();
							arg.put("rsInput", rsInput);
							// Blocking save; its result overwrites queryResult until the search
							// below delivers a new map.
							queryResult  = session.call("BOSetCapExec", "MtsSetExeCareProgram", "UpdGasRecharge", arg);

							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							// Reruns the search with the current date filter; it returns before
							// the new list arrives.
							searchRecharges();
							
							currentScreen.Kb();
						} catch(Exception ex) {
							// When the save throws, the error is shown and Kb is not called.
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
						}
					} else {
						currentScreen.Kb();
					}
				}
			});
			
			
		} catch(Exception ex) {
			// Covers building and showing the new panel. loadContractId reports its own errors and
			// returns null instead of throwing.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());	
		}
	}

	/**
	 * Builds one cell panel per record, in record order, with a title from SCGASREFILLNAME, a code
	 * label from SCGASREFILL and, when DUEDATE is set, a formatted due date button. toString is
	 * called on both SCGASREFILL values, so every record needs them non-null.
	 */
	private Panel[] buildRechargeItems(final RecordSet rs) {
		this.resultsPanel.B8();
		this.resultsPanel.o();
		final Panel[] items = new Panel[rs.records.size()];
		int index = 0;
		for (final Record record : rs.records) {
			final String idGasSupply = record.getField("SCGASREFILL").getValue().toString();
			final String gasSupply = record.getField("SCGASREFILLNAME").getValue().toString();
			// Stays empty when DUEDATE is null, which drops the due date line below.
			String dueDate = "";
			if (record.getField("DUEDATE").getValue() != null) {
				dueDate = IwMobileApp.getInstance().formatDateTime((Date)record.getField("DUEDATE").getConvertedValue());
			}
			
			final styles.Border zeroSpacing = styles.Border.p();
			final Panel container = new Panel(layouts.BoxLayout.r());
			final Panel firstColumn = new Panel(layouts.BoxLayout.u());

			
			
			final Panel secondColumn = new Panel(layouts.BoxLayout.u());
			final Component gasSupplyName = ComponentFactory.createTitleLabel(true, gasSupply, ColorPalette.colorForestGreen, false);
			gasSupplyName.l1().K0(styles.Border.i(zeroSpacing, zeroSpacing, zeroSpacing, zeroSpacing));
			gasSupplyName.l1().n1((byte) 2);
			gasSupplyName.l1().d1(0, 0, 1, 1);
			firstColumn.d7(gasSupplyName);
			// An empty code skips the label; a code of 123 gives the text "Código IW 123".
			if (idGasSupply.length() > 0) {
				final Component idGasSupplyLabel = ComponentFactory.createLabel(true, "C\u00f3digo IW " + idGasSupply, ColorPalette.colorForestGreen);
				idGasSupplyLabel.l1().n1((byte) 2);
				idGasSupplyLabel.l1().d1(0, 0, 1, 1);
				idGasSupplyLabel.l1().l0(0);
				firstColumn.d7(idGasSupplyLabel);
			}
			if (dueDate.length() > 0) {
				final Component dueDateLabel = ComponentFactory.createButton(true, "Data Prox. Entrega: " + dueDate, ColorPalette.colorForestGreen);
				dueDateLabel.l1().n1((byte) 2);
				dueDateLabel.l1().d1(2, 0, 1, 1);
				dueDateLabel.l1().l0(0);
				firstColumn.d7(dueDateLabel);
			}
			secondColumn.l1().n1((byte) 2);
			secondColumn.l1().d1(1, 1, 1, 1);

			final Panel cellPanel = new Panel(layouts.BoxLayout.u());
			items[index] = cellPanel;
			// secondColumn is the second panel added to cellPanel, and showSearchResults takes
			// rechargeRows[i].V7(1) as that row's detail panel.
			cellPanel.i7(firstColumn);
			cellPanel.i7(secondColumn);
			cellPanel.l1().I0(0);

			final Style cellStyle = cellPanel.l1();
			final Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
			cellStyle.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border));
			cellStyle.n1((byte) 2);
			cellStyle.d1(0, 2, 0, 0);
			cellStyle.C0(ColorPalette.colorSteelBlue);
			cellStyle.Q0(ColorPalette.colorTeal);
			++index;
			
		}
		return items;
	}

	/**
	 * Gives the details button collapsedIcon, the icon DetailClickHandler also sets when
	 * target.L3() is false. It then wraps the button in a BorderLayout panel, which
	 * showSearchResults appends to the row.
	 */
	private Panel makeDetailsPanel(final Button2 button) {
		button.i(this.collapsedIcon);
		button.K7(1);
		button.l1().S0(Font.B(64, 4, 8));
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 3);
		button.l1().l0(0);
		final Panel panel = layouts.BorderLayout.n(null, button, null);
		panel.l1().n1((byte) 2);
		panel.l1().d1(0, 0, 5, 5);
		button.X5(panel);
		return panel;
	}

	/**
	 * Returns an Icon, not a button, drawn from the given glyph with the forest green Button
	 * style. The constructor uses it for both details icons.
	 */
	private Icon createIconButton(final char iconChar) {
		final Style buttonStyle = styles.StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorForestGreen);
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.l0(4);
		return IconFactory.m0(iconChar, buttonStyle);
	}

	/**
	 * All three button builders follow this pattern: the factory Button style colors only the
	 * icon, and the styles from button.A2() and button.f2() get their own font and colors. This
	 * one differs by its white C0 and extra n1/d1 settings, and its click opens newRecharge.
	 */
	private Button2 createNewButton() {
		Style buttonStyle = styles.StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorForestGreen);
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.l0(4);
		final Icon icon = IconFactory.m0('\ue89c', buttonStyle).c0(100);
		final Button2 button = new Button2("Novo", icon);
		button.l1().l0(4);
		button.K7(2);
		buttonStyle = button.A2();
		buttonStyle.S0(Font.B(64, 0, 8));
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.C0(Colors.white);
		Style focusStyle = button.f2();
		focusStyle.S0(Font.B(64, 0, 8));
		focusStyle.Q0(Colors.lightGray);
		focusStyle.C0(Colors.lightGray);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 1);
		button.l1().l0(4);

		
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(final events.ActionEvent e) {
				RechargeScreen.this.newRecharge();
			}
		});
		return button;
	}

	/**
	 * Each click reruns searchRecharges, which reads requestDateField at that moment.
	 */
	private Button2 createSearchButton() {
		Style buttonStyle = styles.StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorForestGreen);
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.l0(4);
		final Icon icon = IconFactory.m0('\ue8b6', buttonStyle).c0(100);
		final Button2 button = new Button2("Pesquisar", icon);
		button.l1().l0(4);
		button.K7(2);
		buttonStyle = button.A2();
		buttonStyle.S0(Font.B(64, 0, 8));
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.C0(Colors.lightGray);
		Style focusStyle = button.f2();
		focusStyle.S0(Font.B(64, 0, 8));
		focusStyle.Q0(Colors.lightGray);
		focusStyle.C0(Colors.lightGray);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(final events.ActionEvent e) {
				RechargeScreen.this.searchRecharges();
			}
		});
		return button;
	}

	/**
	 * The listener reads settingsHandler at click time and forwards the event to the g method of
	 * its action.
	 */
	private Button2 createSettingsButton() {
		Style buttonStyle = styles.StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorForestGreen);
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.l0(4);
		final Icon icon = IconFactory.m0('\ue8b8', buttonStyle).c0(100);
		final Button2 button = new Button2("Ajustes", icon);
		button.l1().l0(4);
		button.K7(2);
		buttonStyle = button.A2();
		buttonStyle.S0(Font.B(64, 0, 8));
		buttonStyle.Q0(ColorPalette.colorForestGreen);
		buttonStyle.C0(Colors.lightGray);
		Style focusStyle = button.f2();
		focusStyle.S0(Font.B(64, 0, 8));
		focusStyle.Q0(Colors.lightGray);
		focusStyle.C0(Colors.lightGray);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(final events.ActionEvent e) {
				RechargeScreen.this.settingsHandler.getAction().g(e);
			}
		});
		return button;
	}
}
