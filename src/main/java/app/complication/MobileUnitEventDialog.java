/*
 * Shows a write-off dialog for an Intercurrence owner and hands the answers back to it. The
 * constructor fetches a cached form configuration, copies the owner's first record into fieldList,
 * and builds a scrolling column of question widgets, a free-text field and a Voltar/Ok button row.
 * The CAP_INTERC_WRITEOFF_QUESTION system parameter picks the questions, and each active one is
 * cleared and named in writeOffFields. Ok validates, then calls owner.close. The IDMOBILEUNITEVENT
 * question opens an IntercurrenceSelectionScreen whose back action copies the chosen id back.
 */
package app.complication;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.Session2;
import api.ValueLookup;

import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.Form;
import app.model.Form.FormField;
import app.model.FormContainer;
import app.model.FormListener;
import app.model.FormPanel;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import ui.Action;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Only the IDMOBILEUNITEVENT entry form registers this as listener, so onFieldAction fires for
 * that question alone.
 */
public class MobileUnitEventDialog extends StatusPanel implements FormListener {

	private ComponentFactory2 componentFactory = null;
	private Session2 session = null;
	private HashMap<String, Object> params = null;
	private boolean readOnly = false;
	private ArrayList<Intercurrence> actions = new ArrayList<Intercurrence>();
	private Intercurrence owner = null;
	/**
	 * Working copy of the owner's first record; widgets write into its fields, and Ok passes it to
	 * owner.close.
	 */
	private Record fieldList = null;
	private Form config = null;
	/**
	 * Bound to the trailing Texto edit field; Ok refuses to go on while its text is null or blank.
	 */
	private DataField textField = new DataField("TEXT","String", "");
	/**
	 * Names of the active question fields, in parameter order; a name stays listed even if its
	 * widget could not be built.
	 */
	private ArrayList<String> writeOffFields = new ArrayList<String>();
	/**
	 * Stays null unless the IDMOBILEUNITEVENT question is active; then holds the events offered by
	 * the selection screen.
	 */
	private RecordSet unitEvents = null;
	private boolean submitted = false;

	private Panel fieldsPanel;
	private Button2 backButton;
	private Button2 okButton;
	
	private Action callback = null;
	
	// Loaded forms, keyed by the form number
	private static HashMap<Integer, Form> configCache = new HashMap<Integer, Form>();
	
	/**
	 * loadConfiguration must run before buildLayout, because buildCenterPanel reads config; a
	 * missing configuration throws out of the constructor.
	 */
	public MobileUnitEventDialog(Session2 session, String title, ComponentFactory2 parameters, HashMap<String, Object> params, Intercurrence owner, boolean readOnly) throws Exception {
		setTitle(title);
		this.session = session;
		this.componentFactory = new ComponentFactory2();
		this.params = params;
		this.owner = owner;
		this.readOnly = readOnly;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		loadConfiguration();
		buildLayout();
		afterLayout();
	}
	
	/**
	 * Copies each field of the owner's first record into new DataField objects, so setValue on
	 * them leaves the owner's record fields alone.
	 */
	private void loadConfiguration() throws Exception {
		
		Record record = owner.getRecord().records.get(0);

		this.fieldList = new Record();
		for (DataField f : record.fields) {
			fieldList.add(new DataField(f.getName(), f.getType(), f.getValue()));
		}
		
		if ((config = getConfig(session, 1695L, 1)) == null)
			throw new Exception("Configura\u00e7\u00e3o n\u00e3o encontrada");
	}
	
	private void closeDialog() {
		getBackAction().actionPerformed(null);
	}
	
