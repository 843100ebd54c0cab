package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards each confirm event to ActivityFilterPanel.onMedsToggled, with the owner fixed at
 * creation.
 */
final class ConfirmForwarder implements ActionListener {

    private final ActivityFilterPanel owner;

    private ConfirmForwarder(ActivityFilterPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ActivityFilterPanel owner) {
        return new ConfirmForwarder(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ActivityFilterPanel.onMedsToggled(this.owner, event);
    }
}
