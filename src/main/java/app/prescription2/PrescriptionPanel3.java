/*
 * Edits one prescription held in a FormConfig, with a header row at the top, one selectable row
 * per medication group in a scrolling center, and a toolbar at the bottom. The constructor creates
 * every button before building the layout, because initLayout calls reloadHeader and reloadItems,
 * and both end in refreshToolbar, which places those buttons. Each toolbar action changes the
 * shared FormConfig and then rebuilds rows from it. The button set and the save icon color are
 * worked out again on each rebuild from getId() and hasChanges(). Editors and dialogs receive this
 * panel so they can call its refresh methods when they finish.
 */
package app.prescription2;

import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.SelectionDialog;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import ui.Action;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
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
import widgets.SelectableRow;

public class PrescriptionPanel3 extends StatusPanel {

	private Button2 addButton;
	private Button2 saveButton;
	private Button2 deleteAllButton;
	private Button2 reorderButton;
	private Button2 exitButton;
	private Button2 searchButton;
	private Button2 viewButton;	


	private ComponentFactory2 formatter = new ComponentFactory2();

	private ArrayList<Record> pendingItems = new ArrayList<Record>();

	/**
	 * Shared model that every handler reads and changes; the header, item rows and toolbar are
	 * always rebuilt from it rather than kept in sync.
	 */
	private FormConfig prescription = null;
	/**
	 * Taken once from the config at construction and handed unchanged to the reorder screen.
	 */
	private HashMap<String, Object> prescriptionData = null;
	
	/**
	 * The three panels stay null until initLayout runs, and the reload methods must not be called
	 * before that.
	 */
	Panel headerPanel = null;
	Panel centerPanel = null;
	Panel buttonPanel = null;

	/**
	 * Maps each clickable item row to its summary panel, so a click can find the panel from the
	 * event source; reloadItems replaces the whole map.
	 */
	private HashMap<SelectableRow, PrescriptionSummaryPanel2> itemPanels = new HashMap<SelectableRow, PrescriptionSummaryPanel2>();

	Session2 session;

	/**
	 * The order matters: fields are assigned first because the reloads inside initLayout read
	 * prescription, and buttons are created before the layout because refreshToolbar adds them to
	 * buttonPanel.
	 */
	public PrescriptionPanel3(Session2 session, String title, FormConfig config) {
		setTitle(title);


		this.session = session;
		prescription = config;
		this.prescriptionData = config.getParameters();

		 IwMobileApp.getInstance().showDebugMenu(this, 1);


		// Only centerPanel scrolls, so the header and toolbar stay fixed while the item list
		// moves.
		setScrollable(false);

		initButtons();

		initLayout();
		initHook();
	}

	private void initHook(){
	}

	private void initButtons(){

 		searchButton = createSearchButton();
		addButton = createAddButton();
		saveButton = createSaveButton();
		deleteAllButton = createDeleteAllButton();
		viewButton = createViewButton();
		reorderButton = createReorderButton();
		exitButton = createExitButton();

	}
	
	
	
	

	/**
	 * The icon colors come from style s when the icon is created, so the whole icon is rebuilt:
	 * red when there are unsaved changes, forest green when there are none.
	 */
	private void styleSaveButton(boolean changes){
 		Style s = StyleFactory.getInstance().getComponentStyle("Button");
	
		s.setAlignment(4);

		Style LookStyle = saveButton.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		if(changes){
			s.setBgColor(ColorPalette.colorRed);		
			s.setFgColor(ColorPalette.colorRed);

			LookStyle.setFgColor(ColorPalette.colorRed);
			LookStyle.setBgColor(Colors.lightGray);
		}else{
			s.setBgColor(ColorPalette.colorForestGreen);
			s.setFgColor(ColorPalette.colorForestGreen);

			LookStyle.setFgColor(ColorPalette.colorForestGreen);
			LookStyle.setBgColor(Colors.lightGray);

		}

		Icon icon = IconFactory.create('\ue161', s).toIcon(100);
		saveButton.setIcon(icon);
	
	}

