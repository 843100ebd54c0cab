/*
 * Adapts a click on a list row into a call on DocumentListPanel. create captures the panel, a
 * selectable row and a container panel. Every actionPerformed hands those three values, unchanged,
 * together with the incoming event to DocumentListPanel.access$400.
 */
package app.activity;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class ForwardingAction implements ActionListener {
    private final DocumentListPanel form;
    private final SelectableRow callback;
    private final Panel panel;

    private ForwardingAction(final DocumentListPanel form, final SelectableRow callback, final Panel panel) {
        this.form = form;
        this.callback = callback;
        this.panel = panel;
    }

    public static ActionListener create(final DocumentListPanel form, final SelectableRow callback, final Panel panel) {
        return new ForwardingAction(form, callback, panel);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        DocumentListPanel.access$400(form, callback, panel, actionEvent);
    }
}
