/*
 * Shows a searchable checklist of the distinct values of one column of a source table, and saves
 * the values a user checks into the patient's ALLERGYMEDICLIST field. loadData asks the data
 * service for that column's distinct values, then splits each one on the separator, dedupes and
 * sorts the tokens, and stores them in distinctValues. It then hands off to filterRows, which
 * redraws one SelectableRow per token that matches the filter text and is not already in
 * selectedRows, recording each row-to-record pair in checkedRows. saveSelection appends the
 * checked records to selectedRows, joins them into one string, sends an update keyed by the
 * patient id and calls applySelection. applySelection re-parses that string and redraws, so saved
 * values drop out of the list. The refresh button reruns loadData, the filter action reruns
 * filterRows, and callers read the outcome through getResultCode and getSelectedText.
 */
package app.allergy;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.admission.StatusPanel;
import toast.Toast;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Icon;
import ui.Button2;
import ui.Action;
import ui.Component;
import ui.Panel;
import ui.Application;
import ui.Font;
import ui.IconFactory;
import ui.Screen;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/** Dialog for selecting medications (per patient) from a distinct-values source. */
public class MedicationPicker extends StatusPanel {

	public final int emptyIndex = -1;
	/**
	 * Stays -1 until saveSelection succeeds or the back button's confirmation runs with modified
	 * set; getResultCode exposes it.
	 */
	private int resultCode = -1;

	private final Button2 saveButton;
	private final Button2 refreshButton;
	private final Button2 backButton;
	private final DialogFactory formBuilder = new DialogFactory();
	private final DialogFactory.InputDialog filterField;
	private final Panel resultsPanel;
	/**
	 * Keys are the row widgets currently shown and values are the distinctValues records they were
	 * built from; filterRows clears and refills it, so it only ever holds the rows of the latest
	 * render.
	 */
	private HashMap checkedRows = new HashMap<>();

	/**
	 * Read by the back button, which asks its confirmation question only while this is true;
	 * saveSelection and the back handler both reset it to false.
	 */
	private boolean modified = false;

	private String columnName = null;
	private String tableName = null;
	private String separator = null;
	/**
	 * Values already chosen: filterRows hides any token equal to one of these, and saveSelection
	 * appends newly checked records here before joining them all into the saved string.
	 */
	private RecordSet selectedRows = null;
	/**
	 * Null until the first load that returns an rsResult, which makes filterRows a no-op before
	 * then.
	 */
	private RecordSet distinctValues;
	private Long patientId;
	private Session2 dataService;
	
	/**
	 * This runs as a field initializer, before the constructor assigns filterField, which is safe
	 * only because the handler reads filterField when the action fires, not when it is created.
	 */
	Action searchAction = new Action("searchCmd_Name") {    
		@Override
		public void g(events.ActionEvent evt) {
			filterRows(filterField.getText());
		}
	};


