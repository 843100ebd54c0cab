/*
 * Adapts an ActionListener to the static PatientSearchPanel.handleImageAction, so that each event
 * is forwarded together with the owner panel, row, button and component captured when the listener
 * was made. The constructor is private, so instances come only from create.
 */
package app.belongings;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Button2;
import ui.Component;

final class ImageActionListener implements ActionListener {

    private final PatientSearchPanel owner;
    private final SelectableRow context;
    private final Button2 button;
    private final Component component;

    private ImageActionListener(PatientSearchPanel owner, SelectableRow context, Button2 button, Component component) {
        this.owner = owner;
        this.context = context;
        this.button = button;
        this.component = component;
    }

    public static ActionListener create(PatientSearchPanel owner, SelectableRow context, Button2 button, Component component) {
        return new ImageActionListener(owner, context, button, component);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        PatientSearchPanel.handleImageAction(owner, context, button, component, evt);
    }
}
