/*
 * Builds a filter screen for an activity list: five multi-select lists (medications, procedures
 * and three admission/patient lists) plus three toggles that choose all items, medications only or
 * care only. The lists start empty. Each list's pick button opens a MultiSelectPanel fed by a
 * RecordSet built through the callback's query method, and accepted choices are copied back into
 * that list. The bottom buttons rebuild those queries, start a filter run, or wipe every choice
 * and then start a filter run. A filter run sets refreshState to 1 and fires the screen's default
 * action. Callers read the choices through getSelectedFilter and the comma-separated getters, then
 * call refreshContent or resetRefreshState to put refreshState back to -1.
 */
package app.prescription;

import java.util.Iterator;
import java.util.LinkedHashMap;

import app.admission.MultiSelectPanel;
import app.admission.StatusPanel;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Button2;
import ui.Font;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;

public class ActivityFilterPanel extends StatusPanel {
	
	// data controls
	private DialogFactory.SelectionDialog admissionList;
	/**
	 * Each selection list holds its chosen items as a map from key column value to display value.
	 * The getters below turn those keys into comma-separated strings.
	 */
	private DialogFactory.SelectionDialog medicationList;
	private DialogFactory.SelectionDialog procedureList;
	private DialogFactory.SelectionDialog patientMedList;
	private DialogFactory.SelectionDialog patientProcList;
	// action controls
	DialogFactory.ToggleDialog allItemsOption;
	DialogFactory.ToggleDialog medsOption;
	DialogFactory.ToggleDialog careOption;
	
	// data model
	private LinkedHashMap<String,String> admissionColumns;
	/**
	 * Column maps link a record column name to its header label. Each map is built once in
	 * buildFilterPanel and reused by openSelectionDialog, so both views show the same columns.
	 */
	private LinkedHashMap<String,String> medicationColumns;
	private LinkedHashMap<String,String> procedureColumns;
	private LinkedHashMap<String,String> patientMedColumns;
	private LinkedHashMap<String,String> patientProcColumns;
	
	private Button2 medsPickButton;
	private Button2 procPickButton;
	private Button2 admissionPickButton;
	private Button2 patientMedPickButton;
	private Button2 patientProcPickButton;
	
	/**
	 * Built by buildFilterPanel and rebuilt by refreshLists. The admission list, patient-med list
	 * and patient-proc list all read their choices from admissionQuery.
	 */
	private RecordSet admissionQuery;
	private RecordSet medicationQuery;
	private RecordSet procedureQuery;
	
	private Button2 refreshButton;
	private Button2 clearButton;
	private Button2 filterButton;
	
	private Panel listPanel;
	private Panel buttonPanel;
	
	private Action listener;

	public final int noSelection = -1;
	public final int defaultSelection = 1;
	
	private DialogFactory listFactory = new DialogFactory();
	
	Session2 session;
	
	private Callback dataService;

	/**
	 * -1 means idle. The filter and clear buttons set it to 1 just before firing the default
	 * action. resetRefreshState and refreshContent set it back to -1.
	 */
	private int refreshState = -1;
	
	public ActivityFilterPanel(Session2 session, Callback dataService) {
		this.session = session;
		// session and dataService must be assigned before initLayout runs, because
		// buildFilterPanel runs the admission, medication and procedure queries through them.
		this.dataService = dataService;
		setTitle("Filtros da Lista de Atividades");
		initLayout();
	}
	