	/**
	 * Builds the dialog UI for selecting DPC medications.
	 *
	 * @param pDataService       data access service
	 * @param title              section title
	 * @param IDPatient          patient id
	 * @param NameColumnSource   column used for names
	 * @param TableNameSource    source table
	 * @param optionsSeparator   separator between values
	 * @param initialOptions     preselected values
	 */
	public MedicationPicker(
		Session2 pDataService, 
		String title,
		Long IDPatient, 
		String NameColumnSource, 
		String TableNameSource, 
		String optionsSeparator,
		String initialOptions
	) {
		super();

		dataService = pDataService;
		patientId = IDPatient;
		columnName = NameColumnSource;
		tableName = TableNameSource;
		separator = optionsSeparator;
		// columnName and separator are assigned first because parseValues reads both; a null
		// initialOptions yields an empty set and leaves separator untouched.
		selectedRows = parseValues(initialOptions);
	
		Bb(title);
		
		// Buttons
		saveButton    = createSaveButton();
		refreshButton = createRefreshButton();
		backButton    = createBackButton();
		// The input dialog is given searchAction, so triggering it redraws the list from the
		// current text without a new service call.
		filterField   = formBuilder.createInputDialogWithAction("Filtrar por", true, true, false, searchAction);
	
		// Layout constants
		styles.Border line = styles.Border.E(1, graphics.Colors.a);
		styles.Border none = styles.Border.p();
	
		// Top search panel
		Panel searchPanel = new Panel(layouts.BoxLayout.u());
		searchPanel.l1().K0(styles.Border.i(none, line, none, none));
		searchPanel.l1().n1((byte) 2);
		searchPanel.l1().d1(0, 2, 1, 1);
		searchPanel.i7(filterField);

		// Middle results panel
		resultsPanel = new Panel(layouts.BoxLayout.u());
		resultsPanel.b9(true);
		resultsPanel.a9(false);

		// Bottom button bar
		Panel buttonPanel = new Panel(new layouts.GridLayout(1, 3));
		styles.Style buttonBarStyle = buttonPanel.l1();
		buttonBarStyle.n1((byte) 2);
		buttonBarStyle.d1(0, 1, 1, 1);
		
		// Footer panel
		Panel bottomPanel = new Panel(new layouts.BorderLayout());
		bottomPanel.l1().K0(styles.Border.i(line, none, none, none));
		bottomPanel.l1().n1((byte) 2);
		bottomPanel.l1().d1(1, 0, 0, 0);

		buttonPanel.i7(refreshButton);
		buttonPanel.i7(saveButton);
		buttonPanel.i7(backButton);
		
		bottomPanel.j7("Center", buttonPanel);
		
		// Root layout
		V8(new layouts.BorderLayout());
		j7("North", searchPanel);
		j7("Center", resultsPanel);
		j7("South", bottomPanel);

        // Initial render
		loadData();
	}

