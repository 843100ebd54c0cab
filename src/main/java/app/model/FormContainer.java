/*
 * Exposes a form's bound attribute and text field and lets listeners subscribe to its changes.
 */
package app.model;

import api.DataField;
import ui.TextArea;

public interface FormContainer {
	public void addListener(FormListener listener);
	public DataField getAttribute();
	public TextArea getTextField();
}