	/**
	 * Creates the toggle options and the selection lists.
	 */
	private Panel buildFilterPanel() {
		Panel panel = new Panel(BoxLayout.createBorderLayout());
		// main toggle menu options
		allItemsOption = listFactory.createToggleDialog(
			"Medicamentos e Cuidados", true, false);
		allItemsOption.getStyle().setAlignment((byte) 2);
		allItemsOption.getStyle().setMargin(1,1,1,1);
		// Each toggle's listener passes this panel to a static handler, which turns the other two
		// toggles off when this one becomes checked.
		allItemsOption.getToggle().addListener(e -> onAllItemsToggled(this, e));
		medsOption = listFactory.createToggleDialog(
			"Somente Medicamentos", true, false);
		medsOption.getStyle().setAlignment((byte) 2);
		medsOption.getStyle().setMargin(1,1,1,1);
		medsOption.getToggle().addListener(e -> onMedsToggled(this, e));
		careOption = listFactory.createToggleDialog(
			"Somente Cuidados", true, false);
		careOption.getStyle().setAlignment((byte) 2);
		careOption.getStyle().setMargin(1,1,1,1);
		careOption.getToggle().addListener(e -> onCareToggled(this, e));
		// data model queries for list filtering
		// fill with shift items
		admissionQuery = buildAdmissionQuery();
		medicationQuery = buildMedicationQuery();
		procedureQuery = buildProcedureQuery();
		// medication selection list
		medicationColumns = new LinkedHashMap<String,String>();
		medicationColumns.put("SCMATERIAL","Cod. Acme");
		medicationColumns.put("SCMATERIALNAME","Material / Medicamento");
		medicationColumns.put("ALTERNATENAME","Nome Comercial");
		try {
		// The arguments name the key column ("SCMATERIAL", read as "Long") and the display column.
		// The pick button is wrapped in an array, so it must already exist; createPickButtons runs
		// before this method for that reason.
		medicationList = listFactory.createSelectionDialog(
				session, "Horários onde há os medicamentos:", new RecordSet(),
				"SCMATERIAL", "SCMATERIALNAME", "Long", 0,
				medicationColumns,new LinkedHashMap<String,String>(),
				new LinkedHashMap<String,String>(), -1, 
				new Button2[] {medsPickButton});
		medicationList.getStyle().setAlignment((byte) 2);
		medicationList.getStyle().setMargin(0,1,1,1);
		} catch(Exception e) {}
		// procedure selection list
		procedureColumns = new LinkedHashMap<String,String>();
		procedureColumns.put("SCNURSINGPROCNAME","Procedimento");
		try {
		// Procedures are keyed by their name as a "String", not by a numeric id. That is why
		// getProcedureNames quotes each value while the other getters do not.
		procedureList = listFactory.createSelectionDialog(
				session,"Horários onde há os procedimentos:",new RecordSet(),
				"SCNURSINGPROCNAME", "SCNURSINGPROCNAME", 
				"String",0, procedureColumns, 
				new LinkedHashMap<String,String>(),
				new LinkedHashMap<String,String>(), -1,
				new Button2[] {procPickButton});
		procedureList.getStyle().setAlignment((byte) 2);
		procedureList.getStyle().setMargin(0,1,1,1);
		} catch(Exception e) {}
		// patient selection list
		admissionColumns = new LinkedHashMap<String,String>();
		admissionColumns.put("IDADMISSION","Internação");
		admissionColumns.put("PATIENTNAME","Paciente");
		try {
		// The admission list and the two patient lists below share the same key and display
		// columns. Only their titles and their roles in the filter differ.
		admissionList = listFactory.createSelectionDialog(
				session, "Filtrar Pacientes", new RecordSet(),
				"IDADMISSION", "PATIENTNAME", "Long", 0,
				admissionColumns,
				new LinkedHashMap<String,String>(),
				new LinkedHashMap<String,String>(), -1,
				new Button2[] {admissionPickButton});
		admissionList.getStyle().setAlignment((byte) 2);
		admissionList.getStyle().setMargin(0,1,1,1);
		} catch(Exception e) {}
		// patient med list
		patientMedColumns = new LinkedHashMap<String,String>();
		patientMedColumns.put("IDADMISSION","Internação");
		patientMedColumns.put("PATIENTNAME","Paciente");
		try {
		patientMedList = listFactory.createSelectionDialog(
				session, "Medicamentos destes pacientes...", new RecordSet(),
			"IDADMISSION", "PATIENTNAME", "Long", 0,
			patientMedColumns,
			new LinkedHashMap<String,String>(),
			new LinkedHashMap<String,String>(), -1,
			new Button2[] {patientMedPickButton});
		patientMedList.getStyle().setAlignment((byte) 2);
		patientMedList.getStyle().setMargin(0,1,1,1);
		} catch(Exception e) {}
		// patient procedure list
		patientProcColumns = new LinkedHashMap<String,String>();
		patientProcColumns.put("IDADMISSION","Internação");
		patientProcColumns.put("PATIENTNAME","Paciente");
		try {
		patientProcList = listFactory.createSelectionDialog(
				session, "Procedimentos destes pacientes...", new RecordSet(),
				"IDADMISSION", "PATIENTNAME", "Long", 0,
				patientProcColumns,
				new LinkedHashMap<String,String>(),
				new LinkedHashMap<String,String>(), -1,
				new Button2[] {patientProcPickButton});
		patientProcList.getStyle().setAlignment((byte) 2);
		patientProcList.getStyle().setMargin(0,3,1,1);
		} catch(Exception e) {}
		// The lists go into the panel first, then the three toggles.
		panel.addComponent(medicationList);
		panel.addComponent(procedureList);
		panel.addComponent(admissionList);		
		panel.addComponent(patientMedList);
		panel.addComponent(patientProcList);
		panel.addComponent(allItemsOption);
		panel.addComponent(medsOption);
		panel.addComponent(careOption);
		return panel;
	}

