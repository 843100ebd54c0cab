/*
 * Adapts the panel's static toggle handler to the ActionListener interface, so one listener per
 * panel instance can be registered; callers obtain it only through create.
 */
package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards each click to ActivityFilterPanel.onAllItemsToggled, with the owner fixed at creation.
 */
final class ClickForwarder implements ActionListener {

    private final ActivityFilterPanel owner;

    private ClickForwarder(ActivityFilterPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ActivityFilterPanel owner) {
        return new ClickForwarder(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ActivityFilterPanel.onAllItemsToggled(this.owner, event);
    }
}
