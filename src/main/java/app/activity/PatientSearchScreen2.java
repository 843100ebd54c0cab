/*
 * Shows a patient search screen: a filter field on top, a scrollable list of result rows in the
 * middle, and Search and Confirm buttons at the bottom. The constructor builds the widgets and, if
 * it was given initial text, starts a search at once. performSearch sends the field text to the
 * data service asynchronously, and its callback stores the returned record set in searchResults.
 * showResults then turns that set into selectable rows. Each row is mapped to its Record in
 * rowToResult. After Confirm sets actionState to 1, getSelectedResult returns the Record of the
 * selected row.
 */
package app.activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import toast.Toast;

public class PatientSearchScreen2 extends StatusPanel {

	public final int emptyIndex = -1;
	private int actionState = -1;
	/**
	 * Maps each SelectableRow added to resultsPanel to the Record it shows. performSearch clears
	 * it and showResults refills it, so findSelectedResult can resolve a row back to its record.
	 */
	private LinkedHashMap rowToResult = new LinkedHashMap();
	
	/**
	 * Holds the last non-empty record set from the service. The filter command reuses it without a
	 * new call, and an empty reply leaves it unchanged.
	 */
	private RecordSet searchResults = null;
	private Long cachedId = null;
	private Long cachedKey = null;
	/**
	 * Field initializers run before the constructor body, so these icons are built with
	 * createIconButton before the screen's layout exists.
	 */
	ui.Icon leftButton = createIconButton('\ue315'), rightButton = createIconButton('\ue313'); 
	ui.Panel resultsPanel;
	private ui.Button2 searchButton;
	private ui.Button2 confirmButton;
	private final DialogFactory fieldFactory = new DialogFactory();
	private final DialogFactory.InputDialog filterField;
	private String initialFilter = "";

	
	/** Command that filters the shown results by the typed name */
	ui.Action filterCommand = new ui.Action("searchCmd_Name") {
		public void g(events.ActionEvent e) {
			// Filters only the records already held in searchResults; no service call is made. The
			// trimmed text is kept in filterName because showResults filters only while filterName
			// is non-empty.
			filterName = filterField.getText().trim();
			showResults(filterName);
		}
	};
	Session2 dataService;
	private Date lastSearchDate = null;
	String filterName = null;

	/**
	 * The order matters: filterField must exist before buildLayout adds it, initButtons must run
	 * before buildLayout places the buttons, and runInitialSearch comes last because it reads the
	 * field and draws into resultsPanel.
	 */
	public PatientSearchScreen2(Session2 ds, String aTitle, String initialText) {
		
		super();
		Bb(aTitle);
		
		initialFilter = initialText;
		dataService = ds;
		
		IwMobileApp.getInstance().showDebugMenu(this,1);

		filterField = fieldFactory.createInputDialogWithAction("Filtrar por", true, true, false, filterCommand);
		b9(false);
		initButtons();
		/**
		 *  Build layout
		 */
		buildLayout();

		runInitialSearch();

	}
	
	/**
	 * Walks resultsPanel's children in order and returns the record mapped to the first selected
	 * row, or null if no row is selected or nothing was drawn.
	 */
	private Record findSelectedResult() {
		Record result = null;
		for (int i=0; i<resultsPanel.X7(); i++) {
			ui.Component uiItem = resultsPanel.V7(i);
			if (uiItem instanceof widgets.SelectableRow) {
				widgets.SelectableRow btn = (widgets.SelectableRow) uiItem;
				if (btn.u9()) {
					result = (Record) rowToResult.get(btn); 
					break;
				}
			}
		}
		return result;
	}
	

