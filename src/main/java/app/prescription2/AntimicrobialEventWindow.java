/*
 * Edits one antimicrobial event entry in a form window. The constructor copies the entry's items
 * into a RecordSet, chooses and loads a form definition, builds the panels and renders one input
 * per active form field, each bound to the first row. Each edit re-runs updateSaveState, which
 * shows the save button only when some column is flagged mandatory and no required field is empty.
 * Saving writes the rows to CAPINFECTEVENT, logs a text summary, sets the result code to 0, copies
 * the row back into the entry and closes the window. Cancelling just closes it.
 */
package app.prescription2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import api.ListenerOwner;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.DataField;
import app.admission.BaseScreen;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.Form;
import app.model.FormContainer;
import app.model.FormListener;
import app.model.FormRuleListener;
import app.model.MessageBox;
import app.model.MessageType;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import graphics.Colors;
import com.iw.mobile.ColorPalette;

public class AntimicrobialEventWindow extends BaseScreen implements ResultListener, ListenerOwner, FormListener{


	/**
	 * Every form made by loadForm is stored here by form id; the map is static and shared by all
	 * windows until clear replaces it.
	 */
	private static HashMap<Integer, Form> FormCache = new HashMap<>();
	private Button2 saveButton;
	private Button2 cancelButton;
	/**
	 * Stays 1 unless onSave gets past saving and logging, so after the window closes callers can
	 * tell a save (0) from a cancel or failed save (1).
	 */
	protected int resultCode =1;


	private ComponentFactory2 fieldFactory = new ComponentFactory2();
	protected Panel contentPanel = null;
	protected Panel formPanel = null;
	protected Panel buttonPanel = null;

	protected Form form = null;
	/**
	 * Editable copy of the entry's items; the widgets, the save check and onSave all work on row
	 * 0.
	 */
	private RecordSet event = null;
	/**
	 * 0 when the parameter is missing or not a number; 1 makes the form id depend on the local
	 * infection count.
	 */
	private int ccidModel=0;
	private boolean loading = false;
	private int formId;
	private Session2 context;
	private AntimicrobialEntry eventData;

	/**
	 * Order matters: the record set must be loaded before loadFormModel passes it to a rule
	 * listener, and the form must exist before buildLayout renders fields from it.
	 */
	public AntimicrobialEventWindow(Session2 context,  AntimicrobialEntry eventData) {

		super("Edição Evento/Sítio");


		this.context =context;
		formId =101;
		this.eventData =  eventData;
		this.event = new RecordSet();
		event.load(ComponentFactory.toRecordList(eventData.getItems()));
        
		this.setFocusable(false);
		loadFormModel();
		buildLayout();
		initHooks();

	}
	private void onCancel(ActionEvent e) {

		closeWindow();

	}
	private void onSave(ActionEvent e) {


		try{

			// Log text example: entry id 7 with one column labelled Dose showing 2 gives 'Evento
			// (CCID) = 7', a blank line, then 'Dose=2'.
			String operation ="Evento (CCID) = "+eventData.getId()+"\n\n";
			for (Iterator fi = event.rows.get(0).fields.iterator(); fi.hasNext();){
				DataField f = (DataField)fi.next();
				operation+= this.form.getField(f.getName()).getTranslation() +"="+f.getDisplayValue()+"\n";
			}
			ComponentFactory.saveRecords(this.context,"CAPINFECTEVENT", event);
			ComponentFactory.logEvent(context, 48, 1, context.getUserId(), operation);
			// The result code changes only after the save and log calls return; the edited row is
			// then copied back into the entry's items before the window closes.
			resultCode=0;
			ComponentFactory.saveEntry(event.rows.get(0), eventData.getItems());


			closeWindow();

		}catch(ServiceException ex){
			// On any failure the window stays open with an error box; service errors also print
			// their detail to standard output.
			api.ServiceError error = ex.getError();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Edição antimicrobianos: "+ComponentFactory.translateError(error));

			System.out.println(ex.getError().getDetail());

		}catch(Exception ex){
			String msg = ex.getMessage();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Edição antimicrobianos: "+msg);
		}

	}

