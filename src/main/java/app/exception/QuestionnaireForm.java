/*
 * Shows a questionnaire for an occurrence record as a panel of input widgets with a back button in
 * the footer. The constructor first loads the Form definition for the record's EXCEPTIONTYPE and
 * the record's dynamic question pages, then builds the layout, and it must keep that order because
 * the center panel reads both. Each active form field that also exists on the first page record
 * gets a widget chosen from the field's flags. Each widget's current text is stored in
 * answerValues under the field's translated label, then kept current through onFieldChanged or a
 * per-field DataFieldListener. The back button fires the change listener.
 */
package app.exception;

import api.DataField;
import api.RecordSet;
import api.DataFieldListener;
import api.ValueLookup;
import api.Record;
import api.Session2;

import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.Form;
import app.model.FormContainer;
import app.model.FormListener;

import app.pdf.DateTimeInput;

import com.iw.mobile.ColorPalette;

import graphics.Colors;

import ui.Action;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionnaireForm extends Panel implements FormListener {

	/**
	 * Added to the questionnaire type to build both the cache key and the Form key, e.g. type 3
	 * gives 10003.
	 */
	public static int idBase = 10000;

	private int idOffset = idBase;
	private ComponentFactory2 componentFactory = new ComponentFactory2();
	private Session2 context = null;
	private HashMap<String, Object> answers = null;
	private boolean editable = false;
 	private ArrayList<OccurrenceRecord> questions = new ArrayList<OccurrenceRecord>();
	private RecordSet pages = null;
	private Form questionnaire = null;
	private HashMap<String, DateTimeInput> fieldWidgets = new HashMap<String, DateTimeInput>();
	private static Long formId = 1720l;
	/**
	 * Shared by every instance and keyed by idBase plus type; a null Form is cached too, so later
	 * lookups return null without retrying until resetCache runs.
	 */
	private static HashMap<Integer,Form> formCache = new HashMap<Integer,Form>();
	/**
	 * Keyed by translated label in form field order; two fields with the same label share one
	 * entry, and the later write wins.
	 */
	private LinkedHashMap<String, String> answerValues = new LinkedHashMap<String, String>();
	private Button2 backButton;
	private Panel centerPanel;
	private Action changeListener = null;
	private OccurrenceRecord record; 
	private Action backListener = null;

	public QuestionnaireForm(
		Session2 context,
		ComponentFactory2 componentFactory,
		HashMap<String, Object> answers,
		OccurrenceRecord record,
		boolean editable 
	) throws Exception {
		this.context = context;
		this.componentFactory = componentFactory;
		this.answers = answers;
		this.record = record;
		this.editable = editable;
		setScrollableY(false);
		loadQuestionnaire();
		initLayout();
		onInit();
	}

	private void notifyListener(){
		getChangeListener().fire(null);
	}

	/**
	 * Replacing the map makes the next getQuestionnaire call build each Form again.
	 */
	public static void resetCache(){
		formCache = new HashMap<Integer,Form>();
	}

	private Panel buildCenterPanel() {
		Panel contentPanel = new Panel(new BoxLayout(2));
		contentPanel.setVisible(true);
		contentPanel.getStyle().setBackground(Colors.lightGray);
		contentPanel.getStyle().setWidth(150);
		// Only the first page record supplies field values.
		Record params = pages.records.get(0);
		for(Map.Entry<String, Form.FormField> entry: questionnaire.getFields().entrySet()) {
			String key = entry.getKey();

			// Form fields with no matching attribute on the record get no widget.
			if(!ComponentFactory.hasField(params, key)) continue;

			DataField attribute = params.getField(key);

			Form.FormField fieldData = entry.getValue();

			String label = fieldData.getTranslation();

			if(!fieldData.isActive2()) continue;

			Panel fieldPanel = null;

			// The first matching flag picks the widget, so a field with options is always a text
			// entry form even if it also has a minimum value.
			if(fieldData.hasOptions()) {
				String filter = entry.getValue().getKeyFormat();                    
                fieldPanel = componentFactory.createEntryFormWithText(
                    context,
                    label,
                    attribute, 
                    filter,
                    fieldData.isRequired()
                );
            } else if(fieldData.isMapped()) {
                fieldPanel = componentFactory.createEditField(label, attribute, fieldData.isEnabled());
            } else if(fieldData.getMinValue() != null) {
				fieldPanel = componentFactory.createDatePicker(label,attribute);
				// Stored by attribute name so the listener below can read this picker's text when
				// the value changes.
				fieldWidgets.put(attribute.getName(),(DateTimeInput)fieldPanel);
				attribute.addListener(new DataFieldListener(){
					@Override
					public void onValueChanged(DataField field) {
						String fieldName =field.getName();
						// The label is looked up again on each change so the answer lands under
						// the same key used at build time.
						String fieldLabel = questionnaire.getFields().get(field.getName()).getTranslation();
						String value = fieldWidgets.get(fieldName).getDateField().getText();
						answerValues.put(fieldLabel, value);
					};
				});
            }  else if(fieldData.isReadOnly()) {
                fieldPanel = componentFactory.createCheckBoxPanel(label,attribute, fieldData.isEnabled());
            } else {
				if(fieldData.isCounted()){
					try {
						ValueLookup options = fieldData.createLookup();
						fieldPanel = componentFactory.createEntryForm(
							context,
							label, 
							attribute, 
                            options,
                            fieldData.isRequired()
						);
					} catch(Exception exception){
						exception.printStackTrace();
						fieldPanel = null;
					}
                       
				} else {
                   fieldPanel = componentFactory.createTextBox(label,attribute, fieldData.isEnabled());
                }
            }
            contentPanel.add(fieldPanel);
			// FormContainer widgets record their initial text and register this form for later
			// edits; date pickers record only their initial text here, since their edits come
			// through the attribute listener; other widgets record nothing.
			if(fieldPanel instanceof FormContainer){
				answerValues.put(label,((FormContainer)fieldPanel).getTextField().getText());
				((FormContainer)fieldPanel).addListener(this);
			} else if (fieldPanel instanceof DateTimeInput){
				String value = ((DateTimeInput)fieldPanel).getDateField().getText();
				answerValues.put(label,value);
			}    
		}

		// The record receives the collected answers as both its initial and its current values.
		record.setInitialValues(answerValues);
		record.setCurrentValues(answerValues);

		// In read-only mode each direct child of the panel is disabled.
		if(!editable){
			for(int i = 0; i < contentPanel.getComponentCount(); i++){
				contentPanel.getComponent(i).setEnabled(false);
			}
		}
		
		return contentPanel;
	}

	private Panel buildFooter(){
		backButton = buildBackButton();
		ArrayList <Button2> buttons = new ArrayList<Button2>(); 
		buttons.add(backButton);
		// One row, with one column per button.
		Panel footerPanel = new Panel(new GridLayout(1,buttons.size()));
		footerPanel.getPadding().setInsets(10,10,10,10);
		for(Button2 b: buttons){
			footerPanel.addComponent(b);
		}
		return footerPanel;

	}

	private Button2 buildBackButton(){
		Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBackground(ColorPalette.colorForestGreen);
        style.setForeground(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon btnIcon = IconFactory.createIcon('\ue5c4', style).setSize(100);
        Button2 button = new Button2("Voltar",btnIcon);
		button.setIconPosition(2);
		Style pressedStyle = button.getPressedStyle();
        pressedStyle.setBorder(Font.createEmptyBorder(64, 0, 8));
        pressedStyle.setForeground(ColorPalette.colorForestGreen);
        pressedStyle.setBackground(Colors.lightGray);
		Style focusedStyle = button.getFocusedStyle();
		focusedStyle.setBorder(Font.createEmptyBorder(64, 0, 8));
        focusedStyle.setForeground(Colors.lightGray);
        focusedStyle.setBackground(Colors.lightGray);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
               notifyListener();
            }
        });
        return button;
	}
	
	/**
	 * Returns the cached Form for idBase plus key, creating and caching it with formId on first
	 * use.
	 */
	public static Form getQuestionnaire(Session2 context, int key){
		int idKey = idBase + key;
		if(!formCache.containsKey(idKey)){
			Form f = Form.createWithKey(context, formId,idKey);
			formCache.put(idKey,f);
		}
		return formCache.get(idKey);
	}
	private void initLayout() {
		setLayout(new BorderLayout());
		add("Center", centerPanel = buildCenterPanel());
		add("South", buildFooter());
    }

    private void onInit() {
	}

	private void loadQuestionnaire() throws Exception{
		OccurrenceRecord accidentRecord = record;
		// EXCEPTIONTYPE must hold a non-null Integer, because it is unboxed into the int key.
		Integer type = (Integer)accidentRecord.getValue("EXCEPTIONTYPE");
		questionnaire = getQuestionnaire(context,type);
		// A type with no Form configuration aborts construction.
		if(questionnaire==null){
			throw new Exception("Configura\u00e7\u00e3o question\u00e1rio n\u00e3o encontrada");
		}
		pages = accidentRecord.getDynamicQuestions();
	}

	@Override
	public void onFieldChanged(FormContainer fieldPanel) {
		try{
			// Any failure, such as a field missing from the form, is swallowed, and no answer is
			// recorded.
			String label = questionnaire.getFields().get(fieldPanel.getAttribute().getName()).getTranslation();
			String value =  fieldPanel.getTextField().getText();
			answerValues.put(label,value);
		} catch(Exception ex){}  
	}

	/**
	 * @return the change listener
	 */
	public Action getChangeListener() {
		return changeListener;
	}

	/**
	 * @param listener the change listener to set
	 */
	public void setChangeListener(Action listener) {
		this.changeListener = listener;
	}

	/**
	 * The panel is rebuilt only when the editable flag changes; otherwise the new factory is
	 * ignored. A rebuild runs buildCenterPanel again, which re-registers listeners and hands the
	 * record a fresh set of initial values.
	 */
	public void updateForm(
			ComponentFactory2 componentFactory,
			boolean editable
	){
		if(this.editable!=editable){			
			this.componentFactory = componentFactory;
			this.editable = editable;
			add("Center", centerPanel = buildCenterPanel());
			revalidate();
		}	
	}

	public void setBackListener(Action listener){
		this.backListener = listener;
	}

}
