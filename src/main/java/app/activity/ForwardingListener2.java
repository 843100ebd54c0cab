package app.activity;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands every event to CareEventPanel.access$400 together with the panel given at creation.
 */
final class ForwardingListener2 implements ActionListener {
    private final CareEventPanel panel;

    private ForwardingListener2(CareEventPanel panel) {
        this.panel = panel;
    }

    public static ActionListener create(CareEventPanel panel) {
        return new ForwardingListener2(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        CareEventPanel.access$400(panel, event);
    }
}
