/*
 * Builds a screen that shows one questionnaire's questions for an owner record and lets the user
 * view or edit the answers. The constructor runs its steps in a fixed order: it picks a component
 * factory, loads the form configuration and the answer structure, then builds the layout. Forms
 * are kept in a static map that all instances share, keyed by idOffset plus the questionnaire id,
 * until clearCache empties it. Each active field gets one input component, and every component is
 * disabled when the screen is not editable. The button row holds back, plus save when editing a
 * record whose owner already has an id; setEditMode rebuilds both panels when the flag changes.
 */
package app.complication;

import api.DataField;
import api.ValueLookup;
import api.Record;
import api.RecordSet;
import api.Session2;

import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.Form;

import com.iw.mobile.ColorPalette;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import events.ActionEvent;
import events.ActionListener;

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
import java.util.Iterator;
import java.util.Map;

public class QuestionnaireScreen extends Panel {

	// Offset added to the classification id to build the cached form key
	public static int idOffset = 10000;
	/**
	 * Passed to Form.createWithKey for every form, so all cached forms share this classification
	 * value.
	 */
	private static Long classifId = 1104L;
	/**
	 * Static and shared by every screen; entries stay until clearCache replaces the map.
	 */
	private static HashMap<Integer, Form> formCache = new HashMap<Integer, Form>();
	// Predefined components
	private Button2 backButton = null;
	private Button2 saveButton = null;
	private Panel questionPanel = null;
	
	private int firstId = idOffset;
	private String title = null;
	private ArrayList<Long> selectedIds = new ArrayList<Long>();
	
	private ComponentFactory2 componentFactory = null;
	private Session2 database = null;
	private HashMap<String, Object> params = null;
	private boolean editable = false;
	private ArrayList<Intercurrence> handlers = new ArrayList<Intercurrence>();
	private RecordSet structure = null;
	private Form form = null;
	private Panel layout = new Panel(new BorderLayout());
	private Action callback = null;
	private Action dialog = null;
	private Intercurrence owner;

	public QuestionnaireScreen(Session2 database, ComponentFactory2 componentFactory,
			HashMap<String, Object> params, Intercurrence owner, String title,
			ArrayList<Long> selectedIds, boolean editable) throws Exception {
		this.database = database;
		this.params = params;
		this.owner = owner;
		this.title = title;
		this.selectedIds = selectedIds;
		this.editable = editable;
		// Editing a record that already has an id gets a fresh ComponentFactory2 instead of the
		// caller's factory; setEditMode applies the same rule.
		if (editable && owner.getId() != null) {
			this.componentFactory = new ComponentFactory2();
		} else {
			this.componentFactory = componentFactory;
		}
		setOpaque(false);
		// loadQuestionnaire must run before buildLayout because buildQuestionPanel reads form and
		// structure; an exception here aborts construction.
		loadQuestionnaire();
		buildLayout();
		afterInit();
	}
		
	/**
	 * setDialog must have been called before the back button is pressed, since the dialog action
	 * performs the navigation.
	 */
	private void goBack() {
		getDialog().perform(null);
	}
		
	/**
	 * Forms are created again on the next getForm call for each key.
	 */
	public static void clearCache() {
		formCache = new HashMap<Integer, Form>();
	}

	private Panel buildQuestionPanel() {
		Panel questionPanel = new Panel(new BoxLayout(2));
		questionPanel.setOpaque(true);
		questionPanel.getStyle().setForeground(Colors.lightGray);
		questionPanel.getStyle().setAlpha(150);
		// Only the first record of the structure is read, so the structure must hold at least one
		// record.
		Record record = structure.records.get(0);
		
		for (Iterator<Map.Entry<String, Form.FormField>> i = form.getFields().entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Form.FormField> entry = i.next();
			String key = entry.getKey();
			// Form fields with no matching data field in the record get no component.
			if (!ComponentFactory.hasField(record, key)) {
				continue;
			}
			DataField field = record.getDataField(key);
			Form.FormField formField = entry.getValue();
			String translation = formField.getTranslation();
			// The first matching check decides the component: options, then mapped, then a min
			// value (date picker), read-only (checkbox), counted (lookup entry) and finally a text
			// box. For example, a field with both options and a min value becomes an entry form
			// with text.
			if (formField.isActive2()) {
				if (formField.hasOptions()) {
					String keyFormat = formField.getKeyFormat();
					questionPanel.addComponent(componentFactory
							.createEntryFormWithText(database, translation, field, keyFormat, formField.isRequired()));
				} else if (formField.isMapped()) {
					questionPanel.addComponent(componentFactory.createEditField(translation, field, formField.isEnabled()));
				} else if (formField.getMinValue() != null) {
					questionPanel.addComponent(componentFactory.createDatePicker(translation, field));
				} else if (formField.isReadOnly()) {
					questionPanel.add(componentFactory.createCheckBoxPanel(translation, field, formField.isEnabled()));
				} else if (formField.isCounted()) {
					// If the lookup cannot be created, the stack trace is printed and the field is
					// left out of the panel.
					try {
						ValueLookup lookup = formField.createLookup();
						questionPanel.addComponent(componentFactory
								.createEntryForm(database, translation, field, lookup, formField.isRequired()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					questionPanel.addComponent(componentFactory.createTextBox(translation, field, formField.isEnabled()));
				}
			}
		}
		// Check edit mode
		if (!editable) {
			//Disable components
			for (int i = 0; i < questionPanel.getComponentCount(); i++) {
				// In view mode every component added above is disabled rather than removed, so
				// answers stay visible.
				questionPanel.getComponent(i).setEnabled(false);
			}
		}
		return questionPanel;
	}
	
	private Panel buildButtonPanel() {
		// A save button exists only when editing a record whose owner has an id; otherwise the row
		// holds just the back button.
		if (editable && owner.getId() != null) {
			// Save button only when editing an existing record
			saveButton = createSaveButton();
		}
		backButton = createBackButton();
		ArrayList<Button2> buttons = new ArrayList<Button2>();
		buttons.add(backButton);
		if (editable && owner.getId() != null) {
			buttons.add(saveButton);
		}
		// One row with one column per button, so the grid has one or two columns.
		Panel buttonPanel = new Panel(new GridLayout(1, buttons.size()));
		buttonPanel.getLayout().setMargins(10, 10, 10, 10);
		for (Button2 button : buttons) {
			buttonPanel.add(button);
		}
		return buttonPanel;
	}
	
	private Button2 createBackButton() {
		// Base button style
		Style normalStyle = StyleFactory.getInstance().getStyle("Button");
		normalStyle.setForeground(ColorPalette.colorForestGreen);
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setBorderRadius(4);
		Icon backIcon = IconFactory.createIcon('\ue5c4', normalStyle).setSize(100);
		Button2 button = new Button2("Voltar", backIcon);
		button.setAlignment(2);
		normalStyle = button.getNormalStyle();
		normalStyle.setBorder(Font.createBorder(64, 0 ,8));
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setForeground(Colors.lightGray);
		Style hoverStyle = button.getHoverStyle();
		hoverStyle.setBorder(Font.createBorder(64, 0, 8));
		hoverStyle.setBackground(Colors.lightGray);
		hoverStyle.setForeground(Colors.lightGray);
		// Pressing back only delegates to goBack and saves nothing.
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent a) {
				goBack();
			}
			
		});
		return button;
	}

