package app.model;

/**
 * Receives the container each time FormPanel.notifyListeners runs.
 * <p>
 * Listeners implement the change under one of several names (formChanged, valueChanged,
 * onFieldChanged, onFormEvent, onFieldAction, fieldChanged, onChange); each name hands on to the
 * next in turn, so a call under any name reaches the one the listener implements.
 */
public interface FormListener{
	public default void formChanged(FormContainer e) { valueChanged(e); }
	public default void valueChanged(FormContainer e) { onFieldChanged(e); }
	public default void onFieldChanged(FormContainer e) { onFormEvent(e); }
	public default void onFormEvent(FormContainer e) { onFieldAction(e); }
	public default void onFieldAction(FormContainer e) { fieldChanged(e); }
	public default void fieldChanged(FormContainer e) { onChange(e); }
	public default void onChange(FormContainer e) { formChanged(e); }
}