	/**
	 * Stacks three regions in a border layout: the filter panel in North, the result list in
	 * Center and the button row in South. The filter panel and the button row each get a 2-pixel
	 * border on one side only, the side that faces the list.
	 */
	private void buildLayout() {
	
		resultsPanel = new ui.Panel(layouts.BoxLayout.u());
		resultsPanel.b9(true);
		resultsPanel.a9(false);
		resultsPanel.z5(true);
	
		styles.Border shadow = styles.Border.E(2, graphics.Colors.a );
		styles.Border noShadow = styles.Border.p();
		
		/** filter panel */
		ui.Panel filterPanel = new ui.Panel(layouts.BoxLayout.u());
		filterPanel.l1().K0(styles.Border.i((noShadow), shadow, noShadow, noShadow));
		filterPanel.l1().n1( (byte) 2);
		filterPanel.l1().d1(0, 2, 1, 1);
		filterPanel.i7(filterField);		
		
		/** BOTTOM ROW ... buttons... */			
		ui.Panel bottomRow = new ui.Panel(new layouts.BorderLayout());
		
		bottomRow.l1().K0(styles.Border.i(shadow, (noShadow), noShadow, noShadow));
		bottomRow.l1().n1((byte) 2);
		bottomRow.l1().d1(1, 0, 0, 0);

		ui.Panel bands = new ui.Panel(new layouts.FlowLayout(4));
		bands.l1().n1((byte) 2);
		bands.l1().d1(1, 1, 0, 0);
		bands.i7(searchButton);
		bands.i7(confirmButton);
		
		bottomRow.j7("Center", bands);
		
		/** Screen frame */
		V8(new layouts.BorderLayout());
		j7("North", filterPanel);
		j7("Center", resultsPanel);
		j7("South", bottomRow);
		
	}

	/** Resets the row style of every other selectable row */
	final void deselectOthers(widgets.SelectableRow sr) {
		// Skips the row that was just clicked and applies 30 to every Panel child of every other
		// row. This is the same value showResults gives an unselected row, so at most the clicked
		// row keeps the highlighted value.
		for (int i=0; i<resultsPanel.X7(); i++) {
			ui.Component uiItem = resultsPanel.V7(i);
			if (uiItem instanceof widgets.SelectableRow && uiItem != sr) {
				widgets.SelectableRow btn = (widgets.SelectableRow) uiItem;
				for (int j=0; j<btn.X7(); j++) {		
					ui.Component rowItem = btn.V7(j);
					if (rowItem instanceof ui.Panel) {
						styles.Style rowStyle = ((ui.Panel) rowItem).l1();
						rowStyle.I0(30);
					}
				}
			}
		}		
	}
	