	/**
	 * Two toolbar shapes. With getId() null there are 4 buttons (save, delete all, reorder, exit);
	 * otherwise there are 6 (add, search, save, reorder, view, exit). The grid gets one column per
	 * button, so 1x4 or 1x6.
	 */
	private void refreshToolbar(){
		
		if(prescription.hasChanges()){
			styleSaveButton(true);
		}else{
			styleSaveButton(false);
		}

		List<Button2> buttons = new ArrayList<>();

		if(prescription.getId() == null){
			buttons.add(saveButton);
			buttons.add(deleteAllButton);
			buttons.add(reorderButton);
		}else{
			buttons.add(addButton);
			buttons.add(searchButton);
			buttons.add(saveButton);
			buttons.add(reorderButton);
			buttons.add(viewButton);
		}


		buttons.add(exitButton);

		// Clearing first keeps repeated calls from stacking duplicate buttons into the panel.
		buttonPanel.removeAll();
		buttonPanel.setLayout(new GridLayout(1, buttons.size()));
		for(Button2 b : buttons){
			buttonPanel. add( b);
		}
	}
	
	private Button2 createDeleteAllButton(){
		
	 	Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\ue872', s).toIcon(100);

		Button2 b = new Button2("Excluir todos", icon);
		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				try{
					

					// With an empty item list nothing is removed and only a notice is shown; any
					// exception is caught below and its message displayed.
					if(prescription.getItems().records.size() > 0){
						prescription.removeAllItems();
						reloadHeader();
						reloadItems();
					}else{
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não há itens");
					}

				}catch(Exception e){
					e.printStackTrace();
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Excluir todos da prescrição: " + e.getMessage() );
				}
			}
		});
		
		return b;
		
	}
	
	private Button2 createExitButton(){
		
	 	Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\ue879', s).toIcon(100);

		Button2 b = new Button2("Sair", icon);
		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				// Leaves this screen through its own back action; no event is passed.
				getBackAction().onAction(null);
			}
		});
		
		return b;
		
	}

	private Button2 createAddButton(){
	 	Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\ue89c', s).toIcon(100);

		Button2 b = new Button2("Adicionar", icon);
		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){

				//select the type of medicine by visualizing the schemes
				SelectionDialog s = new SelectionDialog(session, "Esquema", null, "K_CAP_MEDICAMENT_TYPE", null, false, "NAME", false);
				// getSelected is read right after show; null means no scheme was picked, so
				// nothing is added and only the final reloadItems runs.
				s.show();
				if(s.getSelected() != null){

					RecordSet selectedItems = null;

					// Yes searches standard forms through UserProfile, and closing it without a
					// selection cancels the whole addition. No leaves selectedItems null, so the
					// new group keeps only its template record.
					if(MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja pesquisar em formas padronizadas ?")){
						// The selection is parsed as an integer; a non-numeric value throws
						// NumberFormatException, and this handler does not catch it.
						Integer medType = Integer.parseInt(s.getSelected().toString());
						String medTypeName = CacheManager.getConstantValue(session, "K_CAP_MEDICAMENT_TYPE", medType);
						UserProfile profile = new UserProfile(session, medTypeName, medType, prescription);
						Dialogs.setAnimated(false);
						profile.showModal(0,0,0,0);
						if(profile.getSelectedItems() != null){

							//If the user select a profile, use this profile, otherwise cancel inclusion
							selectedItems = profile.getSelectedItems();

						}else{
							return;
						}
					}

					//Check the element time if is necessary and fill the items, if the item is choosed
					FieldFormat elementTimeField = null;
					// When element time is required, declining the dialog returns early, so no
					// group is created and the reloadItems at the end of the handler is skipped as
					// well.
					if(prescription.requiresElementTime()){
						PrescriptionJustificationDialog medElementTime = new PrescriptionJustificationDialog(session, prescription, 4, false);
						medElementTime.showModal(0,0,0,0);
						if(!medElementTime.isConfirmed()){
							//If the element time is choosed, fill all the items with it, otherwise cancel inclusion
							return;
						}else{
							elementTimeField = medElementTime.getFieldFormat();
						}
					}

					//Create the Med group in the screen and pass for filling
					Integer MedicamentType = Integer.parseInt(s.getSelected().toString());
					// The group is created before any profile data is applied; code below expects
					// its item list to hold at least one record to use as a template.
					FormConfig.MedicationGroup g = prescription.addMedicationGroup(MedicamentType, elementTimeField);
					
					//If exist items in the profile, apply it
					if(selectedItems != null){

						
						// Profile records are sorted by ID, so the new items follow that order.
						ComponentFactory.sortBy(selectedItems, "ID");
						
						FormConfig.prepareProfileItems(session, selectedItems);


						// Every item built from this profile gets the same group item number.
						int item = g.getItemNumber();

						Long prescriptionId = prescription.getId();

						// The first profile record fills the template record itself and later ones
						// fill copies. For a profile of 3 records, the group ends up with the
						// original record plus 2 copies.
						Record dataTemplate = g.getItems().records.get(0);
						//Insert teh profile items and if there are items, inicialize the profile with fill it
						RecordSet newItems = new RecordSet();

						boolean first = true;
						for (Record next : selectedItems.records) {
							Record newItem;
							if(first){
								newItem = dataTemplate;
								first = false;
							}else{
								newItem = ComponentFactory.copy(dataTemplate);
							}

							//If a frequency is set and the start hour is empty, use 1899-12-30 at midnight
							Long frequency = (Long) next.getField("IDFREQUENCY").getValue();
							Date startHour = (Date) next.getField("STARTHOUR").getValue();
							if(frequency != null && startHour == null){
								
								
								// Calendar.getInstance starts from the current moment, so every
								// field down to milliseconds is set to keep no part of the current
								// time; only the time of day is meaningful on this fixed day.
								Calendar c = java.util.Calendar.getInstance();
								c.set(Calendar.YEAR, 1899);
								c.set(Calendar.MONTH, Calendar.DECEMBER);
								c.set(Calendar.DAY_OF_MONTH, 30);
								c.set(Calendar.HOUR_OF_DAY, 0);
								c.set(Calendar.MINUTE, 0);
								c.set(Calendar.SECOND, 0);
								c.set(Calendar.MILLISECOND, 0);
		
								Date date = c.getTime();
								
								next.getField("STARTHOUR").setValue(date);
							}

							 
							// Copying runs after the STARTHOUR placeholder is written into the
							// profile record, so the placeholder is carried over; the defaults
							// below then overwrite what was copied.
							ComponentFactory.copyValues(next, newItem);

							// The element-time choice is spread over five fields taken from
							// FieldFormat getters. Without one, the fields are reset to 0 or null,
							// so values copied from the profile do not remain.
							if(elementTimeField != null){

								newItem.getField("EDITIONTYPE").setValue( elementTimeField.getMaxLength());
								newItem.getField("EDITIONSEQ").setValue(  elementTimeField.getMinLength());
								newItem.getField("EDITIONREMARKS").setValue( elementTimeField.getMask());
								newItem.getField("EDITIONCLASSIF").setValue( elementTimeField.getCategory());
								newItem.getField("EDITIONDATE").setValue(  elementTimeField.getDefaultDate());
								
							}else{
								newItem.getField("EDITIONTYPE").setValue(0);
								newItem.getField("EDITIONSEQ").setValue(0);
								newItem.getField("EDITIONREMARKS").setValue(null);
								newItem.getField("EDITIONCLASSIF").setValue(null);
								newItem.getField("EDITIONDATE").setValue(null);
								
							}

							//DEFAULT VALUES
							newItem.getField("ID").setValue(null); //The item is incluid, then the id need to be null
							newItem.getField("IDPRESCRIPTION").setValue(prescriptionId);
							newItem.getField("ITEM").setValue(item);

							Date start = (Date) prescription.getValue("STARTDATE");
							newItem.getField("STARTDATE").setValue(start);
							newItem.getField("PHARMACYITEM").setValue(null);
							
							//Replace some fields with default prescription values
							
							Integer controlType = (Integer) newItem.getField("CONTROLTYPE").getValue();
							if(controlType == null){
								controlType = new Integer(0);
							}
							newItem.getField("CONTROLTYPE").setValue(controlType);

							switch (controlType) {
								case 0:
									newItem.getField("ENDDATE").setValue(null);
									newItem.getField("APPLICATIONDAYS").setValue(null);
									break;
								case 1:
									newItem.getField("APPLICATIONDAYS").setValue(null);
									break;
								case 2:
									newItem.getField("APPLICATIONCOUNT").setValue(new Integer(0));
									break;
							}
							
							// A profile with exactly one record fills empty SUBITEM and REFERENCE
							// with 1; existing values are kept.
							if(selectedItems.records.size() == 1){

								if(newItem.getField("SUBITEM").getValue() == null)
									newItem.getField("SUBITEM").setValue(new Integer(1));

								if(newItem.getField("REFERENCE").getValue() == null)
									newItem.getField("REFERENCE").setValue(new Integer(1));

							}
							
							//Replace some fields with default prescription values
							if(prescription.isForceNow()){

								Calendar c = Calendar.getInstance();

								c.setTime((Date) prescription.getValue("STARTDATE"));
								c.add(Calendar.MINUTE, 1);

								newItem.getField("STARTDATE").setValue(c.getTime());

								Calendar h = java.util.Calendar.getInstance();
								h.set(Calendar.YEAR, 1899);
								h.set(Calendar.MONTH, Calendar.DECEMBER);
								h.set(Calendar.DAY_OF_MONTH, 30);
								h.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
								h.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
								h.set(Calendar.SECOND, c.get(Calendar.SECOND));
								h.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));

								// Fill the starthour and not the date
								Date d = h.getTime();
								newItem.getField("STARTHOUR").setValue(d);
							}

							Date end = (Date) prescription.getValue("HORIZONDATE"); 
							newItem.getField("ENDDATE").setValue(end);


							newItems.add(newItem);
						}
		
						// Attach the profile items to the group
						if(newItems.records.size() > 0){
							g.setItems(newItems);
							g.setChanged(true);
						}
					}
					
					// Rows are rebuilt before the editor opens, so the new group is already listed
					// when the user comes back.
					reloadItems();

					// open the item editor with a back action
					String bacLabel = translate("TT_Back");
					// Coming back from the editor returns to this panel.
					Action act = new Action(bacLabel) {
						@Override
						public void onAction(ActionEvent me) {
							showBack();                                    
						}
					};
					
					openItemEditor(prescription, g,act);

				}


				// Runs for every path that does not return early, including when no scheme was
				// selected.
				reloadItems();			

			}
		});

		return b;
	}



	private Button2 createReorderButton(){
	 	Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\ue8de', s).toIcon(100);

		Button2 b = new Button2("Reordenar", icon);

		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				// Reordering is handled entirely by reorderItems, which may do nothing or only
				// show a message.
				reorderItems(evt);			
			}
		});

		return b;
	}








	private Button2 createSearchButton(){
		Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\ue8b6', s).toIcon(100);

		Button2 b = new Button2("Pesquisar", icon);

		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				// This button's handler clears the prescription and rebuilds the screen; it does
				// not query anything itself.
				clearPrescription(evt);			
			}
		});

		return b;
	}

	
	private Button2 createSaveButton(){
		Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\ue161', s).toIcon(100);

		Button2 b = new Button2("Salvar", icon);
		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				try{
					
					// A successful save resets the form through clearPrescription. A save
					// returning false rebuilds from the model so its current state shows. Service
					// errors are formatted from their error list, and other exceptions show their
					// message.
					if(prescription.hasChanges()){
						if(prescription.save()){
							clearPrescription(null);
						}else{
							reloadHeader();
							reloadItems();
						}
					}else{
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não há alterações");
					}

				}catch(ServiceException ex){
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Salva da prescrição: " + ComponentFactory.formatErrors(ex.getErrors()));
				}catch(Exception e){
					e.printStackTrace();
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Salva da prescrição: " + e.getMessage() );
				}
			}
		});

		return b;
	}

	private Button2 createViewButton(){
		Style s = StyleFactory.getInstance().getComponentStyle("Button");
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);

		Icon icon = IconFactory.create('\uf1c5', s).toIcon(100);

		Button2 b = new Button2("Visualizar", icon);
		b.setTextPosition(2);

		Style LookStyle = b.getNormalStyle();
		LookStyle.setBorderShape(Font.create(64, 0, 8));
		LookStyle.setFgColor(ColorPalette.colorForestGreen);
		LookStyle.setBgColor(Colors.lightGray);

		Style hoverStyle = b.getHoverStyle();
		hoverStyle.setBorderShape(Font.create(64, 0, 8));
		hoverStyle.setFgColor(Colors.lightGray);
		hoverStyle.setBgColor(Colors.lightGray);

		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt){
				showPreview(evt);			
			}
		});

		return b;
	}

	/**
	 * The editor class is chosen by MEDICAMENTTYPE of the group's first record, and unlisted types
	 * fall back to the frequency dialog. The value is unboxed for the switch, so a null type
	 * throws NullPointerException. openItemEditor casts the result back to BaseForm.
	 */
	private Screen createItemEditor(FormConfig.MedicationGroup medGroup) {

		String screenTitle = "";
		BaseForm form = null;
		CacheManager.getConstants(session, "K_CAP_MEDICAMENT_TYPE", true);
		
		Record newItem = medGroup.getItems().records.get(0);
		
		String medicamentType = CacheManager.getConstantValue(session,
				"K_CAP_MEDICAMENT_TYPE", (Integer) newItem.getField("MEDICAMENTTYPE").getValue());

		screenTitle = medicamentType;
		// Pick the editor form by the group's medicament type
		switch ( (Integer) newItem.getField("MEDICAMENTTYPE").getValue()){
		
			case 0:
			case 9:

				form = new PrescriptionFrequencyDialog(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 1:

				form = new SimpleItemEditor(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 2:

				form = new DosageEditDialog(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 3:

				form = new DurationItemDialog(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 4:
			case 5:
			case 7:
			case 8:
			case 10:

				form = new InstructionEditDialog(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 6:

				form = new TreatmentDurationWindow(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 11:
			case 12:

				form = new SerumPrescriptionForm(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 13:

				form = new PrescriptionItemForm2(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
			case 14:

				form = new GeneralItemEditor(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
							
			default:
				form = new PrescriptionFrequencyDialog(prescription.getSession(), screenTitle, prescription, medGroup);
				break;
		}
		return form;
	}

	private void initLayout() {

		headerPanel = new Panel(new BorderLayout());
		headerPanel.getStyle().setBorder(Border.createLine(1, Colors.black));
		headerPanel.getStyle().setPadding(5);
		// The initial six-column grid is replaced by refreshToolbar with one sized to the actual
		// button count.
		buttonPanel = new Panel(new GridLayout(1, 6));
		buttonPanel.getStyle().setBgColor(ColorPalette.colorLightSalmon);
		buttonPanel.getStyle().setBgTransparency(255);

		Panel root = getContentPane();
		root.setLayout(new BorderLayout());
		centerPanel = new Panel();
		centerPanel.setLayout(new BoxLayout(2));
		centerPanel.setScrollable(true);

		root. add("North", headerPanel);
		root. add("Center", centerPanel);
		root. add("South", buttonPanel);


		// These calls must come after all three panels are attached, since they fill headerPanel,
		// centerPanel and buttonPanel.
		reloadHeader();
		reloadItems();

	}
	
	/**
	 * Frequency, application type and unit caches are loaded before the editor is built. Any
	 * failure is only printed, and the editor is not shown.
	 */
	public void openItemEditor(FormConfig prs, FormConfig.MedicationGroup group, Action act){


		try {
			CacheManager.loadApplicationTypes(prs.getSession());
			CacheManager.getFrequency(prs.getSession(), prs.getParameters());
			CacheManager.getMeasurementUnitValues(prs.getSession());

			PrescriptionPanel3 parent = this;
			Screen formScreen = createItemEditor(group);
			
			((BaseForm) formScreen).setParentPanel(parent);
			formScreen.setBackAction(act);

			formScreen.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Groups are listed in TreeMap key order, which is sorted string order of their keys. The
	 * method ends with refreshToolbar, so the save color reflects the latest hasChanges.
	 */
	public void reloadItems(){

		centerPanel.removeAll();

		// A fresh map drops the rows that were just removed, so clicks only resolve rows that are
		// on screen.
		itemPanels = new HashMap<SelectableRow, PrescriptionSummaryPanel2>();
		// For each medicament type populate the center panel with its entries
		TreeMap<String, FormConfig.MedicationGroup> entries = prescription.getMedicationGroups();
		Set<String> keys = entries.keySet();
		Iterator<String> i = keys.iterator();

		while (i. hasNext()) {

			String medicamentType = i. next();
			FormConfig.MedicationGroup medGroup = entries.get(medicamentType);

			PrescriptionSummaryPanel2 itemPanel = new PrescriptionSummaryPanel2(session, prescription, medGroup);

			boolean editable= true;

			//SELECTABLE EDITABLE ROW
			if(prescription.requiresElementTime() && 
					(medGroup.getState() == 1 || 
					medGroup.getState() == 2)){
				editable = false;
			}

			SelectableRow row = new SelectableRow();

			row.addComponent("Center", itemPanel);
			row.getStyle().setMargin(5);
			row.getStyle().setPadding(5);

			itemPanels.put(row, itemPanel);
			
			if(editable){
				row.addClickListener(new events.ActionListener(){
					@Override
					public void actionPerformed(ActionEvent evt){
						// The clicked row is the event source, and the lookup in itemPanels gives
						// the summary panel built with it.
						SelectableRow selected = (SelectableRow) evt.getSource();

						PrescriptionSummaryPanel2 editorPanel = itemPanels.get(selected);

						if(prescription != null){

							PrescriptionItemWindow e = new PrescriptionItemWindow(session, PrescriptionPanel3.this, prescription, editorPanel);
							e.show();
							e.revalidate();
						}

					}
				});

			}
			centerPanel. addComponent(row);
		}
		
		// end populating items

		revalidate();

		 repaint();

		 refreshToolbar();
		
		
	}






	/**
	 * The header is one clickable summary row; clicking it opens the prescription header dialog
	 * with this panel as parent.
	 */
	public void reloadHeader(){

		headerPanel.removeAll();	

		SelectableRow row = new SelectableRow();
		row.getStyle().setBorder(Border.createEmpty(1));
		row.addComponent("Center", new PrescriptionSummaryPanel(session, prescription));

		row.addClickListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				new PrescriptionDialog2(session, PrescriptionPanel3.this, prescription).show();
			}
		});

		headerPanel.addComponent("Center", row);

		refreshToolbar();
	}

	public void reorderItems(ActionEvent evt){
		
		// Nothing happens when reordering is not allowed. With unsaved changes, a message is shown
		// by numeric id instead, so only saved data reaches the reorder screen.
		if(prescription.canReorder()){
			
			
			if(prescription.hasChanges()){
				MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6368);
			}else{
				
				Screen s = new PrescriptionDialog3(session, "Reordenação", this, prescription, prescriptionData);
				String backLabel = translate("TT_Back");
				s.setBackAction(new Action(backLabel) {
					@Override
					public void onAction(ActionEvent me) {
						showBack();
					}
				});
				s.show();
			}
		}
			
	}

	/**
	 * The event is not read, so callers such as the save handler pass null.
	 */
	public void clearPrescription(ActionEvent evt){
		
		prescription.clear();
		reloadHeader();
		reloadItems();
		pendingItems = new ArrayList<Record>();
		getContentPane().repaint();

	}

	public void showPreview(ActionEvent evt){

		if(prescription.hasChanges()){
			// The preview loads the prescription by id, so unsaved changes are missing from it;
			// Cancel returns without showing it.
			if(!MessageBox.show(MessageType.INFORMATION, DialogOptions.OK_CANCEL, "A prescrição foi alterada, mas ainda não foi salva, a visualização não apresentara essas alterações")){
				return;
			}
		}

		Screen s = new PrescriptionHtmlView(session, "Visualização Prescrição", prescription.getId(), null);
		String backLabel = translate("TT_Back");
		s.setBackAction(new Action(backLabel) {
			@Override
			public void onAction(ActionEvent me) {
				showBack();
			}
		});
		s.show();


	}

	// The names the item window, the header editor and the header dialog use.
	public void refreshList() { reloadItems(); }

	public void refreshItems() { reloadItems(); }

	public void refreshDetails() { reloadHeader(); }

	/**
	 * The header is rebuilt before the items; both steps end in refreshToolbar, so the toolbar is
	 * rebuilt twice and the second pass wins.
	 */
	public void reload(ActionEvent evt) { reloadHeader(); reloadItems(); }

	public void refresh() { reloadHeader(); reloadItems(); }

	/**
	 * Delegates to openItemEditor, so cache loading and error handling are the same for callers
	 * that use this name.
	 */
	public void showItem(FormConfig prs, FormConfig.MedicationGroup group, Action back) { openItemEditor(prs, group, back); }
}