	private Button2 createSaveButton() {
		styles.Style globalStyle = styles.StyleFactory.j().g("Button");
		globalStyle.C0(ColorPalette.colorForestGreen);
		globalStyle.Q0(ColorPalette.colorForestGreen);
		globalStyle.l0(4);
		Icon saveButtonIcon = IconFactory.m0('\uE161', globalStyle).c0(100);
		Button2 saveButton = new Button2(
			"Salvar",
			saveButtonIcon
		);
		saveButton.K7(2);
		saveButton.l1().l0(4);
		
		// Custom button save style
		styles.Style buttonStyleNormal = saveButton.A2();
		buttonStyleNormal.S0(Font.B(64, 0, 8));
		buttonStyleNormal.Q0(ColorPalette.colorForestGreen);
		buttonStyleNormal.C0(graphics.Colors.d);

		styles.Style buttonStyleFocused = saveButton.f2();
		buttonStyleFocused.S0(Font.B(64, 0, 8));
		buttonStyleFocused.Q0(graphics.Colors.a);
		buttonStyleFocused.C0(graphics.Colors.a);

		styles.Style buttonStyleDisabled = saveButton.v1();
		buttonStyleDisabled.S0(Font.B(64, 0, 8));
		buttonStyleDisabled.Q0(graphics.Colors.a);
		buttonStyleDisabled.C0(graphics.Colors.a);

		saveButton.l1().n1((byte) 2);
		saveButton.l1().d1(0, 0, 0, 1);
		saveButton.l1().l0(4);

		saveButton.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				// The save button's only work is saveSelection; all validation and messages happen
				// there.
				saveSelection();
			}
		});

		return saveButton;
	}

	private String joinValues(RecordSet rsRecords) {
		String value = "";
		// A null or empty set gives "" without touching the separator field.
		if (rsRecords == null || rsRecords.a.isEmpty()) {
			return value;
		}
	
		// The rewrite stores "|" in the field itself, so every later split and join, including the
		// tokenizing in loadData, uses "|" from then on.
		if (separator.equals(".")) { 
			separator = "|"; 
		}
	
		for (Object recObj : rsRecords.a) {
			// Each value is followed by the separator, e.g. records A and B with "|" build "A|B|".
			value = value + ((Record)recObj).c(columnName).k() + separator;
		}
	
		// Drops the last character, which is the trailing separator for a one-character separator:
		// "A|B|" becomes "A|B".
		if (!value.isEmpty()) { 
			value = value.substring(0, value.length() - 1); 
		}
		return value;
	}

	private RecordSet parseValues(String joinedValues) {
		RecordSet result = new RecordSet();
	
		if (joinedValues == null) {
			return result;
		}
	
		// As in joinValues, "." is replaced in the field, but only once a non-null string reaches
		// this point.
		if (separator.equals(".")) { 
			separator = "|"; 
		}

		// StringTokenizer treats each character of separator as a delimiter and skips empty
		// tokens, so "A||B" gives A and B; tokens are not trimmed here, unlike in loadData.
		StringTokenizer tokenizer = new StringTokenizer(joinedValues, separator);
		while (tokenizer.hasMoreTokens()) {
			String item = tokenizer.nextToken();

			// Each token becomes a one-field Record under columnName, the same shape loadData and
			// filterRows read values from.
			DataField dataField = new DataField(columnName, "String", item);
			Record rec = new Record();
			rec.a(dataField);
			result.a(rec);
		}
	
		return result;
	}

	private int countSelected() {
		int selectedCount = 0;
		// Counts the checkedRows keys for which u9() returns true; only rows of the latest render
		// are in the map.
		for (Object keyObj : checkedRows.keySet()) {
			widgets.SelectableRow row = (widgets.SelectableRow) keyObj;
			if (row.u9()) { 
				selectedCount++; 
			}
		}
		return selectedCount;
	}

	private RecordSet collectSelected() {
		RecordSet selected = new RecordSet();
		// Returns the records mapped to the keys for which u9() is true, in HashMap iteration
		// order rather than display order.
		for (Object keyObj : checkedRows.keySet()) {
			widgets.SelectableRow row = (widgets.SelectableRow) keyObj;
			if (row.u9()) {				
				selected.a((Record) checkedRows.get(row));
			}
		}
		return selected;
	}

	private void loadData() {
		resultsPanel.B8();
		
		// Build select with distinct column
		DataField fieldName = new DataField("NAME", "String", "DISTINCT " + columnName);
		Record rec = new Record();
		rec.a(fieldName);

		RecordSet rsSelect = new RecordSet();
		rsSelect.a(rec);

		// The select record places "DISTINCT " + columnName in its NAME field and OrderBy names
		// the same column; rsFilter is an empty set, so no filter condition is sent.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("TableName", tableName);
		parameters.put("rsFilter", new RecordSet());
		parameters.put("rsInput", rsSelect);
		parameters.put("OrderBy", columnName);
		parameters.put("Security", 0);

		ServiceCallback callback =
			new ServiceCallback<Map<String, RecordSet>>() {

				@Override
				public void a(ServiceError exception) {
					// On failure the panel is emptied and the service's g() and f() texts are
					// shown together, separated by a newline; distinctValues keeps its previous
					// contents.
					resultsPanel.B8();
					Y9().Q7();
	
					MessageBox.j(
						MessageType.ERROR,
						DialogOptions.OK,
						exception.g() + "\n" + exception.f());
				}

				@Override
				public void onSuccess(Map<String, RecordSet> resultMap) {

					// Both the map and its rsResult entry must be present; otherwise the else
					// branch only clears the panel and shows a toast, leaving distinctValues as it
					// was.
					if (resultMap != null && resultMap.get("rsResult") != null) {
						RecordSet rsData = resultMap.get("rsResult");
						distinctValues = new RecordSet();
						// tmp collects unique trimmed tokens; contains() scans the list, so the
						// cost grows with the square of the token count.
						ArrayList tmp = new ArrayList<>();

						// Split and dedupe tokens
						for (Object objRec : rsData.a) {
							String value = ((Record)objRec).c(columnName).k();
							// A null column value is skipped rather than split.
							if (value == null) continue;

							StringTokenizer tokenizer = new StringTokenizer(value, separator);
							while (tokenizer.hasMoreTokens()) {
								// Tokens are trimmed before dedupe: with "|", rows "B|A" and "A|
								// C" give B, A, A, C, and tmp becomes [B, A, C].
								String v = tokenizer.nextToken().trim();
								if (!tmp.contains(v)) tmp.add(v);
							}
						}

						// Sort alphabetically
						Collections.sort(tmp);

						// Rebuild RecordSet values
						rsData.a.clear();

						// tmp has been sorted in natural String order, which compares char codes,
						// so "Zinc" comes before "aspirin"; [B, A, C] becomes [A, B, C] and one
						// record per token is added under columnName.
						for (Object s : tmp) {
							String n = (String) s;
							DataField field = new DataField(columnName, "String", n);
							Record rec = new Record();
							rec.a(field);
							distinctValues.a(rec);
						}

						// With no tokens the rows are not rebuilt, and the panel is cleared.
						if (distinctValues.a.size() > 0) {
							// Reapplying the current filter text keeps the user's filter across a
							// refresh.
							filterRows(filterField.getText());
						} else {
							resultsPanel.B8();
							checkedRows.clear();
							resultsPanel.h();
						}
												
					} else {
						// No data
						resultsPanel.B8();
						
						// Toast failures are swallowed so a missing payload cannot stop the
						// Y9().Q7() call below.
						try {
							Toast alertToast = Toast.b(
								IwMobileApp.getInstance().getPayload(),
								"Nenhum registro retornado",
								0
							);
							alertToast.c();		
						} catch (Exception ignored) {
						}
					}

					// Reached on both success branches; the failure path makes the same call.
					Y9().Q7();
				}
			};

		// The loading view replaces the list before the request is made; the rows come back only
		// through the callback.
		showLoading();

		// The online flag only picks the toast text; the same service call is made either way.
		final boolean isOnline = dataService.i();
		
		try {
			if (isOnline) {
				Toast alertToast = Toast.b(
					IwMobileApp.getInstance().getPayload(),
					"Buscando Dados Servidor ...",
					1
				);
				alertToast.c();		
			} else {
				Toast alertToast = Toast.b(
					IwMobileApp.getInstance().getPayload(),
					"Dados buscados do Cache ...",
					1
				);
				alertToast.c();		
			}
		} catch(Exception e) {}
		// Results and errors arrive through callback, which is where the panel is redrawn or
		// emptied.
		dataService.a("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", parameters, callback);
	}

	private void setSelectedText(String value) {
		// Written only by applySelection, so getSelectedText returns the last saved joined string,
		// or null before any save.
		selectedText = value;
	}

	private void showLoading() {
		try {
			resultsPanel.B8();
			
			// The loading image is read from the classpath resource "/Running.gif"; an IOException
			// is printed, and the method still reaches o().
			InputStream stream = Application.f0().m0(Screen.class, "/Running.gif");
			resultsPanel
				.i7(
					layouts.BoxLayout.n( new Button2(" "), new widgets.GifPanel(util.IOUtils.i0(stream, 1177720)) )
				);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		
		o();
    }

	private void filterRows(String filterValue) {
		// Before any successful load there is nothing to show, so the panel is left as it was.
		if (distinctValues == null) {
			return;
		}
		resultsPanel.B8();
		resultsPanel.o();
		// Clearing the map here keeps it in step with the rows about to be drawn, since
		// countSelected and collectSelected read only this map.
		checkedRows.clear();
		
		RecordSet filteredSet;
		// An empty filter text, or an empty distinctValues, uses the whole set; otherwise
		// ComponentFactory.c0 derives the set from a field that holds the filter text.
		if (distinctValues.a.size() > 0 && filterValue.length() > 0) {
			DataField fi = new DataField(columnName, "String", filterValue);
			filteredSet = ComponentFactory.c0(false, distinctValues, fi);
		} else {
			filteredSet = distinctValues;
		}
		
		for (Object recObj : filteredSet.a) {
			String value = ((Record)recObj).c(columnName).k();
			if (value == null) continue;
			
			// Exclude values already selected as allergy
			boolean selectedAllergy = false;
			// Exclusion uses exact String.equals against every selectedRows value: distinct [A, B,
			// C] with selectedRows [B] draws rows A and C only.
			for (Object selObj : selectedRows.a) {
				if ( value.equals( ((Record)selObj).c(columnName).k() ) ) {
					selectedAllergy = true;
					break;
				}
			}
		
			if (!selectedAllergy) {
				// The row is built from the value, its K9 text is set to the same value, and
				// w9(true) is applied before the label is added.
				widgets.SelectableRow row = new widgets.SelectableRow(value);
				row.Q9("");
				row.K9(value);
				row.w9(true);
				
				// Label
				widgets.SpanLabel label = new widgets.SpanLabel(value);
				label.l1().n1((byte) 2);
				label.l1().d1(1, 0, 1, 1);
				label.l9().S0(Font.B(64, 0, 0));
				label.l9().Q0(ColorPalette.colorForestGreen);
				
				// Add label to row
				row.e7("Center", label);

				// Click listener: bold label text while the row is selected
				row.t(evt -> {
					// Walks the row's children on each click and switches every SpanLabel between
					// the two fonts used for the u9() true and false states, then calls h() on the
					// row.
					for (Component child : row) {
						if (child instanceof widgets.SpanLabel) {
							if (row.u9()) {
								((widgets.SpanLabel) child).l9().S0(Font.B(64, 1, 0));
							} else {
								((widgets.SpanLabel) child).l9().S0(Font.B(64, 0, 0));
							}
						}
					}
					row.h();
				});
			
				// EstiloSC
				styles.Style rowStyle = row.l1();
				rowStyle.n1((byte) 2);
				rowStyle.d1(0, 1, 0, 0);
				
				// Stores the distinctValues record, not a copy built here, so collectSelected
				// hands these same objects to saveSelection.
				checkedRows.put(row, recObj);				

				// Add the row to panel
				resultsPanel.d7(row);
			}
		}
		
		// Called once after all rows are added rather than per row.
		resultsPanel.h();
	}

	private void saveSelection() {
	
		try {
			// Nothing checked ends the method with an information message, before the patient id
			// is checked.
			int qtdselected = countSelected();
			if (qtdselected == 0) {
				MessageBox.j(
					MessageType.INFORMATION,
					DialogOptions.OK,
					"Nenhum medicamento foi selecionado.");
				return;
			}
	
			// Thrown inside the try, so a null patient id surfaces as the error dialog with the
			// text "IDPatient null!".
			if (patientId == null) {
				throw new Exception("IDPatient null!");
			}

			// Build update payload
			RecordSet input = new RecordSet();
			Record rec = new Record();

			rec.a(new DataField("ID", "Long", this.patientId));	

			// The checked records are appended to selectedRows before the join, so the saved
			// string is old plus new: selectedRows [X] with checked [A, B] gives "X|A|B".
			RecordSet selected = this.collectSelected();
			for (Object recObj : selected.a) {
				selectedRows.a((Record)recObj);
			}

			// If a later step throws, selectedRows still holds the appended records although
			// nothing was saved.
			String value = joinValues(selectedRows);			
			if (value != null && value.length() == 0) value = "";
			
			rec.a(new DataField(
				"ALLERGYMEDICLIST",
				"String",
				value
			));
			
			rec.a(new DataField("_SETNULL", "String", ""));
			rec.a(new DataField("_NEWROW", "Integer", 0));
			// _KEYNAME names ID, the field that carries the patient id in this record.
			rec.a(new DataField("_KEYNAME", "String", "ID"));
			input.a(rec);
	
			// Save changes
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("rsInput", input);
			parameters.put("TableName", "GlbPatient");
			
			// Sent through the app's active service with table GlbPatient and the single-record
			// input, and no callback.
			IwMobileApp.getInstance().getActiveService().b("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", parameters);

			// Re-parsing the saved string and redrawing hides the values just saved and clears the
			// checked state.
			applySelection(value);
			// Singular or plural text follows how many rows were checked this time, not the total
			// saved.
			String message = (selected.a.size() > 1) ? "Medicamentos adicionados !" : "Medicamento adicionado !";
			MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, message);
			resultCode = 1;
			modified = false;
			
		} catch (Exception exc) {
			MessageBox.j(
				MessageType.ERROR,
				DialogOptions.OK,
				"Erro ao salvar alterações.\n\n" + exc.getMessage());
		}
	}

	private Button2 createBackButton() {
		styles.Style globalStyle = styles.StyleFactory.j().g("Button");
		globalStyle.C0(ColorPalette.colorForestGreen);
		globalStyle.Q0(ColorPalette.colorForestGreen);
		globalStyle.l0(4);
		Icon backButtonIcon = IconFactory.m0('\uE5C4', globalStyle).c0(100);
		Button2 backButton = new Button2(
			"Voltar",
			backButtonIcon
		);
		backButton.l1().l0(4);
		backButton.K7(2);
		
		// Custom button back style
		styles.Style buttonStyleNormal = backButton.A2();
		buttonStyleNormal.S0(Font.B(64, 0, 8));
		buttonStyleNormal.Q0(ColorPalette.colorForestGreen);
		buttonStyleNormal.C0(graphics.Colors.d);

		styles.Style buttonStyleFocused = backButton.f2();
		buttonStyleFocused.S0(Font.B(64, 0, 8));
		buttonStyleFocused.Q0(graphics.Colors.a);
		buttonStyleFocused.C0(graphics.Colors.a);

		backButton.l1().n1((byte) 2);
		backButton.l1().d1(0, 0, 0, 1);
		backButton.l1().l0(4);

		backButton.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				
				// resultCode changes only while modified is set: "no" gives -1 and "yes" gives 1;
				// no save is made here either way.
				if (modified) {
					boolean confirm = MessageBox.j(
						MessageType.CONFIRMATION,
						DialogOptions.YES_NO,
						"Deseja salvar a seleção ? (s/n)");
						 
					if (!confirm) {
						resultCode = -1;
					} else {
						resultCode = 1;
					}
				}
				modified = false;
				// modified is reset before this call, so a later back press does not ask again.
				Application.f0().Q().U9().g(null);
			}
		});

		return backButton;
	}

	private Button2 createRefreshButton() {
		styles.Style globalStyle = styles.StyleFactory.j().g("Button");
		globalStyle.C0(ColorPalette.colorForestGreen);
		globalStyle.Q0(ColorPalette.colorForestGreen);
		globalStyle.l0(4);
		Icon refreshButtonIcon = IconFactory.m0('\uE5D5', globalStyle).c0(100);
		Button2 refreshButton = new Button2(
			"Atualizar",
			refreshButtonIcon
		);
		refreshButton.K7(2);
		
		// Custom button refresh style
		styles.Style buttonStyleNormal = refreshButton.A2();
		buttonStyleNormal.S0(Font.B(64, 0, 8));
		buttonStyleNormal.Q0(ColorPalette.colorForestGreen);
		buttonStyleNormal.C0(graphics.Colors.a);

		styles.Style buttonStyleFocused = refreshButton.f2();
		buttonStyleFocused.S0(Font.B(64, 0, 8));
		buttonStyleFocused.Q0(graphics.Colors.a);
		buttonStyleFocused.C0(graphics.Colors.a);

		refreshButton.l1().n1((byte) 2);
		refreshButton.l1().d1(0, 0, 3, 3);
		refreshButton.l1().l0(4);

		refreshButton.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				
				// Refresh reruns the whole query and rebuilds distinctValues; the filter text is
				// kept and reapplied in the callback.
				loadData();
			}
		});

		return refreshButton;
	}

	private String selectedText = null;
	public String getSelectedText() {
		return selectedText;
	}

	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Replaces selectedRows rather than adding to it, then redraws with the current filter and
	 * records the string for getSelectedText.
	 */
	public void applySelection(String options) {
		selectedRows = parseValues(options);
		filterRows(filterField.getText());
		setSelectedText(options);
	}
}