	private void runInitialSearch() {
		try {
			// A null initialText makes the equals call below throw, and the catch shows that error
			// in a message box.
			rowToResult = new LinkedHashMap();
			if (!initialFilter.equals("")) {
				filterField.setText(initialFilter);
			}
			RecordSet rs2 = new RecordSet();
			/** Filter the search by the typed patient name */
			Record filter = new Record();
			filter.add(new DataField("PATIENTNAME", "String",  filterField.getText()));
			rs2.add(filter);

			// With an empty field no search runs, and the screen opens with an empty list.
			if (!filterField.getText().equals("")) {
				performSearch(rs2);
			}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	private void initButtons() {
	
		/** Search button */
		searchButton = createSearchButton();
		/** Confirm button */
		confirmButton = createConfirmButton();
	}
	
	private void performSearch(RecordSet rsFilter) {

		this.resultsPanel.B8();
		resultsPanel.o();
		
		// The rows are about to be rebuilt, so the old row-to-record entries must not survive.
		this.rowToResult.clear();
		
		// The filter is rebuilt from the current field text. The rsFilter argument is not read, so
		// the initial search and the Search button (which passes null) send the same filter shape.
		RecordSet rs2 = new RecordSet();
		/** Filter the search by the typed patient name */
		Record filter = new Record();
		filter.add(new DataField("PATIENTNAME", "String",  filterField.getText()));
		rs2.add(filter);

		Map<String, Object> map = new HashMap<String, Object>();
	
		map.put("ID", new Long(0));
		map.put("FormID", new Long(172));
		map.put("KeyIndex", new Integer(-1202)); 	
		map.put("rsFilter", rs2); 	
		map.put("rsInput", new RecordSet()); 		
		
		ServiceCallback sc = new ServiceCallback<Map<String, RecordSet>>() {
	
			public void onFailure(ServiceError error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage() + "\n" + error.getDetail());	
				resultMap = null; 
				PatientSearchScreen2.this.resultsPanel.B8();
				PatientSearchScreen2.this.Y9().Q7();
			}
	
			public void onSuccess(Map<String, RecordSet> resultMap) {
				PatientSearchScreen2.this.resultMap = resultMap;
				// A null map, a missing "rsResult" entry and an empty record list are all treated
				// as "no records": a toast is shown, and searchResults and the rows are not
				// rebuilt.
				if (PatientSearchScreen2.this.resultMap == null || PatientSearchScreen2.this.resultMap.get("rsResult") == null || ((RecordSet) PatientSearchScreen2.this.resultMap.get("rsResult")).records.isEmpty() ) {
					PatientSearchScreen2.this.resultsPanel.B8();
					
					try {
						Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
					} catch (Exception ex) {
					}
				 			
				} else {
					PatientSearchScreen2.this.searchResults = PatientSearchScreen2.this.resultMap.get("rsResult");
					// Records that carry an "Error" field are skipped because they may lack ID and
					// NAME. For example, ID 42 with NAME "Ana" becomes "[42]Ana". This prefixing
					// happens only here, once per reply, so redrawing through the filter command
					// does not prefix the names twice.
					for (Record rsItem : PatientSearchScreen2.this.searchResults.records) {
						if (rsItem.getField("Error") != null)
							continue;
						String newValue = "[" + rsItem.getField("ID").getValue().toString() + "]" + rsItem.getField("NAME").getValue().toString();
						rsItem.getField("NAME").setValue(newValue);
					}
	
					// Passes the untrimmed field text. Filtering applies only if the filter
					// command has already set filterName.
					PatientSearchScreen2.this.showResults(PatientSearchScreen2.this.filterField.getText());
				}
				
				PatientSearchScreen2.this.Y9().Q7(); 
			}
		};
		
		// The loading animation is drawn before the asynchronous call, so it shows until a
		// callback redraws the panel.
		showLoading();
		
		// Online state only chooses the toast text; the same execute call follows either way. A
		// failing toast is ignored so that it cannot stop the search.
		boolean isOnline = dataService.isOnline();
		try {
			if (isOnline) {
				Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();						
			} else {
				Toast.makeText(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 1).show();
			}
		} catch (Exception ex) {
		}
		
		String dataStore = "BOGetDpcExec"; 
		String businessComponent = "MtsGetExeDpcTable";
		String method = "GetRecordSql";

		this.dataService.execute(dataStore, businessComponent, method, map, sc);
	}
	
	/**
	 * Loads the bundled "/Running.gif" and puts it into the emptied result panel. An IOException
	 * is only printed, which leaves the panel empty.
	 */
	private void showLoading() {
		try {
			this.resultsPanel.B8();
			InputStream is = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");

			ui.Button2 btnLoading1 = new ui.Button2(" ");
			this.resultsPanel.i7(layouts.BoxLayout.n(btnLoading1, new widgets.GifPanel(util.IOUtils.i0(is, 1177720))));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}	
		o();
		
	}
	
	private Map<String, RecordSet> resultMap;
	ui.Panel[] resultRows;
	private void showResults(String searchKey) {
		
		// With nothing to show, the method returns early and the panel keeps whatever it had.
		if (searchResults == null || searchResults.records.isEmpty()) 
			return;
		
		Record firstResult = searchResults.records.get(0);
		
		// The service reports an error as an "Error" field on the first record. No rows are drawn
		// in that case, and the panel is cleared.
		if (firstResult.getField("Error") != null) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + searchResults.records.get(0).getField("Error").getValue() + "]");	
			resultsPanel.B8();
			return;
		}
		
