package app.prescription2;

/**
 * Listener that accepts a form control.
 */
public interface ResultListener 
{
	/**
	 * Reports to onEventChanged, its only abstract method, so a lambda can implement the interface.
	 */
	public default void accept(FormControl formControl) { onEventChanged(formControl); }
	
	// The names some listeners implement or are called by.
	public abstract void onEventChanged(FormControl formControl);

	public default void onResult(FormControl formControl) { accept(formControl); }

}
