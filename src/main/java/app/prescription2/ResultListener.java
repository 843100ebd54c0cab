package app.prescription2;

/**
 * Listener that accepts a form control.
 */
public interface ResultListener 
{
	/**
	 * This is its only abstract method, so a lambda can implement the interface.
	 */
	public abstract void accept(FormControl formControl);
	

}
