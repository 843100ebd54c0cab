/*
 * Forwards each action event it receives to the owning PrescriptionWindow's onCriteriaAction,
 * passing along the FormConfig fixed when the listener was created.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ButtonActionListener implements ActionListener
{
    private final PrescriptionWindow owner;
    private final FormConfig criteria;

    private ButtonActionListener(PrescriptionWindow owner, FormConfig criteria)
    {
        this.owner = owner;
        this.criteria = criteria;
    }

    /**
     * Returns the listener typed as the interface, so callers only ever see an ActionListener
     * bound to the given window and criteria.
     */
    public static ActionListener create(PrescriptionWindow owner, FormConfig
            criteria)
    {
        return new ButtonActionListener(owner, criteria);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        owner.onCriteriaAction(criteria, evt);
    }
}
