package app.activity;

import j1.a_2;
import j1.b_2;

/**
 * Hands every event to CareEventPanel.handleAction together with the panel given at creation.
 */
final class ForwardingListener2 implements b_2 {
    private final CareEventPanel panel;

    private ForwardingListener2(CareEventPanel panel) {
        this.panel = panel;
    }

    public static b_2 create(CareEventPanel panel) {
        return new ForwardingListener2(panel);
    }

    @Override
    public void g(a_2 event) {
        CareEventPanel.handleAction(panel, event);
    }
}
