/*
 * Lists shift-item records as selectable rounded cards in a vertically scrolling grid, with three
 * buttons below that act on the selected card. One button shows the admissions linked to that
 * shift item, one opens ProfessionalSchedulePanel, and one edits the CapShiftItemAdm links. Each
 * card row is mapped to its Record in itemMap, and every action starts from getSelectedRow, which
 * reads that map. The grid is filled by refreshGrid, populateGrid and buildCells, which all need
 * grid to exist already, so buildLayout must run first. After a successful schedule, reloadItems
 * reruns the query, rebuilds the grid and reselects the same shift item.
 */
package app.activity;

import java.util.Date;
import java.util.LinkedHashMap;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.MultiSelectPanel;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SpanLabel;
import widgets.SelectableRow;

public class ShiftPanel extends StatusPanel {
	
	private Button2 staffButton;
	private Button2 assignButton;
	private Button2 guestButton;
	/**
	 * Vertical container holding one SelectableRow per record; created in buildLayout and emptied
	 * on every rebuild.
	 */
	Panel grid;
	/**
	 * Cards from the last buildCells call, index-aligned with the records of the RecordSet that
	 * was passed to it.
	 */
	Panel[] cells;
	/**
	 * Maps each SelectableRow in grid to the Record it displays; getSelectedRow and selectItem
	 * depend on it, so it is cleared whenever the rows are rebuilt.
	 */
	private LinkedHashMap itemMap = new LinkedHashMap<>();
	Session2 connection;
	/**
	 * Records currently shown in the grid; reloadItems replaces it with a fresh query result.
	 */
	private RecordSet items = null;
	/**
	 * Argument set passed to the query again each time reloadItems runs.
	 */
	private RecordSet sourceItems = null;
	
	/**
	 * The fourth argument becomes the displayed items and the third becomes the reload arguments.
	 * initButtons must run before buildLayout, because buildLayout places the three button fields
	 * into the button row and they would otherwise still be null.
	 */
	public ShiftPanel(Session2 session,String title, RecordSet itens, RecordSet t) {
		
		this.setTitle(title);
		
		connection = session;
		
		this.items = t;
		this.sourceItems = itens;
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		// The panel itself does not scroll vertically, so only grid scrolls while the button row
		// stays fixed in the South slot.
		this.setScrollableY(false);
		
		this.initButtons();
		this.buildLayout();
		this.resetState();
		
	}

	private void initButtons()
	{
		this.staffButton = this.createStaffButton();
		this.assignButton = this.createAssignButton();
		this.guestButton = this.createGuestButton();
	}
	
	/**
	 * Reruns the item query and rebuilds the grid while keeping the user's selection. The
	 * IDSHIFTITEM value is read before the rebuild because refreshGrid drops every row and clears
	 * itemMap. Any exception from the lookup, the query or the rebuild ends in the error message
	 * box.
	 */
	private void reloadItems()
	{
		try {
			Record selectedLoadRecord = this.getSelectedRow();
			
			long idShiftItem = ((Long) selectedLoadRecord.get("IDSHIFTITEM").getValue()).longValue();

			this.items = ComponentFactory.runQuery(this.connection, 172L, -479, sourceItems);
			
			this.refreshGrid();

			selectItem(idShiftItem);
			
		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na repesquisa dos dados.\n"+exception.getMessage());
		}
	}	
	
	/**
	 * Empties grid and itemMap together so no stale row keeps a mapping, then rebuilds rows from
	 * items; a null or empty items leaves the grid blank.
	 */
	private void refreshGrid()
	{
		this.grid.removeAll();
		this.grid.reset();
		
		this.itemMap.clear();
		
		this.populateGrid(this.items);
	}		
	
