/*
 * Records that the professional on a shift item missed the shift, and picks a replacement. The
 * constructor builds two search actions, and updateMode decides which one the professional field
 * triggers. Each action shows its results in a ProfessionalPickerDialog, whose back action stores
 * the chosen row in selectedProfessional and shows its name in the field. saveAbsentWork then
 * reads the selection indices of the lookup fields and that row, and saves one CapShiftItem
 * record. On success it sets saveStatus to 1 and runs the current screen's back action, so
 * getSaveStatus tells a caller whether a save went through.
 */
package app.activity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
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

public class AbsentWorkDialog extends StatusPanel {

	public final int 			MODE_ADD = 0, 
								MODE_EDIT = 1;

	/**
	 * Stays 0 until saveAbsentWork gets through saveRecords without an exception, then becomes 1
	 * and is never reset.
	 */
	private int 				saveStatus = 0;
	
	private DialogFactory fieldBuilder = new DialogFactory();
	
	/**
	 * Chooses the professional field's action: true uses updateSearchCommand (GetPerson service,
	 * filtered by speciality), false uses searchCommand (query by shift item).
	 */
	private boolean				updateMode = false;
	
	/**
	 * Passed through unchanged and sent as COMMENTS only when non-null.
	 */
	private String				comments = null;
	
	/**
	 * Set only by the picker back actions; saveAbsentWork reads its IDPERSON field as the new
	 * IDPROFESSIONAL.
	 */
	private Record				selectedProfessional = null;
	
	Action 						searchCommand, 
								updateSearchCommand;
	
	Session2 					connection;
	
	/**
	 * Source of every shift value the dialog uses: IDShiftItem, IDHEALTHPROVIDER and PERSONNAME
	 * for the searches and display, and IDSHIFTITEM, the programmed dates and IDPROFESSIONAL for
	 * the save.
	 */
	private Record 				shiftItem; 
		
	private Button2 			saveButton;

	private Button2 			backButton;
	
	private SettingsHandler 	settingsPanel;
	
	private final Button2 		settingsButton;
	
	private DialogFactory.InputDialog 		professionalField;
	private DialogFactory.InputDialog 		previousProfessionalField;
	private DialogFactory.MapSelectDialog	absentTypeField;
	private DialogFactory.MapSelectDialog	absentReasonField;
	private DialogFactory.MapSelectDialog	sickNoteField;
	private DialogFactory.MapSelectDialog	noticedInAdvanceField;
	private DialogFactory.MapSelectDialog	parityField;
	
	private Panel 				fieldPanel;

