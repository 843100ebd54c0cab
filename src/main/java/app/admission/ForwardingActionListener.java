/*
 * Binds a ReportScreen, a ServerAddress and a SelectableRow into an ActionListener built by the
 * static create factory. Each action passes all three plus the event to the screen's
 * editCacheList, so the row and server are fixed when the listener is made.
 */
package app.admission;

import app.model.ServerAddress;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class ForwardingActionListener implements ActionListener {
    private final ReportScreen owner;
    private final ServerAddress server;
    private final SelectableRow item;
    
    private ForwardingActionListener(ReportScreen worker, ServerAddress server, SelectableRow item) {
        this.owner=worker;
        this.server=server;
        this.item=item;
    }
    
    public static ActionListener create(ReportScreen worker, ServerAddress server, SelectableRow item) {
        return new ForwardingActionListener(worker,server,item);
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        this.owner.editCacheList(this.server, this.item, event);
    }
}
