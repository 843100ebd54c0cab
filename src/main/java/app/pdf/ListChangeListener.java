/*
 * Callback that SelectionList.notifyListeners invokes, passing the list that changed.
 */
package app.pdf;

public interface ListChangeListener{
    public abstract void onListChanged(app.pdf.SelectionList parent);
}
