/*
 * Adapts an ActionListener to the static PatientSearchPanel.handleImageRefresh, forwarding each
 * event with the owner, row and panel captured at creation. The constructor is private, so
 * instances come only from create.
 */
package app.belongings;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;

final class ImageRefreshListener implements ActionListener {

    private final PatientSearchPanel owner;
    private final SelectableRow context;
    private final Panel panel;

    private ImageRefreshListener(PatientSearchPanel owner, SelectableRow context, Panel panel) {
        this.owner = owner;
        this.context = context;
        this.panel = panel;
    }

    public static ActionListener create(PatientSearchPanel owner, SelectableRow context, Panel panel) {
        return new ImageRefreshListener(owner, context, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        PatientSearchPanel.handleImageRefresh(owner, context, panel, evt);
    }
}
