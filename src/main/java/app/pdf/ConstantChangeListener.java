/*
 * Callback that ConstantCombo.notifyListeners calls with the combo after a selection changes.
 */
package app.pdf;

public interface ConstantChangeListener
{
    public abstract void onChanged(ConstantCombo combo);
}
