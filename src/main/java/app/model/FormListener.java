package app.model;

/**
 * Receives the container each time FormPanel.notifyListeners runs.
 */
public interface FormListener{
	public void formChanged(FormContainer e);
}
