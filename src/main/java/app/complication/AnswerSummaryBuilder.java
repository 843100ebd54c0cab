package app.complication;

import api.DataField;
import api.Record;
import api.Session2;

import app.format.DateFormatter2;

import app.model.CacheManager;
import app.model.ComponentFactory2;
import app.model.Form;

import com.iw.mobile.ColorPalette;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.BoxLayout;

import ui.Button2;
import ui.Component;
import ui.Panel;

import java.util.Date;
import java.util.Iterator;

public class AnswerSummaryBuilder {

	private Session2 database = null;
	private ComponentFactory2 labelFactory = null;
	private Record answers = null;
	private Form questionnaire = null;

	public AnswerSummaryBuilder(Session2 database, ComponentFactory2 labelFactory, Record answers, Form questionnaire) {
		this.database = database;
		this.labelFactory = labelFactory;
		this.answers = answers;
		this.questionnaire = questionnaire;
	}

	/**
	 * Get an answer value by its key
	 * 
	 * @param key The informed key for the answer
	 * @param parentKey not used
	 * @return the value of the answer, or null when there is none
	 */
	public Object lookupAnswer(String key, Object parentKey) {
		// Keys are upper-cased before lookup, so record fields are matched in upper case.
		DataField field = answers.getDataField(key.toUpperCase());
		return field != null ? field.getValue() : null;
	}

	public Panel buildSummary() {	
		// Create header according to the questionnaire configuration
		Panel container = new Panel(BoxLayout.createDefault());
		StringBuilder text = new StringBuilder();
		// Fields are listed in the order of the form's field map. Inactive fields and fields with
		// no data in the answers are left out, and each one adds a line of the form "translation:
		// value".
		for (Iterator<String> i = questionnaire.getFields().keySet().iterator(); i.hasNext();) {
			String id = i.next();
			Form.FormField field = questionnaire.getField(id);
			if (field.isActive2()) {
				DataField dataField = answers.getDataField(id.toUpperCase());
				if (dataField == null) {
					// Skip entries without values
					continue;
				}
				// A null value becomes an empty string instead of display text. Option and date
				// fields then replace the text from the raw value.
				String value = dataField.getValue() == null ? "" : dataField.getDisplayText();
				if (field.hasOptions()) {
					// Get text with constant value
					value = CacheManager.getConstantValue(database, field.getKeyFormat(), ((Integer) dataField.getValue()));
				} else if (dataField.getType().equalsIgnoreCase("Date") && dataField.getValue() != null) {
					// Dates show as day/month/year followed by 24-hour time with seconds.
					value = (new DateFormatter2("dd/MM/yyyy HH:mm:ss")).format((Date) dataField.getValue());
				}
				text.append(field.getTranslation());
				text.append(": ");
				// Append field value
				text.append(value);
				text.append("\n");
			}
		}
		Panel textField = labelFactory.createTextField(text.toString());
		final int white = Colors.white;
		final int teal = ColorPalette.colorTeal;
		// Styling goes to the first child of the panel the factory returns, so that panel must
		// hold at least one component.
		textField.getComponent(0).getStyle().setBackground(teal);
		textField.getComponent(0).getStyle().setForeground(white);
		textField.getComponent(0).getStyle().setAlpha(255);
		// Add the tip with the message to tap
		Panel placeholder = new Panel(new BorderLayout());
		placeholder.addWithConstraint("Center", textField);
		Component button = new Button2("Toque para selecionar");
		button.getStyle().setBackground(white);
		// An alpha of 0 leaves the button background see-through over the text field.
		button.getStyle().setAlpha(0);
		placeholder.addWithConstraint("North", button);
		container.add(placeholder);
		return container;
	}

}