		RecordSet records = searchResults;
		// The filter is applied only when both the key passed in and filterName are non-empty. For
		// example, after the user types "ana" and runs the filter command, both are "ana", and the
		// records are filtered on a "Name" field with that value.
		if (searchResults.records.size() > 0 && searchKey.length() > 0 && filterName != null && ! filterName.isEmpty()) {
				DataField filterDf = new DataField("Name", "String", searchKey);
				records = ComponentFactory.filterRecords(false, searchResults,	filterDf);
		}
		// buildResultRows returns one panel per record in the same order, so rowNumber indexes the
		// rows in step with the loop below.
		resultRows = buildResultRows(records);		
		int rowNumber = 0;
		// A new group is made for each redraw, so selection is shared only among the rows drawn in
		// this pass.
		ui.ButtonGroup rowGroup = new ui.ButtonGroup();
		for (Record record : records.records) {

			ui.Panel row = resultRows[rowNumber];

			/** Selectable wrapper for each result row, highlighted on its own */
			widgets.SelectableRow selectablePanel = new widgets.SelectableRow();
			selectablePanel.X5(row);
			
			selectablePanel.O9(true);
			selectablePanel.C9(rowGroup);
			selectablePanel.e7("Center", row);
			selectablePanel.z6("Label");
			
			selectablePanel.l1().I0(0);
			row.l1().I0(30);
		
			// On a click, the other rows are reset first. The clicked row then gets 90 if it is
			// now selected and 30 otherwise.
			selectablePanel.t(e -> {
				deselectOthers(selectablePanel);
				if (selectablePanel.u9()) {
					row.l1().I0(90);
				} else {
					row.l1().I0(30);
				}
				resultsPanel.h();
			});

			/** Display... */
			resultsPanel.d7(selectablePanel);			
			rowToResult.put(selectablePanel, record);

			rowNumber++;
		}	
		resultsPanel.h();
	}

	private ui.Panel[] buildResultRows(RecordSet records) {
		
		this.resultsPanel.B8();
		resultsPanel.o();
			
		// The array length equals the record count; showResults depends on this one-to-one order.
		ui.Panel[] rows = new ui.Panel[records.records.size()];
		int rowItem = 0;
		
		for (Record record : records.records) {
			// Each record is assumed to have NAME, IDNUMBER1 and IDNUMBER2 fields. getField's
			// result is used without a null check.
			String recordName = record.getField("NAME").getString();
			/**
			 *  CPF case
			 */
			String cpfOnly = record.getField("IDNUMBER1").getString();
			// A CPF or RG line is built only when its value is non-null.
			if (cpfOnly != null)
				cpfOnly = "CPF: " + cpfOnly;
			/**
			 *  RG case
			 */
			String rgOnly = record.getField("IDNUMBER2").getString();
			if (rgOnly != null)
				rgOnly = "RG: " + rgOnly;

			/**
			 *  Label
			 */		
			ui.Panel multiLine = new ui.Panel(layouts.BoxLayout.u());
			multiLine.l1().n1( (byte) 2);
			multiLine.l1().d1(1, 0, 1, 1);
			widgets.SpanLabel label = new widgets.SpanLabel(recordName);
			label.l1().n1( (byte) 2);
			label.l1().d1(1,1,1,1);
			label.l9().S0(ui.Font.B( 64,  1, 16));
			label.l9().Q0(ColorPalette.colorForestGreen);
			label.l9().C0(graphics.Colors.d);
			multiLine.d7(label);
			
			/**
			 *  CPF case
			 */
			if (cpfOnly != null) {
				widgets.SpanLabel cpfLabel = new widgets.SpanLabel(cpfOnly);
				cpfLabel.l1().n1( (byte) 2);
				cpfLabel.l1().d1(0, 0, 1, 1);
				cpfLabel.l9().S0(ui.Font.B( 64,  1, 0));
				cpfLabel.l9().Q0(ColorPalette.colorNavy);
				cpfLabel.l9().C0(graphics.Colors.d);
				multiLine.d7(cpfLabel);				
			} else if (rgOnly == null) {
				cpfOnly = "CPF / RG não cadastrado";
				widgets.SpanLabel cpfLabel = new widgets.SpanLabel(cpfOnly);
				cpfLabel.l1().n1( (byte) 2);
				cpfLabel.l1().d1(0, 0, 1, 1);
				cpfLabel.l9().S0(ui.Font.B( 64,  1, 0));
				cpfLabel.l9().Q0(ColorPalette.colorForestGreen);
				cpfLabel.l9().C0(graphics.Colors.d);
				multiLine.d7(cpfLabel);								
			}
			
			if (rgOnly != null) {
				widgets.SpanLabel rgLabel = new widgets.SpanLabel(rgOnly);
				rgLabel.l1().n1( (byte) 2);
				rgLabel.l1().d1(0, 0, 1, 1);
				rgLabel.l9().S0(ui.Font.B( 64,  1, 0));
				rgLabel.l9().Q0(ColorPalette.colorNavy);
				rgLabel.l9().C0(graphics.Colors.d);
				multiLine.d7(rgLabel);								
			}
			
			/** Container for the row style */
			ui.Panel row = new ui.Panel(layouts.BoxLayout.u());
			
			rows[rowItem] = row;			
			row.i7(multiLine);
			row.l1().I0( 0);
			styles.Style style = row.l1();
			style.K0(styles.RoundRectBorder.J0().W0( 0).X0(10).V0(new ui.Stroke(2.0f, 2,  0, 1.0f)));			
			style.n1( (byte) 2);
			style.d1(0,1,1,1);
			style.C0(ColorPalette.colorSteelBlue);
			style.Q0(ColorPalette.colorTeal);
			
			rowItem++;
		}
		return rows;
	}
	
	/**
	 * Builds an icon from a glyph character with a style taken from the "Button" style name, using
	 * forest green for both color settings.
	 */
	private ui.Icon createIconButton(char rightIcon) {
	
		styles.Style iconStyle = styles.StyleFactory.j()
				.g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);
		iconStyle.Q0(ColorPalette.colorForestGreen);
		iconStyle.l0(4);
		return ui.IconFactory.m0(rightIcon, iconStyle);
	
	}

	/** Confirm button */
	private ui.Button2 createConfirmButton() {
		
		styles.Style iconStyle = styles.StyleFactory.j()
				.g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);
		iconStyle.Q0(ColorPalette.colorForestGreen);
		iconStyle.l0(4);
		
		ui.Icon confirm = ui.IconFactory.m0('\ue2e6', iconStyle);
		confirm = confirm.c0(100);
	
		ui.Button2 confirmButton = new ui.Button2("Confirmar", confirm);
		confirmButton.l1().l0(4);
		confirmButton.K7(2);
	
		/**  STATE color  */
		styles.Style sb1State1 = confirmButton.A2();
		sb1State1.S0(ui.Font.B(64,  0, 8));
		sb1State1.Q0(ColorPalette.colorForestGreen);
		sb1State1.C0(graphics.Colors.d);
	
		styles.Style sb1State2 = confirmButton.f2();
		sb1State2.S0(ui.Font.B(64,  0, 8));
		sb1State2.Q0(graphics.Colors.a);
		sb1State2.C0(graphics.Colors.a);			
		
		/**  Container style  */
		confirmButton.l1().n1( (byte) 2);
		confirmButton.l1().d1(0, 0, 1, 1);
		confirmButton.l1().l0(4);
	
		confirmButton.i0(new events.ActionListener() {
			
			@Override
			public void actionPerformed(events.ActionEvent ev) {
				/** 1 marks the confirm action */
				actionState = 1;
				if (getSelectedResult() == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum item selecionado.");
				} else {
					// This chained call is reached only when a row is selected. With no selection,
					// the message box is shown and the state stays at 1.
					ui.Application.f0().Q().U9().g(null);
				}
			}
		});		
			
		return confirmButton;
	}

	/** Search button */
	private ui.Button2 createSearchButton() {
		
		styles.Style iconStyle = styles.StyleFactory.j()
				.g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);
		iconStyle.Q0(ColorPalette.colorForestGreen);
		iconStyle.l0(4);
		
		ui.Icon magnifier = ui.IconFactory.m0('\ue8b6', iconStyle);
		magnifier = magnifier.c0(100);
	
		ui.Button2 searchButton = new ui.Button2("Pesquisar", magnifier);
		searchButton.l1().l0(4);
		searchButton.K7(2);
		
		/**  STATE color  */
		styles.Style sb1State1 = searchButton.A2();
		sb1State1.S0(ui.Font.B(64,  0, 8));
		sb1State1.Q0(ColorPalette.colorForestGreen);
		sb1State1.C0(graphics.Colors.a);
	
		styles.Style sb1State2 = searchButton.f2();
		sb1State2.S0(ui.Font.B(64,  0, 8));
		sb1State2.Q0(graphics.Colors.a);
		sb1State2.C0(graphics.Colors.a);			
		
		/**  Container style  */
		searchButton.l1().n1( (byte) 2);
		searchButton.l1().d1(1, 1, 1, 2);
		searchButton.l1().l0(4);
	
		searchButton.i0(new events.ActionListener() {
			
			@Override
			public void actionPerformed(events.ActionEvent ev) {
				// The null argument is ignored; performSearch reads the filter field itself.
				performSearch(null);
			}
		});		
			
		return searchButton;
	}

	public int getActionState() {	return actionState; }
	
	public Record getSelectedResult() {
		// Any state other than 1, including the initial -1, gives null even if a row is selected.
		if (getActionState() == 1)
			return findSelectedResult();
		return null;
	}

}