	/**
	 * Linear scan of grid that selects the first row whose record's shift-item id equals the
	 * argument and raises its lead cell's opacity to 90, matching a clicked selection. If no row
	 * matches, nothing is selected.
	 */
	private void selectItem(long idShiftItem)
	{
		Component component = null;
		SelectableRow selectableRow = null;
		Record record = null;
		long idLoadRecord = 0;
		
		for (int a = 0; a < this.grid.getComponentCount(); a++)
		{
			component = this.grid.getComponentAt(a);
			
			if (component instanceof SelectableRow)
			{
				selectableRow = (SelectableRow) component;
				
				record = (Record) itemMap.get(selectableRow);
				
				idLoadRecord = ((Long) record.get("IDShiftItem").getValue()).longValue();
				
				if (idLoadRecord == idShiftItem)
				{
					selectableRow.setSelected(true);
					selectableRow.getLeadComponent().getStyle().setOpacity(90);
					
					break;
				}
			}
		}
		
	}	
	
	/**
	 * Shows the admissions already linked to the selected shift item. The first query loads the
	 * admissions for the item's department, and the second loads the CapShiftItemAdm link rows for
	 * the item.
	 */
	private void openAssignmentList()
	{
		Record selectedLoadRecord = this.getSelectedRow();
		
		if (selectedLoadRecord == null)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para obter a designação.");
			return;
		}
		
		try {

			RecordSet args = new RecordSet();
			
			DataField field = new DataField("IDDEPARTMENT","Long",(Long)selectedLoadRecord.get("IDDepartment").getValue());
			
			Record fieldRecord = new Record();
			fieldRecord.add(field);
			
			args.add(fieldRecord);
			
			RecordSet admLoadRecordSet = ComponentFactory.runQuery(this.connection, 1877L, 202, args);
			
			args = new RecordSet();
			
			DataField field1 = new DataField("IDSHIFTITEM","Long",(Long)selectedLoadRecord.get("IDShiftItem").getValue());
			
			Record fieldRecordShiftItem = new Record();
			fieldRecordShiftItem.add(field1);
			
			args.add(fieldRecordShiftItem);
			
			RecordSet shiftItemAdmRecordSet = ComponentFactory.queryTable(this.connection, "CapShiftItemAdm", new RecordSet(), args, "");
			
			RecordSet filteredRS = new RecordSet();
			
			// Joins links to admissions by IDADMISSION with nested loops. The result follows link
			// order, takes the first matching admission per link, and skips links with no match.
			// For example, links 5, 9, 5 against admissions 9, 5, 7 give 5, 9, 5.
			long idAdmission = 0;
			
			for (Record shiftAdm : shiftItemAdmRecordSet.records)
			{
				idAdmission = ((Long)shiftAdm.get("IDADMISSION").getValue()).longValue();
				
				for (Record admLoadRecord : admLoadRecordSet.records)
				{
					if (idAdmission == ((Long)admLoadRecord.get("IDADMISSION").getValue()).longValue())
					{
						filteredRS.add(admLoadRecord);
						
						break;
					}
				}
				
			}
			

			if (filteredRS.records.isEmpty()) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A lista de designação está vazia.");
				return;
			}
			
			// The current screen is captured before the dialog is shown, so the back action
			// returns to this panel's screen rather than to the dialog.
			Screen activeScreen = Application.getInstance().getCurrentScreen();
			AdmissionListPanel dialog = new AdmissionListPanel(this.connection, "Lista de Designação", filteredRS);

			dialog.show();

			String action = IwMobileApp.getInstance().translate("TT_Back");