	public AbsentWorkDialog(Session2 connection, String title, Record ShiftItem, boolean updateMode, String comments) {
		
		// Searches by shift item: a one-record filter with the shift item id and, optionally, the
		// parity, is sent to ComponentFactory.queryRecords.
		this.searchCommand = new Action("searchCmd_ProfToSchedule") {
			@Override
			public void perform(ActionEvent event) {
				try {					
					//building the filter record set
					RecordSet rsFilter = new RecordSet();					
					Record rFilter = new Record();					
					rFilter.addField(new DataField("IDSHIFTITEM", "Long", (Long)shiftItem.getField("IDShiftItem").getValue()));
					
					// getIndex returns -1 when no parity is chosen, so DAYPOLICY is added only for
					// a real choice and carries the index itself, e.g. index 2 gives DAYPOLICY 2.
					if (parityField.getIndex() > -1)
						rFilter.addField(new DataField("DAYPOLICY", "Integer", 
										new Integer(parityField.getIndex())));
					rsFilter.addRecord(rFilter);
					
					RecordSet rsList  = ComponentFactory.queryRecords(connection, 172L, -1114, rsFilter);					
							
					if (rsList != null && !rsList.records.isEmpty()) {						
						// The current screen is captured before the picker is shown, so the back
						// action can return to this dialog and not to the picker.
						final Screen screen = Application.getInstance().getCurrent();
						//Show the professionals found.
						final ProfessionalPickerDialog dialog = new ProfessionalPickerDialog(connection, "Seleção de Profissionais", rsList);
						dialog.show();					
												
						//This makes sure when the dialog closes, the app will go back to the previous screen 
						dialog.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
							@Override
							public void perform(ActionEvent event) {
								if (dialog.getSelectedAction() == 1) {									
									//the user selected somebody
									selectedProfessional = dialog.getSelectedResult();									
									professionalField.setText(
											selectedProfessional.getField("Name").getString());
									professionalField.refresh();
								}
								screen.goBack();
							}
						});
					} 
					else {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro encontrado.");
					}
			    }	
				catch (Exception e) {
					// Any failure in building the filter, querying or showing the picker ends here
					// with the exception message appended.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar profissionais disponíveis.\n[" + e.getMessage() + "]");
				}					
			}
		};
		
		
		// Searches through the GetPerson service, using GETPROFESSIONAL=1 and the shift item's
		// provider id, and keeps only records whose speciality matches.
		this.updateSearchCommand = new Action("searchCmd_ProfToScheduleUpdateProfDesig") {
			@Override
			public void perform(ActionEvent event) {
				try {
					RecordSet rsList = new RecordSet();
					Record r = new Record();					
					DataField getProfessionalFilter = new DataField("GETPROFESSIONAL", "Integer", 1);					
					DataField idhealthgroup = new DataField("IDHEALTHPROVIDER", "Integer", shiftItem.getField("IDHEALTHPROVIDER").getValue());
					
					if (parityField.getIndex() > -1)
						r.addField(new DataField("WHERE", "String", "B.DAYPOLICY = " + parityField.getIndex()));					
					r.addField(getProfessionalFilter);
					r.addField(idhealthgroup);
					rsList.addRecord(r);					
					
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("rsFilter", rsList);
					args.put("rsInput", new RecordSet());
					// The service takes the filter under rsFilter and an empty rsInput, and
					// returns its list under rsResult.
					Map<String, ?> response = connection.invoke("BOGetGlbConfig", "MtsGetCfgGlobal", "GetPerson", args);					
					rsList = (RecordSet)response.get("rsResult"); 
					
					RecordSet rsProfessionals = null;
					if (rsList != null && !rsList.records.isEmpty()) {												
						for(Record i: rsList.records) {
							String specName = i.getField("SCSpecialityName").getString();
							// Records without a speciality name are skipped, not matched.
							if (specName == null) continue; 
							specName = specName.toUpperCase();														
							//only records whose speciality name matches are offered
							if (specName.contains("NFERM") || specName.contains("UIDAD")) {								
								// Adds NAME copied from PERSONNAME, IDPERSON copied from ID (the
								// field saveAbsentWork reads) and null DAYPOLICY and PERIODPOLICY.
								i.addField(new DataField("NAME", "String", i.getField("PERSONNAME").getString()));
								i.addField(new DataField("IDPERSON", "Long", i.getField("ID").getValue()));
								i.addField(new DataField("DAYPOLICY", "Integer", null));
								i.addField(new DataField("PERIODPOLICY", "Integer", null));

								// Created only on the first match, so it stays null when nothing
								// matches and the "no record found" message is shown.
								if (rsProfessionals == null)
									rsProfessionals = new RecordSet();
								rsProfessionals.addRecord(i);								
							}
						}												
					}
					
					if (rsProfessionals != null && !rsProfessionals.records.isEmpty() ) {
						final Screen screen = Application.getInstance().getCurrent();	
						
						//Show the professionals found.
						final ProfessionalPickerDialog dialog = new ProfessionalPickerDialog(connection, "Seleção de Profissionais", rsProfessionals);
						dialog.show();

						//This makes sure when the dialog closes, the app will go back to the previous screen 
						dialog.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back")) {
							@Override
							public void perform(ActionEvent event) {
								if (dialog.getSelectedAction() == 1) {
									//the user selected somebody
									selectedProfessional = dialog.getSelectedResult();									
									professionalField.setText(
											selectedProfessional.getField("Name").getString());
									professionalField.refresh();
								}
								screen.goBack();
							}
						});
					} 
					else {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro encontrado.");
					}
			    }
				catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar profissionais disponíveis.\n[" + e.getMessage() + "]");
				}
			}
		};
		
		setTitle(title);
		// connection must be set before loadDepartmentTypes and the lookup fields below, which
		// query through it.
		this.connection = connection;
		this.shiftItem = ShiftItem;		
		this.updateMode = updateMode;
		this.comments = comments;
		
		this.saveButton = createSaveButton();
		this.backButton = createBackButton();
		this.settingsPanel = new SettingsHandler();		
		this.settingsButton = createSettingsButton();
		
		loadProfessionals();
		loadDepartmentTypes();
				
		//PROFESSIONAL LIST FIELD
		if (this.updateMode)
			professionalField = fieldBuilder.createInputDialogWithAction("Profissional a ser escalado", false, true, false, updateSearchCommand);
		else
			professionalField = fieldBuilder.createInputDialogWithAction("Profissional a ser escalado", false, true, false, searchCommand);
				
		//PREVIOUS PROFESSIONAL FIELD
		previousProfessionalField = fieldBuilder.createInputDialogWithAction("Profissional anterior", false, false, false, null);
		// The missed shift's current professional, shown as an empty string when PERSONNAME is
		// null.
		String professionalName = shiftItem.getField("PERSONNAME").getString();
		previousProfessionalField.setText(professionalName != null ?
							professionalName : "");
		
		//T.FURO DE ESCALA
		absentTypeField = fieldBuilder.createDialog(connection, "Tipo de furo de escala", 
														"K_GLB_ABSENTWORK_TYPE", true);
		//MOTIVO DO FURO
		absentReasonField = fieldBuilder.createDialog(connection, "Motivo do furo de escala", 
															"K_GLB_ABSENTWORK_CLASSIF", true);
		//ATESTADO MEDICO
		sickNoteField = fieldBuilder.createDialog(connection, "Apresentou atestado", 															
															"K_GLB_YESNO", true);
		//AVISOU FURO
		noticedInAdvanceField = fieldBuilder.createDialog(connection, "Avisou com antecedência", 														
																"K_GLB_YESNO", true);
		//PARIDADE
		parityField = fieldBuilder.createDialog(connection, "Paridade de escala", "K_PROF_DAYPOLICY", true);
		
		// The order of addComponent sets the vertical order, with parity first because it narrows
		// both searches.
		this.fieldPanel = new Panel(BoxLayout.createLayout());
		this.fieldPanel.setOpaque(true);		
		fieldPanel.getStyle().setAlign((byte) 2);
		fieldPanel.getStyle().setPosition(0, 0, 1, 1);
		fieldPanel.addComponent(parityField);
		fieldPanel.addComponent(professionalField);
		fieldPanel.addComponent(previousProfessionalField);
		fieldPanel.addComponent(absentTypeField);
		fieldPanel.addComponent(absentReasonField);
		fieldPanel.addComponent(sickNoteField);
		fieldPanel.addComponent(noticedInAdvanceField);
		
		// One row of three equal cells for save, back and settings.
		Panel buttonPanel = new Panel(new GridLayout(1, 3));
		Style style = buttonPanel.getStyle();
        style.setAlign((byte) 2);    
        style.setPosition(1, 1, 1, 1);        	
        buttonPanel.addComponent(saveButton);
        buttonPanel.addComponent(backButton);
        buttonPanel.addComponent(settingsButton);
        
        Panel statusPanel = new Panel(new BorderLayout());
        Border topB = Border.of(1, Colors.lightGray);
        Border blankSpacing = Border.empty();
        // Only the top edge gets a light gray line, separating the buttons from the fields.
        statusPanel.getStyle().setSpacing(Border.combine(topB, blankSpacing, blankSpacing, blankSpacing));        
        statusPanel.getStyle().setAlign((byte) 2);
        statusPanel.getStyle().setPosition(0, 0, 3, 3);
        statusPanel.addToRegion("Center", buttonPanel);
		
        setLayout(new BorderLayout());
		addToRegion("Center", fieldPanel);
		addToRegion("South",  statusPanel);
	}

	/**
	 * The back button runs the current screen's back action, the same path the picker and a
	 * successful save use to leave.
	 */
	private Button2 createBackButton() {
		Style iconSt = StyleFactory.getInstance().createStyle("Button");				
        iconSt.setBackground(ColorPalette.colorForestGreen);
        iconSt.setForeground(ColorPalette.colorForestGreen);
        iconSt.setPadding(4);        
		
		Icon icon = IconFactory.getIcon('\ue5c4', iconSt).withSize(100);
		Button2 mButton = new Button2("Voltar", icon);						
		mButton.getStyle().setPadding(4);
		mButton.setIconPosition(2);
		
		Style standardStyle = mButton.getNormalStyle();
		standardStyle.setBorder(
			    Font.createBorder(64,0,8));
		standardStyle.setForeground(ColorPalette.colorForestGreen);		
		standardStyle.setBackground(Colors.white);
        
        Style focusSt = mButton.getFocusStyle();
        focusSt.setBorder(
        	    Font.createBorder(64,0,8));
        focusSt.setForeground(Colors.lightGray);
        focusSt.setBackground(Colors.lightGray);
        mButton.getStyle().setPadding(4);
		
		mButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// A null event is passed, so the back action must not rely on its event.
				Application.getInstance().getCurrent().getBackAction().perform(null);
			}
		});
		
		return mButton;
	}	
	
	
	/**
	 * The save button has a pressed style as well as normal and focus styles, and a click runs
	 * saveAbsentWork.
	 */
	private Button2 createSaveButton() {
		Style iconSt = StyleFactory.getInstance().createStyle("Button");				
        iconSt.setBackground(ColorPalette.colorForestGreen);
        iconSt.setForeground(ColorPalette.colorForestGreen);
        iconSt.setPadding(4);        
                
		Icon icon = IconFactory.getIcon('\ue161', iconSt).withSize(100);
		Button2 mButton = new Button2("Salvar", icon);						
		mButton.setIconPosition(2);
		mButton.getStyle().setPadding(4);
		
		Style standardStyle = mButton.getNormalStyle();
		standardStyle.setBorder(
			    Font.createBorder(64,0,8));
		standardStyle.setForeground(ColorPalette.colorForestGreen);		
		standardStyle.setBackground(Colors.white);
        
        Style focusSt = mButton.getFocusStyle();
        focusSt.setBorder(
        	    Font.createBorder(64,0,8));
        focusSt.setForeground(Colors.lightGray);
        focusSt.setBackground(Colors.lightGray); 
        Style pressedSt = mButton.getPressedStyle();
        pressedSt.setBorder(
        	    Font.createBorder(64,0,8));
        pressedSt.setForeground(Colors.lightGray);
        pressedSt.setBackground(Colors.lightGray);
        
        mButton.getStyle().setAlign((byte) 2);
        mButton.getStyle().setPosition(0, 0, 0, 1);
        mButton.getStyle().setPadding(4);
		
		mButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				saveAbsentWork();				
			}
		});
		
		return mButton;
	}
	
	/**
	 * The settings button delegates its click to the SettingsHandler created in the constructor.
	 */
	private Button2 createSettingsButton() {
		Style iconSt = StyleFactory.getInstance().createStyle("Button");
		iconSt.setBackground(ColorPalette.colorForestGreen);
        iconSt.setForeground(ColorPalette.colorForestGreen);
        iconSt.setPadding(4);        
		
		Icon settingsIcon = IconFactory.getIcon('\ue8b8', iconSt).withSize(100);
				
		Button2 mButton = new Button2("Ajustes", settingsIcon);	
		mButton.setIconPosition(2);
		
		Style standardStyle = mButton.getNormalStyle();
		standardStyle.setBorder(
			    Font.createBorder(64,0,8));
		standardStyle.setForeground(ColorPalette.colorForestGreen);		
		standardStyle.setBackground(Colors.lightGray);
        
        Style focusSt = mButton.getFocusStyle();
        focusSt.setBorder(
        	    Font.createBorder(64,0,8));
        focusSt.setForeground(Colors.lightGray);
        focusSt.setBackground(Colors.lightGray);
        
        mButton.getStyle().setPadding(4);
        
		mButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				settingsPanel.getListener().perform(ev);				
			}
		});
		
		return mButton;
	}
	
	/**
	 * Loads the K_GLB_DEPARTMENT_TYPE constants and narrows them by the
	 * IWMOBILE_DEPARTMENTTYPE_FILTER parameter. The default "." keeps them all; otherwise the
	 * parameter lists integer keys separated by "|". For example, "3| 5" yields "3" and " 5",
	 * which are trimmed and keep keys 3 and 5 if present. Keys that are not present are skipped. A
	 * token that is not a number throws, shows the error and returns an empty map.
	 */
	private HashMap loadDepartmentTypes() {
		try {
			HashMap rawConstants = CacheManager.getConstants(connection, "K_GLB_DEPARTMENT_TYPE", true);
			
			if (rawConstants == null || rawConstants.isEmpty())
				return new HashMap();
			
			HashMap result = new HashMap();
			
			String typeFilter = CacheManager.getSystemParameter(connection, "IWMOBILE_DEPARTMENTTYPE_FILTER", ".");
			if (typeFilter.equals(".")) {
				return rawConstants;	
			}
			
			StringTokenizer tokenizer = new StringTokenizer(typeFilter, "|");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();				
				token = token.trim();				
				for (Object key : rawConstants.keySet()) {					
					// Keys are cast to Integer and compared after unboxing, so the cast fails if a
					// constant key is not an Integer.
					if ((Integer) key == Integer.parseInt(token)) {
						result.put(key, (String) rawConstants.get(key));
						break;
					}
				}
			}			
			
			return result;
			
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
			return new HashMap();
		}
	}

	/**
	 * Maps each ID of the active service's entity list to its Name, keeping iteration order. A
	 * null list gives an empty map. On an exception it shows the error and returns the entries
	 * gathered so far.
	 */
	private LinkedHashMap loadProfessionals() {
		//Loading Professionals
		IwMobileApp app = IwMobileApp.getInstance();
		RecordSet rs = app.getActiveService().getMetadata().getEntity().listAll();
		
		LinkedHashMap result = new LinkedHashMap();
		Record r;
		if (rs != null) {
			try {
				if (rs.records.size() > 0){
					Iterator iterator = rs.records.iterator();
					while (iterator.hasNext()) {
						r = (Record)iterator.next();
						Long id = (Long) r.getField("ID").getValue();
						
						result.put(id,	r.getField("Name").getString());
					}//while
				}//if
			}
			catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
			}
		}
		return result;
	}

    /**
     * Checks the required fields, builds one update record from the shift item, the chosen
     * professional and the lookup indices, then saves it through ComponentFactory.saveRecords.
     */
    private void saveAbsentWork() {
    	try {
			
    		// Only professional, type and reason are required; a missing sick-note or notice
    		// answer is sent as null.
    		if (professionalField.getText().length() == 0 || 
				  absentTypeField.getIndex() == -1 ||
				  absentReasonField.getIndex() == -1){
				
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, 
						"Os campos 'Profissional a ser escalado', 'Motivo do furo de escala' e 'Tipo de furo de escala' são obrigatórios.");
				
    			return;
			}
			
			Record item = new Record();
			// The old professional goes to IDPROFABSENTWORK and the chosen one to IDPROFESSIONAL,
			// while the programmed start and end are copied unchanged.
			item.addField(new DataField("ID", "Long", (Long)this.shiftItem.getField("IDSHIFTITEM").getValue()));
			item.addField(new DataField("IDPROFESSIONAL", "Long", 
														(Long)this.selectedProfessional.getField("IDPERSON").getValue() ));
			item.addField(new DataField("PROGRAMMEDSTART", "Date", (Date)this.shiftItem.getField("PROGRAMMEDSTART").getValue()));
			item.addField(new DataField("PROGRAMMEDEND", "Date", (Date)this.shiftItem.getField("PROGRAMMEDEND").getValue()));
			item.addField(new DataField("ABSENTWORK", "Integer", new Integer(1)));
			item.addField(new DataField("IDPROFABSENTWORK", "Long", (Long)this.shiftItem.getField("IDPROFESSIONAL").getValue()));
			// A selection index becomes its Integer value, or null for -1; type and reason are
			// never null here because the check above returned first.
			Integer c = this.absentTypeField.getIndex() > -1 ? absentTypeField.getIndex() : null;
			item.addField(new DataField("ABSENTWORKCLASS", "Integer", c));			
			c = this.absentReasonField.getIndex() > -1 ? absentReasonField.getIndex() : null;
			item.addField(new DataField("ABSENTWORKCAUSE", "Integer", c));
			c = this.noticedInAdvanceField.getIndex() > -1 ? noticedInAdvanceField.getIndex() : null;
			item.addField(new DataField("ABSENTWORKNOTIFIED", "Integer", c));
			c = this.sickNoteField.getIndex() > -1 ? sickNoteField.getIndex() : null;
			item.addField(new DataField("SICKNESSABSENCE", "Integer", c));						
			if (this.comments != null)
				item.addField(new DataField("COMMENTS", "String", this.comments));
			
			// Marks the row as not new and names ID as its key field.
			item.addField(new DataField("_NEWROW", "Integer", new Integer(0)));
			item.addField(new DataField("_KEYNAME", "String", "ID"));
			
			RecordSet rs = new RecordSet();
			rs.addRecord(item);
			
			ComponentFactory.saveRecords(connection, "CapShiftItem", rs);
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação bem sucedida.");
			// Reached only after saveRecords and the message succeed; an exception skips the
			// status change and the back action, leaving the dialog open.
			this.saveStatus = 1;
			Application.getInstance().getCurrent().getBackAction().perform(null);
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}
	
	public int getSaveStatus() {
		return this.saveStatus;
	}
}