	private Button2 createSaveButton() {
		// Base button style
		Style normalStyle = StyleFactory.getInstance().getStyle("Button");
		normalStyle.setForeground(ColorPalette.colorForestGreen);
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setBorderRadius(4);
		Icon saveIcon = IconFactory.createIcon('\ue163', normalStyle).setSize(100);
		Button2 button = new Button2("Salvar", saveIcon);
		button.setAlignment(2);
		normalStyle = button.getNormalStyle();
		normalStyle.setBorder(Font.createBorder(64, 0 ,8));
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setForeground(Colors.lightGray);
		Style hoverStyle = button.getHoverStyle();
		hoverStyle.setBorder(Font.createBorder(64, 0, 8));
		hoverStyle.setBackground(Colors.lightGray);
		hoverStyle.setForeground(Colors.lightGray);
		button.addActionListener(new ActionListener() {

			// Saves through the owner with the title and selected ids given to the constructor.
			@Override
			public void actionPerformed(ActionEvent a) {
				// Save the answers
				owner.saveRecord(title, selectedIds, true);
			}
			
		});
		return button;
	}

	public static Form getForm(Session2 database, long id) {
		// The key is idOffset plus the id, e.g. id 5 gives 10005; the long id is narrowed to int
		// first.
		int key = idOffset + (int) id;
		// Each key is created once; a null form from createWithKey is cached too, so later lookups
		// keep returning null until clearCache.
		if (!formCache.containsKey(key)) {
			Form newForm = Form.createWithKey(database, classifId, key);
			formCache.put(key, newForm);
		}
		return formCache.get(key);
	}

	private void buildLayout() {
		setLayout(new BorderLayout());
		questionPanel = buildQuestionPanel();
		layout.addComponentWithConstraint("Center", questionPanel);
		layout.addComponentWithConstraint("South", buildButtonPanel());
		addComponentWithConstraint("Center", layout);
	}
	
	private void afterInit() {
	}

	private void loadQuestionnaire() throws Exception {
		// The owner's idInterClassif value must be a Long; its int value selects the form.
		Long questionnaireId = (Long) owner.getValue("idInterClassif");
		form = getForm(database, questionnaireId.intValue());
		if (form == null) {
			// The message is shown as is to whoever catches the exception from the constructor.
			throw new Exception("Configuração questionário não encontrada");
		}
		// Extract structure for answers
		structure = owner.getQuestions();
	}

	public Action getDialog() {
		return dialog;
	}
	
	public void setDialog(Action dialog) {
		this.dialog = dialog;
	}

	public void setEditMode(ComponentFactory2 componentFactory, boolean editable) {
		// The panel is rebuilt only when the edit flag actually changes. The factory choice
		// depends on the new flag and on the owner's id.
		boolean old = this.editable;
		if (old != editable) {
			if (editable && owner.getId() != null) {
				this.componentFactory = new ComponentFactory2();
			} else {
				this.componentFactory = componentFactory;
			}
			this.editable = editable;
			// The question panel is rebuilt so components are recreated with the new factory and
			// enabled state; the button row follows the same save-button rule.
			questionPanel = buildQuestionPanel();
			layout.addComponentWithConstraint("Center", questionPanel);
			layout.addComponentWithConstraint("South", buildButtonPanel());
			// Revalidation makes the layout pick up the panels placed into the center and south
			// slots again.
			revalidate();
		}
	}

	public void setCallback(Action callback) {
		this.callback  = callback;
	}

}
