/*
 * Callback that notifyListeners calls with the selector whenever its selection changes or is
 * cleared.
 */
package app.pdf;

public interface ItemSelectorListener {
	
	public void onChanged(ItemSelector itemselector);

}