	private Button2 buildClearButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setBackground(ColorPalette.colorForestGreen);
		s.setForeground(ColorPalette.colorForestGreen);
		s.setIconGap(4);
		// The icon is chosen by a glyph code from the icon font. It is drawn with the forest-green
		// style and sized to 100.
		Icon icon = IconFactory.createIcon((char) 0xe0b8, s).setSize(100);
		Button2 clearButton = new Button2("Limpar e Sair", icon);
		clearButton.setIconPosition(2);
		Style normal = clearButton.getNormalStyle();
		normal.setBorder(Font.createBorder(64, 0, 8));
		normal.setForeground(ColorPalette.colorForestGreen);
		normal.setBackground(Colors.lightGray);
		Style focus = clearButton.getFocusStyle();
		focus.setBorder(Font.createBorder(64, 0, 8));
		focus.setForeground(Colors.lightGray);
		focus.setBackground(Colors.lightGray);
		clearButton.getStyle().setIconGap(4);		
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing null to setItems empties every list. After that, each id getter returns
				// "" because its items are null or empty.
				admissionList.setItems(null);
				patientMedList.setItems(null);
				patientProcList.setItems(null);
				medicationList.setItems(null);
				procedureList.setItems(null);
				// reset toggle menu options
				allItemsOption.turnOn();
				medsOption.turnOff();
				careOption.turnOff();
				// The content pane is emptied here. refreshContent later adds listPanel and
				// buttonPanel back into it.
				getContentPane().clear(); // clear previous filter controls
				// refreshState is set before the default action runs. Any code reading
				// getRefreshState during or after that action therefore sees 1.
				refreshState = 1;
				refresh(false);			
				Application.getInstance().getScreen().getDefaultAction().actionPerformed(null);
			}
		});
		return clearButton;
	}
	
	private Button2 buildRefreshButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setBackground(ColorPalette.colorForestGreen);
		s.setForeground(ColorPalette.colorForestGreen);
		s.setIconGap(4);
		Icon icon = IconFactory.createIcon((char) 0xe5d5, s).setSize(100);
		Button2 clearButton = new Button2("Atualizar", icon);
		clearButton.setIconPosition(2);
		Style normal = clearButton.getNormalStyle();
		normal.setBorder(Font.createBorder(64, 0, 8));
		normal.setForeground(ColorPalette.colorForestGreen);
		normal.setBackground(Colors.lightGray);
		Style focus = clearButton.getFocusStyle();
		focus.setBorder(Font.createBorder(64, 0, 8));
		focus.setForeground(Colors.lightGray);
		focus.setBackground(Colors.lightGray);
		clearButton.getStyle().setIconGap(4);		
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses the same button styling as the clear button, but only rebuilds the queries,
				// after the user confirms.
				refreshLists();
			}
		});
		return clearButton;		
	}

	private Button2 buildFilterButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setBackground(ColorPalette.colorForestGreen);
		s.setForeground(ColorPalette.colorForestGreen);
		s.setIconGap(4);
		Icon icon = IconFactory.createIcon((char) 0xef4f, s).setSize(100);
		Button2 clearButton = new Button2("Filtrar", icon);
		clearButton.setIconPosition(2);
		Style normal = clearButton.getNormalStyle();
		normal.setBorder(Font.createBorder(64, 0, 8));
		normal.setForeground(ColorPalette.colorForestGreen);
		normal.setBackground(Colors.lightGray);
		Style focus = clearButton.getFocusStyle();
		focus.setBorder(Font.createBorder(64, 0, 8));
		focus.setForeground(Colors.lightGray);
		focus.setBackground(Colors.lightGray);
		clearButton.getStyle().setIconGap(4);		
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unlike the clear button, this keeps every list choice and toggle as they are. It
				// only signals a filter run.
				refreshState = 1;
				refresh(false);			
				Application.getInstance().getScreen().getDefaultAction().actionPerformed(null);
			}
		});
		return clearButton;		
	}

	private RecordSet buildAdmissionQuery() {
		Record profShiftRecord = dataService.getSelectedRecord();
		// With no selected shift record there is nothing to join on. admissionQuery then stays
		// null, and the patient dialogs receive a null data set.
		if (profShiftRecord == null) return null;
		long profShiftId = session.getProfShiftId();
		// The value under IDSHIFTITEM is cast to Long. Any other type stored there causes a
		// ClassCastException.
		long profShiftItemId = (Long) profShiftRecord.get("IDSHIFTITEM").getValue();
		// The arguments read as from-clause, select list, where condition and order. The
		// admissions in the schedule are joined to the shift-item admissions and filtered by the
		// session's shift id and the selected record's shift item. Example: shift 8 and item 15
		// give "B.IDPROFSHIFT = 8 AND IDSHIFTITEM = 15".
		return dataService.query("MCAPPRESCRIPSCHED A "+
			"INNER JOIN MCAPSHIFTITEMADM B ON (A.IDADMISSION = B.IDADMISSION)", 
			"DISTINCT A.IDADMISSION, A.PATIENTNAME", 
			"B.IDPROFSHIFT = "+profShiftId+
			" AND IDSHIFTITEM = "+profShiftItemId,
			"A.PATIENTNAME, A.IDADMISSION");
	}
	
	private RecordSet buildMedicationQuery() {
		// Lists each distinct material once, sorted by name, limited to the listed MEDICAMENTTYPE
		// codes.
		return dataService.query("MCAPPRESCRIPSCHED", 
				"DISTINCT SCMATERIAL, SCMATERIALNAME, ALTERNATENAME", 
				"MEDICAMENTTYPE IN (0,1,2,3,5,6,9,11,12,14)","SCMATERIALNAME");
	}	
	private RecordSet buildProcedureQuery() {
		// Rows without a procedure name are left out, so every key in the procedure list is a
		// non-null name.
		return dataService.query("MCAPPRESCRIPSCHED", 
			"DISTINCT SCNURSINGPROCNAME", "SCNURSINGPROCNAME IS NOT NULL",
			"SCNURSINGPROCNAME");
	}

	/**
	 * Initialize layout for admission options, pick buttons, filter panel
	 */
	private void initLayout() {
		Panel panel = getContentPane();
		// This must run before buildFilterPanel. The pick buttons are read from their fields when
		// the selection dialogs are created, so creating them later would put nulls in those
		// arrays.
		createPickButtons();
		listPanel = buildFilterPanel();
		buttonPanel = buildSouthPanel();
		panel.setLayout(new BorderLayout());
		panel.add("Center",listPanel);
		panel.add("South",buttonPanel);
		panel.getStyle().setGap(20);
		// All-items is switched on so that a filter choice exists from the start.
		allItemsOption.turnOn();
	}

	// the three toggle options are mutually exclusive
	static void onAllItemsToggled(
			ActivityFilterPanel panel, ActionEvent e) {
		// The handlers act only when a toggle becomes checked. Unchecking one does not check
		// another, so all three can be off; getSelectedFilter then falls back to 0.
		if (panel.allItemsOption.isChecked()) {
			panel.medsOption.turnOff();
			panel.careOption.turnOff();
		}
	}
	
	static void onMedsToggled(
			ActivityFilterPanel panel, ActionEvent e) {
		if (panel.medsOption.isChecked()) {
			panel.allItemsOption.turnOff();
			panel.careOption.turnOff();
		}
	}

	static void onCareToggled(
			ActivityFilterPanel panel, ActionEvent e) {
		if (panel.careOption.isChecked()) {
			panel.allItemsOption.turnOff();
			panel.medsOption.turnOff();
		}
	}

	private void openSelectionDialog(
			final DialogFactory.SelectionDialog selection) {
		// data model
		RecordSet queryData = null;
		LinkedHashMap<String,String> columns = null;
		String recordId = "";
		String title = "";
		// The dialog is matched to its list by reference. Any other dialog leaves queryData and
		// columns null, and recordId and title empty.
		if (selection == medicationList) {
			queryData = medicationQuery;
			selection.getLastSelected();
			recordId = "SCMATERIAL";
			columns = medicationColumns;
			title = "Medicamentos";
		} else if (selection == procedureList) {
			queryData = procedureQuery;
			selection.getLastSelected();
			recordId = "SCNURSINGPROCNAME";
			columns = procedureColumns;
			title = "Procedimentos";
		} else if (selection == admissionList) {
			queryData = admissionQuery;
			selection.getLastSelected();
			recordId = "IDADMISSION";
			columns = admissionColumns;
			title = "Filtrar Pacientes";
		} else if (selection == patientMedList) {
			// Both patient lists reuse admissionQuery but have their own column maps, so they
			// offer the same admissions.
			queryData = admissionQuery;
			selection.getLastSelected();
			recordId = "IDADMISSION";
			columns = patientMedColumns;
			title = "Medicamentos destes pacientes...";
		} else if (selection == patientProcList) {
			queryData = admissionQuery;
			selection.getLastSelected();
			recordId = "IDADMISSION";
			columns = patientProcColumns;
			title = "Procedimentos destes pacientes...";
		}
		// view
		final Screen screen = Application.getInstance().getScreen();
		final MultiSelectPanel panel = new MultiSelectPanel(session, title, 
				queryData,columns,new LinkedHashMap<Long,String>(),
				new LinkedHashMap<Object,String>());
		// The list's current items are pre-selected in the new panel by matching recordId.
		// Reopening a picker therefore shows the earlier choices marked.
		panel.selectMatching(selection.getLastSelected(), recordId);
		panel.show();
		// action listeners
		String backTitle = IwMobileApp.getInstance().translate("TT_Back");
		Action backAction = new Action(backTitle) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Choices are copied back only when the panel's result is 1. Any other result
				// leaves the list unchanged, and the screen is closed either way.
				if (panel.getResult() == 1) {
					try {
						// The list is cleared before the new selection is set, so the result
						// replaces the earlier items instead of adding to them.
						selection.clear3();
						selection.setItems(panel.getSelection());
					} catch (Exception e) {
						// A failure while copying is shown to the user as an error message that
						// includes the exception text. The screen still closes afterwards.
						MessageBox.show(
							MessageType.ERROR,DialogOptions.OK,
							"Erro ao executar a operação.\n"+e.getMessage());
					}
				}
				screen.close();
			};
		};
		panel.setBackAction(backAction);
	}

	private void refreshLists() {
		// If the user answers no, the method returns before anything changes, and all lists and
		// queries keep their values.
		if (!app.model.MessageBox.show(app.model.MessageType.CONFIRMATION, app.model.DialogOptions.YES_NO,
			"Ao atualizar as listas, os filtros selecionados serão apagados.\nDeseja continuar ?")) return;
		admissionList.setItems(null);
		patientMedList.setItems(null);
		patientProcList.setItems(null);
		medicationList.setItems(null);
		procedureList.setItems(null);
		// data model queries for list filtering
		// fill with shift items
		admissionQuery = buildAdmissionQuery();
		medicationQuery = buildMedicationQuery();
		procedureQuery = buildProcedureQuery();

		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
			"As listas foram atualizadas.");
	}
	
	/**
	 * Creates a pick button that opens the selection dialog of the list
	 * with the given index.
	 */
	private Button2 buildPickButton(final int index) {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setBackground(ColorPalette.colorForestGreen);
		s.setForeground(ColorPalette.colorForestGreen);
		s.setIconGap(4);
		Icon icon = IconFactory.createIcon((char) 0xea20, s).setSize(100);
		Button2 pickButton = new Button2("Novo / Editar", icon);
		pickButton.setIconPosition(2);
		Style normal = pickButton.getNormalStyle();
		normal.setBorder(Font.createBorder(64, 0, 8));
		normal.setForeground(ColorPalette.colorForestGreen);
		normal.setBackground(Colors.lightGray);
		Style focus = pickButton.getFocusStyle();
		focus.setBorder(Font.createBorder(64, 0, 8));
		focus.setForeground(Colors.lightGray);
		focus.setBackground(Colors.lightGray);
		pickButton.getStyle().setIconGap(4);		
		pickButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DialogFactory.SelectionDialog s = null;
				// The index matches the order used in createPickButtons: 0 medications, 1
				// procedures, 2 admissions, 3 patient meds, 4 patient procedures. Any other index
				// passes null to openSelectionDialog.
				switch (index) {
				case 0:
					s = medicationList;
					break;
				case 1:
					s = procedureList;
					break;
				case 2:
					s = admissionList;
					break;
				case 3:
					s = patientMedList;
					break;
				case 4:
					s = patientProcList;
					break;
				}
				openSelectionDialog(s);
			}
		});
		return pickButton;		
	}
	
	private void createPickButtons() {
		medsPickButton = buildPickButton(0);
		procPickButton = buildPickButton(1);		
		admissionPickButton = buildPickButton(2);		
		patientMedPickButton = buildPickButton(3);		
		patientProcPickButton = buildPickButton(4);		
	}	

	/**
	 * Creates the bottom panel with the refresh, filter and clear buttons.
	 */
	private Panel buildSouthPanel() {
		Panel panel = new Panel(new BorderLayout());
		Border border = Border.border(1,Colors.lightGray);
		Border none = Border.none();
		// Only the top edge gets a light-gray line, which separates the buttons from the lists
		// above.
		panel.getStyle().setPadding(Border.combine(border,none,none,none));
		panel.getStyle().setAlignment((byte) 2);
		panel.getStyle().setMargin(0,0,1,1);
		// A single row of three equal cells, filled left to right as refresh, filter, clear.
		Panel display = new Panel(new GridLayout(1,3));
		Style s = display.getStyle();
		s.setAlignment((byte) 2);
		s.setMargin(0,1,1,1);
		filterButton = buildFilterButton();
		clearButton = buildClearButton();
		refreshButton = buildRefreshButton();
		display.add(refreshButton);
		display.add(filterButton);
		display.add(clearButton);
		panel.add("Center",display);
		return panel;
	}

	public int getSelectedFilter() {
		// The order of the checks decides the result if more than one toggle is checked: all items
		// 0, medications 1, care 2. When none is checked the result is also 0.
		if (allItemsOption.isChecked()) return 0;
		if (medsOption.isChecked()) return 1;
		if (careOption.isChecked()) return 2;
		return 0;
	}

	public String getPatientProcIds() {
		// The cast assumes the list keys are Long values, which matches the "Long" key type this
		// list was created with.
		LinkedHashMap<Long, String> items = 
				(LinkedHashMap<Long, String>) patientProcList.getItems();
		String comma = "";
		if (items != null && items.size() > 0) {
			Iterator<Long> itr = items.keySet().iterator();
			while (itr.hasNext()) comma += itr.next() + ",";
			return comma.substring(0, comma.length()-1);
		}
		return comma;
	}

	public String getAdmissionIds() {
		LinkedHashMap<Long, String> items = 
				(LinkedHashMap<Long, String>) admissionList.getItems();
		String comma = "";
		if (items != null && items.size() > 0) {
			Iterator<Long> itr = items.keySet().iterator();
			while (itr.hasNext()) comma += itr.next() + ",";
			return comma.substring(0, comma.length()-1);
		}
		return comma;
	}

	public String getPatientMedIds() {
		LinkedHashMap<Long, String> items = 
				(LinkedHashMap<Long, String>) patientMedList.getItems();
		String comma = "";
		if (items != null && items.size() > 0) {
			Iterator<Long> itr = items.keySet().iterator();
			while (itr.hasNext()) comma += itr.next() + ",";
			return comma.substring(0, comma.length()-1);
		}
		return comma;
	}

	public String getMedicationIds() {
		LinkedHashMap<Long, String> items = 
				(LinkedHashMap<Long, String>) medicationList.getItems();
		String comma = "";
		if (items != null && items.size() > 0) {
			Iterator<Long> itr = items.keySet().iterator();
			while (itr.hasNext()) comma += itr.next() + ",";
			return comma.substring(0, comma.length()-1);
		}
		return comma;
	}
	
	public String getProcedureNames() {
		// Procedure keys are names, so they are returned as quoted text, not as plain numbers.
		LinkedHashMap<String, String> items = 
				(LinkedHashMap<String, String>) procedureList.getItems();
		String comma = "";
		if (items != null && items.size() > 0) {
			Iterator<String> itr = items.keySet().iterator();
			while (itr.hasNext()) comma += "'"+itr.next().replace("'", "''") + "',";
			return comma.substring(0, comma.length()-1);
		}
		return comma;
	}

	/**
	 * @return the refresh state
	 */
	public int getRefreshState() {
		return refreshState;
	}

	/**
	 * Resets the refresh state to -1.
	 */
	public void resetRefreshState() {
		refreshState = -1;
	}

	/**
	 * Resets the refresh state and puts the lists and buttons back in the content pane, which
	 * "Limpar e Sair" clears.
	 */
	public void refreshContent() {
		// The state is reset first, then the content pane is rebuilt in the same layout as
		// initLayout. The lists keep their items because the same listPanel instance is added
		// back.
		resetRefreshState();
		Panel panel = getContentPane();
		panel.clear();
		panel.add("Center",listPanel);
		panel.add("South",buttonPanel);
	}

	public void setListener(Action listener) {
		// The stored action is only kept in this field.
		this.listener = listener;
	}
}