	public static void clear(){
		FormCache =  new HashMap<>();

	}
	/**
	 * Builds the 'Sair' button with an icon at size 100 drawn in the Button style; the normal and
	 * focus styles share the empty border and light gray background, and a click closes the
	 * window.
	 */
	private Button2 createCancelButton(){

		Button2 button;
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setBackground(ColorPalette.colorForestGreen);
		style.setForeground(ColorPalette.colorForestGreen);
		style.setTextPosition(4);
		Icon buttonIcon = IconFactory.createIcon('\uE879', style);


		buttonIcon = buttonIcon.withSize(100);
		button = new Button2("Sair", buttonIcon);
		button.setAlignment(2);
		Style buttonStyle = button.getNormalStyle();
		buttonStyle.setBorder(Font.createEmptyBorder(64,0,8 ));

		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(Colors.lightGray);    	

		buttonStyle = button.getFocusStyle();
		buttonStyle.setBorder(Font.createEmptyBorder(64,0,8 ));
		buttonStyle.setForeground(Colors.lightGray);

		buttonStyle.setBackground(Colors.lightGray);

		button.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) { 
				onCancel(e);
			} 
		});
		return button;

	}
	/**
	 * Built like the cancel button, except that the hover style is also set and the click is sent
	 * to onSave.
	 */
	private Button2 createSaveButton(){

		Button2 button;
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setBackground(ColorPalette.colorForestGreen);
		style.setForeground(ColorPalette.colorForestGreen);
		style.setTextPosition(4);
		Icon buttonIcon = IconFactory.createIcon('\uE161', style);


		buttonIcon = buttonIcon.withSize(100);
		button = new Button2("Salvar", buttonIcon);
		button.setAlignment(2);
		Style buttonStyle = button.getHoverStyle();
		buttonStyle.setBorder(Font.createEmptyBorder(64,0,8 ));

		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(Colors.lightGray);    	
		buttonStyle = button.getNormalStyle();
		buttonStyle.setBorder(Font.createEmptyBorder(64,0,8 ));

		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setBackground(Colors.lightGray);    	
		buttonStyle = button.getFocusStyle();
		buttonStyle.setBorder(Font.createEmptyBorder(64,0,8 ));
		buttonStyle.setForeground(Colors.lightGray);

		buttonStyle.setBackground(Colors.lightGray);
		button.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) { 

				onSave(e);
			} 
		});
		return button;

	}

	/**
	 * Always builds a new form for key 1688 and the given id; any map entry already stored for
	 * that id is replaced.
	 */
	public static Form loadForm(Session2 context,int id){

		Form form = Form.createWithKey(context,1688L, id);
		FormCache.put(id, form);
		return form;

	}

	/**
	 * createToolbar must run before the first refresh, which ends in updateButtons on saveButton,
	 * and formPanel must exist before the content panel places it.
	 */
	private void buildLayout() {

		createToolbar( false);
        createFormPanel();
        
        createContentPanel();
        createMainLayout();


		this.refresh();

	}

	private void initHooks() {

	}

	
	/**
	 * Uses form 101 by default. With model 1 the local infection count is added, e.g. a count of 2
	 * gives form 103, and if reading the count throws, 101 is kept. A rule listener is attached
	 * only when form key 1688 is a dynamic rule form.
	 */
	private void loadFormModel(){

		formId =101;
		try{
			ccidModel = Integer.parseInt(CacheManager.getSystemParameter(context, "CAP_PRESC_CCID_MODEL", "0"));
		}catch(Exception ex){
			ccidModel =0;
		}

		if (ccidModel ==1){

			try{
				int infCount = eventData.getLocalInfection();
			formId+=infCount;
			}catch(Exception ex){

			}
		}
		form  = loadForm(context,formId);

		if (CacheManager.isDynamicRuleForm(1688L)){
			new FormRuleListener(this,this.form,event);

		}


	}
	/**
	 * The save button's visibility follows enabled; only when enabled are the icon and the normal
	 * style recoloured.
	 */
	private void updateButtons(boolean enabled) {

		
		saveButton .setVisible(enabled);

		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setTextPosition(4);

		Style style2 = saveButton.getNormalStyle();
		style2.setBorder(Font.createEmptyBorder(64,0,8 ));
		
		if (enabled) {

			style.setBackground(ColorPalette.colorRed);
			style.setForeground(ColorPalette.colorRed);
			style2.setForeground(ColorPalette.colorRed);
			style2.setBackground(Colors.lightGray);

		}
		Icon buttonIcon2 = IconFactory.createIcon('\uE161', style);

		buttonIcon2 = buttonIcon2.withSize(100);
		saveButton.setIcon(buttonIcon2);
	
		
	}
	protected void createContentPanel(){

        contentPanel = new Panel();
        contentPanel.setLayout(new BorderLayout());
		contentPanel.addConstrained("Center", formPanel);


	}
	protected void  createToolbar(   boolean isCollector){
		
		Style style = StyleFactory.getInstance().getStyle("Button");
		Icon noteIcon = IconFactory.createIcon('\uE876', style);
		

		saveButton = createSaveButton();
		cancelButton = createCancelButton();

		buttonPanel = new Panel(new FlowLayout(4));

		buttonPanel.add(saveButton);

		buttonPanel.add(cancelButton);


	}


	protected void createFormPanel() {
		formPanel = new Panel();
        formPanel.setLayout(new BoxLayout(2));
		formPanel.getStyle().setSpacing(Border.createLineBorder(1,Colors.black));

		formPanel.setFocusable(true);

	}    
	protected void createMainLayout() {

		Panel main =getContentPane();


		main.setLayout(new BorderLayout());
		main.addComponentConstrained("Center",contentPanel);

		main.addComponentConstrained("South", buttonPanel);


	}    

	@Override
	public void onFieldChanged(FormContainer source) {
		this.updateSaveState();

	}

	@Override
	public void onModelChanged(FormRuleListener source) {

		this.refresh();
	}
	public Form getForm(){

		return this.form;
	}
	public int getResultCode() {

		return resultCode;
	}

	protected void refresh(){


		this.populateForm(true);

	}    
	/**
	 * Rebuilds every widget from the form, skipping inactive fields and fields with no column in
	 * row 0. Ends by re-checking the save state, since the fields or mandatory flags may have
	 * changed.
	 */
	protected void populateForm(boolean isMainEntity) {

		loading = true;

		this.formPanel.removeAll();



		Map formFields;

		
		formFields = this.getForm().getFields();

		for(Iterator i = formFields.entrySet().iterator(); i.hasNext(); ){

			Map.Entry entry = (Map.Entry)i.next();
			
			String fieldName =(String)entry.getKey();
			Form.FormField field = (Form.FormField)entry.getValue();
			boolean isMandatory = false;


			if(!field.isActive2()){
				continue;
			}

			DataField f;

			f = (DataField)this.event.rows.get(0).getField(fieldName);

			if (f==null) continue;

			// Setting the mandatory flag here is what lets updateSaveState find a mandatory
			// column; if no field is non-null, saving stays hidden.
			if (field.isNonNull()){
				ComponentFactory.setFieldMandatory(this.event, true, fieldName);
        		}

			isMandatory = field.isRequired();

			String label = field.getTranslation();
			boolean visible =field.isEnabled();
			Panel entryForm =null;

			// Precedence: a Date column always gets a date picker. Otherwise counted fields get a
			// lookup, then option fields get a keyed text entry, then mapped fields get an edit
			// field with options, and anything else gets a text box.
			if (f.getType().equals("Date")){
				entryForm= fieldFactory.createDatePicker(label,f);
			}else{

				
				if (field.isCounted()){
					entryForm= fieldFactory.createEntryForm(context, label, f,field.createLookup(),isMandatory);

				}else if (field.hasOptions()){
					entryForm= fieldFactory.createEntryFormWithText(context, label, f, field.getKeyFormat(),isMandatory);
				}else if (field.isMapped()){
					entryForm= fieldFactory.createEditFieldWithOptions(field.getTranslation(), f,visible,isMandatory);
				}else{
					entryForm= fieldFactory.createTextBoxWithOptions(field.getTranslation(), f,visible,isMandatory);
				}
			}
			if(entryForm!=null)	{

				entryForm.setVisible(field.isEnabled());

				this.formPanel.addComponent(entryForm);
				// Only FormContainer widgets report edits back through onFieldChanged, so only
				// they re-trigger the save check.
				if (entryForm instanceof FormContainer){
					FormContainer fb = (FormContainer)entryForm;
					fb.addListener(this);
				}

			}

		}

		this.revalidate();


		this.pack();
		loading =false;
		this.updateSaveState();
	}
	/**
	 * Save is allowed only when at least one column of any row carries the mandatory flag and no
	 * column with a required form field has a null raw value; columns without a form field are
	 * ignored. For example, all required fields filled but no mandatory flag anywhere still gives
	 * false. The break exits only the current row's loop, at a point where the result is already
	 * false.
	 */
	protected void updateSaveState() {


		boolean enabled = true;
		boolean hasMandatoryFields = false;
		boolean hasNullEntries  = false;

		Form form = this.getForm();

		for (Iterator i = this.event.rows.iterator(); i.hasNext();){
			for (Iterator ii = ((Record)i.next()).fields.iterator(); ii.hasNext();){
				DataField f = (DataField)ii.next();

				String columnName = f.getName();
				boolean  mandatory = f.isMandatory();

				if (mandatory){
					hasMandatoryFields =true;
				}
				Form.FormField field = form.getField(columnName);

				if (field==null) continue;

				if (field.isRequired()){
					if (f.getRawValue()==null) {

						enabled=false;
						hasNullEntries = true;

						break;
					}	
				}
			}
		}

		enabled = enabled && (!hasNullEntries) && (hasMandatoryFields);

		this.updateButtons(enabled);


	}
	@Override
	public void onEventChanged(FormControl target) {
		this.updateSaveState();
	}
}