	private Panel buildCenterPanel() {
		Panel panel = new Panel(new BoxLayout(2));
		panel.setScrollable(true);
		panel.getStyle().setBgColor(Colors.lightGray);
		panel.getStyle().setBgTransparency(150);
		
		// Defaults to -1, which means no questions, so only the Texto field is shown. The value is
		// uppercased before splitting, e.g. a|idmobileunitevent yields A and IDMOBILEUNITEVENT.
		String actionQuestions = CacheManager.getSystemParameter(session, "CAP_INTERC_WRITEOFF_QUESTION", "-1").toUpperCase();
		
		// Builds a fresh copy of the owner's record and makes it fieldList, replacing the copy
		// from loadConfiguration; the widgets below bind to these fields.
		Record aux = new Record();
		
		for (DataField f : owner.getRecord().records.get(0).fields) {
			aux.add(new DataField(f.getName(), f.getType(), f.getValue()));
		}
		this.fieldList = aux;

		// The parameter lists the question fields to show, separated by "|"
		if (!"-1".equals(actionQuestions)) {
			StringTokenizer st = new StringTokenizer(actionQuestions, "|");
			while (st.hasMoreTokens()) {
				String questionName = st.nextToken();
				
				// Tokens naming no field of the record get no widget.
				if (!ComponentFactory.hasField(aux, questionName))
					continue;
				
				DataField field = aux.getField(questionName);
				FormField configField = config.getField(questionName);
				String label = configField.getTranslation();

				// Inactive fields get no widget, keep their value and are not reported as
				// write-off fields.
				if (configField.isActive2()) {
					// Active questions start empty so the user answers them afresh.
					field.setValue(null);
					writeOffFields.add(questionName);

					// With events available this question becomes a tappable entry form handled by
					// onFieldAction; with none, a plain text box. Either way the generic widget
					// choice below is bypassed.
					if (questionName.equalsIgnoreCase("IDMOBILEUNITEVENT")) {
						unitEvents = loadMobileUnitEvents();
						
						if (unitEvents != null && unitEvents.records.size() > 0) {
							FormPanel entryForm = componentFactory.createEntryFormWithText(session, label, field, null, configField.isRequired());
							panel.add(entryForm);
							entryForm.addListener(this);
							continue;
						} else  {
							panel.add(componentFactory.createTextBox(label, field, configField.isEnabled()));
							continue;
						}
					}

						
					// The first matching test picks the widget: options, then mapped, then a
					// minimum value, then counted, else a text box; e.g. a field with options and
					// a minimum value gets the entry form, not a date picker.
					if (configField.hasOptions()) {
						String keyFormat = configField.getKeyFormat();
						FormPanel entryForm = componentFactory.createEntryFormWithText(session, label, field, keyFormat, configField.isRequired());
						panel.add(entryForm);
					} else if (configField.isMapped()) {
						panel.add(componentFactory.createEditField(label, field, configField.isEnabled()));
					} else if (configField.getMinValue() != null) {
						panel.add(componentFactory.createDatePicker(label, field));
					} else if (configField.isCounted()) {
						try {
							ValueLookup lookup = configField.createLookup();
							panel.add(componentFactory.createEntryForm(session, label, field, lookup, configField.isRequired()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						panel.add(componentFactory.createTextBox(label, field, configField.isEnabled()));
					}
				}
			}
		}

		// Added whatever the parameter says, always as the last row.
		panel.add(componentFactory.createEditField("Texto", textField, true));
		
		return panel;
	}

	private Panel buildButtonPanel() {
		backButton = buildBackButton();
		okButton = buildOkButton();

		ArrayList<Button2> buttons = new ArrayList<Button2>();
		buttons.add(backButton);
		buttons.add(okButton);
		
		Panel buttonPanel = new Panel(new GridLayout(1, buttons.size()));
		buttonPanel.getAllStyles().setPadding(10, 10, 10, 10);
		for (Button2 button : buttons) buttonPanel.addComponent(button);
		
		return buttonPanel;
	}
	
	/**
	 * Green icon and text, light-gray background when pressed or disabled; a click runs
	 * onOkClicked.
	 */
	private Button2 buildOkButton() {
        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        
        Icon icon = IconFactory.createMaterial('\uE876', style).scaled(100);
        Button2 button = new Button2("Ok", icon);
        button.setTextPosition(2);
        
        Style labelStyle = button.getPressedStyle();
        labelStyle.setBorder(Font.createBorder(64, 0, 8));
        labelStyle.setFgColor(ColorPalette.colorForestGreen);
        labelStyle.setBgColor(Colors.lightGray);
        
        Style disabledStyle = button.getDisabledStyle();
        disabledStyle.setBorder(Font.createBorder(64, 0, 8));
        disabledStyle.setFgColor(Colors.lightGray);
        disabledStyle.setBgColor(Colors.lightGray);
   
        button.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent evt) {
				onOkClicked();
			}
		});

        return button;
	}
	
