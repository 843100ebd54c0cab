/*
 * Holds the result of a selection form: the chosen value, its display text, selected and dirty
 * flags, the bound DataField and the text field that shows the text. A builder sets these after a
 * dialog closes and then calls notifyListeners, which passes the panel to each registered
 * FormListener so it can read the new state.
 */
package app.model;

import api.DataField;
import layouts.LayoutManager;
import ui.TextArea;
import ui.Panel;

import java.util.ArrayList;

public class FormPanel extends Panel implements FormContainer{
	private String text = null;
	private Object value = null;
	private DataField attribute = null;
	private TextArea textField = null;
	private boolean selected = false, dirty = false;
	private ArrayList<FormListener> listeners = new ArrayList<FormListener>();
	public FormPanel(){
		super();
	}
	public void setAttribute(DataField attribute) {
		this.attribute = attribute;
	}
	public DataField getAttribute() {
		return this.attribute;
	}
	public FormPanel(LayoutManager layout) {
		super(layout);
	}
	/**
	 * Resets only the attribute and the shown text; value, text and both flags keep their old
	 * values.
	 */
	public void clear() {
		if(attribute != null)
			 attribute.w(null);
		if(textField != null)
			textField.p8("");
	}
	public Object getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isSelected() {
		return selected;
	}

	public TextArea getTextField() {
		return textField;
	}
	/**
	 * Listeners run in the order added, and one added twice is called twice.
	 */
	public void notifyListeners(){
		for(FormListener listener : listeners){
			listener.formChanged(this);
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setTextField(TextArea textField) {
		this.textField = textField;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	/**
	 * setTextField must have been called first, since the text is also pushed into that field.
	 */
	public void setText(String text) {
		this.text = text;
		this.getTextField().p8(text);
	}

	public void addListener(FormListener listener){
		listeners.add(listener);
	}

}