			dialog.setBackAction(new Action(action) {
				@Override
				public void onAction(ActionEvent event) {

					activeScreen.showBack();
				}
			});
			
		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na pesquisa de designação.\n["+exception.getMessage()+"]");
		}
	}	

	/**
	 * Does nothing for null or empty input. A first record that carries an Error field is treated
	 * as a failed query: its text is shown and no rows are built.
	 */
	private void populateGrid(RecordSet itens)
	{
		if (itens == null || itens.records.isEmpty())
		{
			return;
		}
		
		if (itens.records.get(0).get("Error") !=  null)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + itens.records.get(0).get("Error").getText() + "]");
			return;
		}
		
		ButtonGroup buttonGroup = new ButtonGroup();
		SelectableRow row;

		// buildCells returns cards in record order, so cells[index] is the card for the record
		// visited at the same index.
		cells = this.buildCells(itens);
		
		Panel cell = null;
		
		int index = 0;
		
		for (Record record : itens.records)
		{
			cell = cells[index];
			index++;

			row = new SelectableRow();
			row.setLeadComponent(cell);
			// Every row toggles inside one shared ButtonGroup, and each cell starts at opacity 30,
			// the same dim level used for unselected rows by the click handler.
			row.setToggle(true);
			row.setGroup(buttonGroup);
			row.addConstrained("Center", cell);
			row.setStyleName("Label");
			row.getStyle().setOpacity(0);
			cell.getStyle().setOpacity(30);
			row.addClickListener(RowClickListener2.create(this,row,cell));
			
			this.grid.add(row);
			
			// Registering row to record here is what lets getSelectedRow return the Record behind
			// a selected card.
			this.itemMap.put(row, record);
		}
	
		this.grid.revalidate();		

	}	
	
	/**
	 * Opens ProfessionalSchedulePanel for the selected record. On back it restores the previous
	 * screen with a transition, and reloads the grid only when the dialog reports result 1.
	 */
	private void openStaffDialog() {

		Record selectedLoadRecord = this.getSelectedRow();

		if (selectedLoadRecord == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um horário para escalar um profissional.");
			return;
		}

		final Screen activeScreen = Application.getInstance().getCurrentScreen();
		
		final ProfessionalSchedulePanel panel = new ProfessionalSchedulePanel(this.connection,"Escalar profissional", selectedLoadRecord);

		panel.show();

		String action = IwMobileApp.getInstance().translate("TT_Back");

		panel.setBackAction(new Action(action) {
			@Override
			public void onAction(ActionEvent event) {

				activeScreen.setTransition(CommonTransitions.getTransition());

				activeScreen.showBack();

				if (panel.getResult() == 1) {
					reloadItems();
				}
			}
		});
	}
	
	/**
	 * Builds one card per record and empties grid again first. Each card stacks four labels: time
	 * range, health provider, the department and shift title, and the assigned professional.
	 */
	private Panel[] buildCells(RecordSet items) {
		
		this.grid.removeAll();
		this.grid.reset();
		
		Panel[] cells = new Panel[items.records.size()];

		String department = null;
		String shift = null;
		String professionalName = null;
		String healthProvider = null;
		Date programmedStart = null;
		Date programmedEnd = null;
		String programmedStartTime = "";
		
		Panel cell = null;
		
		int index = 0;
		
		for (Record loadRecord : items.records) {
			
			department = loadRecord.get("DEPARTMENTNAME").getText();
			shift = loadRecord.get("SHIFTNAME").getText();
			
			// The title becomes "department / shift" only when both names are present; otherwise
			// the shift name is used alone.
			if (shift != null && department != null)
			{
				shift = department+ " / " +shift;
			}
			
			professionalName = loadRecord.get("PERSONNAME").getText();
			
			if (professionalName == null)
			{
				professionalName = "";
			}
			
			Long idShiftItem = (Long) loadRecord.get("IDSHIFTITEM").getValue();
			
			// HEALTHPROVIDERNAME may be missing from the record, in which case an empty label is
			// used instead of reading from a null field.
			if (loadRecord.get("HEALTHPROVIDERNAME") != null) {
				healthProvider = loadRecord.get("HEALTHPROVIDERNAME").getText();
			} else {
				healthProvider = "";
			}
			
			programmedStart = (Date)loadRecord.get("PROGRAMMEDSTART").getValue();
			programmedEnd = (Date)loadRecord.get("PROGRAMMEDEND").getValue();
			
			// Reset for every record so a record without a start date shows an empty label instead
			// of the previous record's time.
			programmedStartTime = "";
			
			// Builds "date   start | end". The end time is appended only when both start and end
			// exist, and nothing is shown when start is null, even if end is set.
			if (programmedStart != null) {
			    
				programmedStartTime = IwMobileApp.getInstance().formatDate(programmedStart);
				programmedStartTime += "   "+IwMobileApp.getInstance().formatTimeShort(programmedStart);
				
				if (programmedEnd != null) {
				    programmedStartTime += " | "+IwMobileApp.getInstance().formatTimeShort(programmedEnd);
				}
			}
			
			//Primeira linha
			
			Panel topSideCell = new Panel(BoxLayout.create());

			topSideCell.getStyle().setMarginUnit((byte) 2);
			topSideCell.getStyle().setMargin(1, 0, 1, 1);

			SpanLabel labelA = new SpanLabel(programmedStartTime);
			labelA.getStyle().setMarginUnit((byte) 2);
			labelA.getStyle().setMargin(1, 1, 1, 1);
			labelA.getTextStyle().setFont(Font.create(64, 1, 16));
			labelA.getTextStyle().setForegroundColor(ColorPalette.PRIMARY);
			labelA.getTextStyle().setBackgroundColor(Colors.SURFACE);
			topSideCell.add(labelA);
			
			SpanLabel labelB = new SpanLabel(healthProvider);
			labelB.getStyle().setMarginUnit((byte) 2);
			labelB.getStyle().setMargin(0, 0, 1, 1);
			labelB.getTextStyle().setFont(Font.create(64, 1, 8));
			labelB.getTextStyle().setForegroundColor(ColorPalette.SECONDARY);
			labelB.getTextStyle().setBackgroundColor(Colors.SURFACE);
			topSideCell.add(labelB);
			
			SpanLabel labelC = new SpanLabel(shift);
			labelC.getStyle().setMarginUnit((byte) 2);
			labelC.getStyle().setMargin(1, 1, 1, 1);
			labelC.getTextStyle().setFont(Font.create(64, 1, 0));
			labelC.getTextStyle().setForegroundColor(ColorPalette.PRIMARY);
			labelC.getTextStyle().setBackgroundColor(Colors.BASE);
			topSideCell.add(labelC);

			SpanLabel labelD = new SpanLabel("Prof. Escalado: "+professionalName);
			labelD.getStyle().setMarginUnit((byte) 2);
			labelD.getStyle().setMargin(0, 1, 1, 1);
			labelD.getTextStyle().setFont(Font.create(64, 1, 0));
			labelD.getTextStyle().setForegroundColor(ColorPalette.PRIMARY);
			labelD.getTextStyle().setBackgroundColor(Colors.SURFACE);
			topSideCell.add(labelD);		
			
			cell = new Panel(BoxLayout.create());
			
			cells[index] = cell;
			
			index++;
			
			cell.addComponent(topSideCell);
			
			// Cards start fully transparent here; populateGrid then sets them to 30 once they are
			// placed in rows.
			cell.getStyle().setOpacity(0);
			
			Style cellStyle = cell.getStyle();
			
			Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
			
			cellStyle.setBorder(RoundRectBorder.create().type(0).radius(10).outline(border));
			cellStyle.setMarginUnit((byte) 2);
			cellStyle.setMargin(0, 1, 0, 0);
			cellStyle.setBackgroundColor(ColorPalette.CELL_BACKGROUND);
			cellStyle.setForegroundColor(ColorPalette.CELL_FOREGROUND);

		}		
		
		return cells;
	}
	
	/**
	 * Builds the right-hand button. Clicking it runs openGuestDialog. The three create methods
	 * differ only in glyph, caption and handler.
	 */
	private Button2 createGuestButton()
	{
		Style buttonInputStyle = StyleFactory.getInstance().lookup("Button");
		buttonInputStyle.setBackgroundColor(ColorPalette.PRIMARY);
		buttonInputStyle.setForegroundColor(ColorPalette.PRIMARY);
		buttonInputStyle.setAlignment(4);

		Icon iconInput = IconFactory.fromGlyph('\ue7f0', buttonInputStyle).scaled(100);
		Button2 button = new Button2("Designar hóspede", iconInput);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		
		Style buttonStyle = null;
		
		buttonStyle = button.getNormalStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(ColorPalette.PRIMARY);
		buttonStyle.setBackgroundColor(Colors.SURFACE);

		buttonStyle = button.getPressedStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(Colors.BASE);
		buttonStyle.setBackgroundColor(Colors.BASE);
		
		buttonStyle = button.getDisabledStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(Colors.BASE);
		buttonStyle.setBackgroundColor(Colors.BASE);
		
		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				openGuestDialog();
			}

		}); 		
		
		return button;		
	}
	
	/**
	 * Builds the left-hand button, which runs openAssignmentList.
	 */
	private Button2 createAssignButton()
	{
		Style buttonInputStyle = StyleFactory.getInstance().lookup("Button");
		buttonInputStyle.setBackgroundColor(ColorPalette.PRIMARY);
		buttonInputStyle.setForegroundColor(ColorPalette.PRIMARY);
		buttonInputStyle.setAlignment(4);

		Icon iconInput = IconFactory.fromGlyph('\uf233', buttonInputStyle).scaled(100);
		Button2 button = new Button2("Designação", iconInput);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		
		Style buttonStyle = null;
		
		buttonStyle = button.getNormalStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(ColorPalette.PRIMARY);
		buttonStyle.setBackgroundColor(Colors.SURFACE);

		buttonStyle = button.getPressedStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(Colors.BASE);
		buttonStyle.setBackgroundColor(Colors.BASE);
		
		buttonStyle = button.getDisabledStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(Colors.BASE);
		buttonStyle.setBackgroundColor(Colors.BASE);
		
		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				openAssignmentList();
			}

		});		
		
		return button;
	}
	
	/**
	 * Builds the middle button, which runs openStaffDialog.
	 */
	private Button2 createStaffButton()
	{
		Style buttonInputStyle = StyleFactory.getInstance().lookup("Button");
		buttonInputStyle.setBackgroundColor(ColorPalette.PRIMARY);
		buttonInputStyle.setForegroundColor(ColorPalette.PRIMARY);
		buttonInputStyle.setAlignment(4);

		Icon iconInput = IconFactory.fromGlyph('\ue85e', buttonInputStyle).scaled(100);
		Button2 button = new Button2("Escalar prof.", iconInput);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		
		Style buttonStyle = null;
		
		buttonStyle = button.getNormalStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(ColorPalette.PRIMARY);
		buttonStyle.setBackgroundColor(Colors.SURFACE);

		buttonStyle = button.getPressedStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(Colors.BASE);
		buttonStyle.setBackgroundColor(Colors.BASE);
		
		buttonStyle = button.getDisabledStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setForegroundColor(Colors.BASE);
		buttonStyle.setBackgroundColor(Colors.BASE);
		
		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				openStaffDialog();
			}

		});		
		
		return button;
	}
	
	/**
	 * Lets the user choose which department admissions are linked to the selected shift item. It
	 * loads the same two sets as openAssignmentList, and admissions already linked start out
	 * selected through selectMatching on IDAdmission.
	 */
	private void openGuestDialog()
	{
		Record selectedLoadRecord = this.getSelectedRow();
		
		if (selectedLoadRecord == null)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um horário para designar os hóspedes.");
			return;
		}
		
		try {

			RecordSet args = new RecordSet();
			
			DataField field = new DataField("IDDEPARTMENT","Long",(Long)selectedLoadRecord.get("IDDepartment").getValue());
			
			Record fieldRecord = new Record();
			fieldRecord.add(field);
			
			args.add(fieldRecord);
			
			RecordSet admLoadRecordSet = ComponentFactory.runQuery(this.connection, 1877L, 202, args);
			
			args = new RecordSet();
			
			DataField field1 = new DataField("IDSHIFTITEM","Long",(Long)selectedLoadRecord.get("IDShiftItem").getValue());
			
			Record fieldRecordShiftItem = new Record();
			fieldRecordShiftItem.add(field1);
			
			args.add(fieldRecordShiftItem);
			
			RecordSet shiftItemAdmRecordSet = ComponentFactory.queryTable(this.connection, "CapShiftItemAdm", new RecordSet(), args, "");
			
			// Column captions for the ID and patient-name fields; the size and final maps are
			// passed empty.
			LinkedHashMap labelMap = new LinkedHashMap<>();
			LinkedHashMap fieldSize = new LinkedHashMap();
			
			labelMap.put("IDADMISSION", "ID");
			labelMap.put("PATIENTNAME", "Nome");
			
			Screen activeScreen = Application.getInstance().getCurrentScreen();
			
			final MultiSelectPanel mailPanel = new MultiSelectPanel(this.connection,"Lista de Hóspedes", admLoadRecordSet, labelMap, fieldSize, new LinkedHashMap());
			mailPanel.selectMatching(shiftItemAdmRecordSet,"IDAdmission");

			
			mailPanel.show();
	    
			String action = IwMobileApp.getInstance().translate("TT_Back");
	    
			mailPanel.setBackAction(new Action(action) {
				@Override
				public void onAction(ActionEvent e) {
					
					// Links are written only when the dialog reports result 1. The previous screen
					// is restored in every case, including after a save error.
					if (mailPanel.getResult() == 1)
					{
						try{
							
							RecordSet newItems = mailPanel.getSelection();
							
							RecordSet deleteDataRecordSet = new RecordSet();
							
							DataField field = new DataField("IDSHIFTITEM","Long",(Long)selectedLoadRecord.get("IDSHIFTITEM").getValue());
							
							Record fieldRecord = new Record();
							fieldRecord.add(field);
							
							deleteDataRecordSet.add(fieldRecord);
							
							// Replaces the shift item's admissions: remove all, then insert the selected ones
							ComponentFactory.deleteRows(connection, "CapShiftItemAdm", deleteDataRecordSet);
							
							DataField field11 = null;
							DataField field12 = null;
							DataField field13 = null;
							
							// An empty selection performs only the delete, leaving the shift item
							// with no linked admissions.
							if (newItems != null && !newItems.records.isEmpty())
							{
								RecordSet newDataRecordSet = new RecordSet();
								
								for (Record newItem : newItems.records)
								{
									// Each new link row carries _NEWROW 1, key name ID with a null
									// ID, the selected IDADMISSION, and the same IDSHIFTITEM field
									// object shared by every row.
									field11 = new DataField("_NEWROW", "Integer",Integer.valueOf(1));
									field12 = new DataField("_KEYNAME","String","ID");
									field13 = new DataField("ID", "Long", null);
									DataField field14 = new DataField("IDADMISSION","Long",(Long)newItem.get("IDADMISSION").getValue());
									DataField field15 = field; 
									
									fieldRecord = new Record();
									
									fieldRecord.add(field11);
									fieldRecord.add(field12);
									fieldRecord.add(field13);
									fieldRecord.add(field14);
									fieldRecord.add(field15);
									
									newDataRecordSet.add(fieldRecord);
								}
								
								ComponentFactory.insertRows(connection, "CapShiftItemAdm", newDataRecordSet);
								
							}
							
							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação bem sucedida.");
							
						}catch(Exception ex){
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
						}
					}

					activeScreen.showBack();
				}
			});				
		
		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar pacientes.\n["+exception.getMessage()+"]");
		}		
		
	}
	
	/**
	 * Returns the record of the first selected row, or null when nothing is selected or the grid
	 * is empty. Every action checks for that null before doing anything else.
	 */
	private Record getSelectedRow()
	{
		Component component = null;
		SelectableRow selectableRow = null;
		
		for (int a = 0; a < this.grid.getComponentCount(); a++)
		{
			component = this.grid.getComponentAt(a);
			
			if (component instanceof SelectableRow)
			{
				selectableRow = (SelectableRow) component;
				
				if (selectableRow.isSelected()) {
					return (Record) itemMap.get(selectableRow);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The grid takes the Center slot and scrolls vertically only, while the three buttons sit in
	 * one grid-layout row in the South slot.
	 */
	private void buildLayout() {
		
		this.grid = new Panel(BoxLayout.create());
		
		this.grid.setScrollableY(true);
		this.grid.setScrollableX(false);
		this.grid.setScrollVisible(true);
		
		
		
		Border padding = Border.line(2, Colors.BASE);
		Border zero = Border.empty();
		
		Panel buttonPanel = new Panel(new BorderLayout());
		buttonPanel.getStyle().setBorder(Border.compound(padding, zero, zero, zero));
		buttonPanel.getStyle().setMarginUnit((byte) 2);
		buttonPanel.getStyle().setMargin(1, 0, 0, 0);
		
		// One row with three columns; the add order below puts assign on the left, staff in the
		// middle and guest on the right.
		Panel buttonCell = new Panel(new GridLayout(1, 3));
		
		buttonCell.getStyle().setMarginUnit((byte) 2);
		buttonCell.getStyle().setMargin(1, 1, 0, 0);
		
		buttonCell.addComponent(this.assignButton);
		buttonCell.addComponent(this.staffButton);
		buttonCell.addComponent(this.guestButton);
		
		buttonPanel.addWithConstraint("Center", buttonCell);
		
		this.setLayout(new BorderLayout());
		
		this.addWithConstraint("Center", this.grid);
		this.addWithConstraint("South", buttonPanel);
		
	}

	// Row click handler: highlights the clicked cell when selected and dims the other rows
	static void access$700(ShiftPanel panel, SelectableRow row, Panel cell, ActionEvent event)
	{
		// Dims every other row first, then sets this row's cell to 90 when selected or 30 when
		// toggled off. For example, clicking row 2 while row 1 is lit leaves row 1 at 30 and row 2
		// at 90, and clicking row 2 again returns it to 30.
		panel.resetRowHeights(row);
		
		if (row.isSelected()) {
			cell.getStyle().setOpacity(90);
		} else {
			cell.getStyle().setOpacity(30);
		}
		
		panel.grid.revalidate();
	}

	/**
	 * Sets opacity 30 on each Panel child of every row except selectedRow, which is left for the
	 * caller to style.
	 */
	final void resetRowHeights(SelectableRow selectedRow)
	{
		Component component = null;
		SelectableRow selectableRow = null;
		Component child = null;
		
		for (int a = 0; a < this.grid.getComponentCount(); a++)
		{
			component = this.grid.getComponentAt(a);
			
			if ((component instanceof SelectableRow) && component != selectedRow)
			{
				selectableRow = (SelectableRow) component;
				
				for (int b = 0; b < selectableRow.getComponentCount(); b++)
				{
					child = selectableRow.getComponentAt(b);
					
					if (child instanceof Panel)
					{
						((Panel) child).getStyle().setOpacity(30);
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Replaces itemMap with a fresh map before the first build. Any failure while rebuilding the
	 * grid is shown as an error message instead of being thrown from the constructor.
	 */
	private void resetState()
	{
		try {
	     	  		
	  		this.itemMap = new LinkedHashMap<>();

	  		this.refreshGrid();

		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, exception.getMessage());
		}
	}

}