	/**
	 * Styled like Ok; a click closes the dialog through the back action without calling
	 * owner.close.
	 */
	private Button2 buildBackButton() {
        Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        
        Icon icon = IconFactory.createMaterial('\uE5C4', style).scaled(100);
        Button2 button = new Button2("Voltar", icon);
        button.setTextPosition(2);
        
        Style labelStyle = button.getPressedStyle();
        labelStyle.setBorder(Font.createBorder(64, 0, 8));
        labelStyle.setFgColor(ColorPalette.colorForestGreen);
        labelStyle.setBgColor(Colors.lightGray);
        
        Style disabledStyle = button.getDisabledStyle();
        disabledStyle.setBorder(Font.createBorder(64, 0, 8));
        disabledStyle.setFgColor(Colors.lightGray);
        disabledStyle.setBgColor(Colors.lightGray);
   
        button.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent evt) {
				closeDialog();
			}
		});

        return button;
	}

	/**
	 * Checks run in order: blank text shows message 6018 and stops; then a flagged but unchosen
	 * mobile unit event shows 6482 and stops; otherwise owner.close decides. Example:
	 * MOBILEUNITEVENT text 1 with IDMOBILEUNITEVENT null stops at 6482.
	 */
	private void onOkClicked() {

		if ((textField.getText() == null) || (textField.getText().trim().length() == 0)) {
			MessageBox.showMessageWithArgument(MessageType.INFORMATION, DialogOptions.OK, 6018, "Texto");
			return;
		}

		// Set before the mobile unit check, so it stays true even when that check stops the
		// submission.
		submitted = true;
	
		// A mobile unit event was flagged but none was chosen
		if ((fieldList.getField("IDMOBILEUNITEVENT") != null) 
				&& (fieldList.getField("MOBILEUNITEVENT") != null)
				&& fieldList.getField("MOBILEUNITEVENT").getValue() != null
				&& (fieldList.getField("MOBILEUNITEVENT").getText().equals("1"))
				&& (fieldList.getField("IDMOBILEUNITEVENT").getValue() == null)) {
			MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6482);
			return;
		}

		// The dialog closes only when owner.close returns true; on false it stays open with the
		// entered values.
		if (owner.close(getFieldList(), textField.getText(), writeOffFields)) {
			getBackAction().actionPerformed(null);
		}
		
	}
	
	/**
	 * Static cache shared by every dialog and keyed by quantity alone, so configName only matters
	 * on the first call for a quantity; a null result is stored too, and later calls with that
	 * quantity return null without loading again.
	 */
	public static Form getConfig(Session2 session, Long configName, int quantity) {

		if (!configCache.containsKey(quantity)) {
			Form form = Form.createWithKey(session, configName, quantity);
			configCache.put(quantity, form);
		}
		
		return configCache.get(quantity);
	}

	/**
	 * Queries CapMobileUnitAdm by the owner's IDADMISSION, then calls GetMobileUnitEvent with the
	 * first admission's ID. No admission or any exception gives an empty RecordSet; the service
	 * result is returned as is, so the caller also checks for null.
	 */
	private RecordSet loadMobileUnitEvents() {
		
		try {
			RecordSet result = new RecordSet();
			Record queryRecord = new Record();
			queryRecord.add(new DataField("IDAdmission", "Long", (Long) owner.getValue("IDADMISSION")));
			result.add(queryRecord);
			RecordSet admissions = ComponentFactory.query(session, "CapMobileUnitAdm", new RecordSet(), result, null);
			
			if (admissions != null && admissions.records.size() > 0) {
				RecordSet request = new RecordSet();
				Record requestRecord = new Record();
				requestRecord.add(new DataField("IDMobileUnitAdm", "Long", (Long) admissions.records.get(0).getField("ID").getValue()));
				request.add(requestRecord);
				RecordSet ds = ComponentFactory.callService(session, "BOGetCapExec", "NetGetExeCareProgram", "GetMobileUnitEvent", new RecordSet(), request);
				return ds;
			} else {
				return new RecordSet();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new RecordSet();
		}
	}

	/**
	 * Only the center panel scrolls, since the dialog itself is non-scrollable; the button row
	 * stays at the south edge.
	 */
	private void buildLayout() {
		Panel contentPanel = getContentPane();
		contentPanel.setLayout(new BorderLayout());
		
		fieldsPanel = buildCenterPanel();
		contentPanel.addWithConstraint("Center", fieldsPanel);
		contentPanel.addWithConstraint("South", buildButtonPanel());
	}
	
	private void afterLayout() {
	}
		
	public void setCallback(Action action) {
		callback = action;
	}

	/**
	 * Only FormPanel containers open the selection screen, titled with the configured translation
	 * of the tapped field and listing unitEvents.
	 */
	@Override
	public void onFieldAction(FormContainer container) {
		final String fieldName = container.getAttribute().getName();
		String translation = config.getField(fieldName).getTranslation();
		if (container instanceof FormPanel) {
			try {
				
				final IntercurrenceSelectionScreen selection = new IntercurrenceSelectionScreen(session, translation, componentFactory, unitEvents);
				selection.setBackAction(new Action(translate("TT_Back")) {					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Returns to this dialog first, then copies the picked id into the field,
						// the owner and the values OK sends; with no pick the current value is kept.
						MobileUnitEventDialog.this.showBack();
						if (selection.getSelectedId() != null) {
							container.getTextField().setText("" + selection.getSelectedId());
							owner.setValue("IDMOBILEUNITEVENT", selection.getSelectedId());
							fieldList.getField("IDMOBILEUNITEVENT").setValue(selection.getSelectedId());
						}
					}
				});
				selection.setCallback(this.getBackAction());
				selection.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the live fieldList, the same object passed to owner.close.
	 */
	public Record getFieldList() {
		return fieldList;
	}
}
