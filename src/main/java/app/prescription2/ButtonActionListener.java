package app.prescription2;

import ui.event.ActionEvent;
import ui.event.ActionListener;

/**
 * Forwards an action to the owner together with the criteria fixed at creation.
 */
final class ButtonActionListener implements ActionListener
{
    private final PrescriptionWindow owner;
    private final Prescription criteria;

    /**
     * Private, so instances come only from create.
     */
    private ButtonActionListener(PrescriptionWindow owner, Prescription criteria)
    {
        this.owner = owner;
        this.criteria = criteria;
    }

    public static ActionListener create(PrescriptionWindow owner, Prescription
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
