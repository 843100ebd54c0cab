package app.admission;

import api.Record;
import events.ActionEvent;
import events.ActionListener;
import ui.Panel;
import widgets.SelectableRow;

/**
 * Captures the row, content panel and record at creation. On each event it passes them, with the
 * event, to AttachmentPanel.selectItem. They stay referenced for as long as this listener is
 * registered.
 */
final class ForwardingListener implements ActionListener {

    private final AttachmentPanel owner;
    private final SelectableRow panel;
    private final Panel content;
    private final Record handler;

    private ForwardingListener(final AttachmentPanel owner,
                               final SelectableRow panel,
                               final Panel content,
                               final Record handler) {

        this.owner = owner;
        this.panel = panel;
        this.content = content;
        this.handler = handler;

    }

    public static ActionListener create(final AttachmentPanel owner,
                                        final SelectableRow panel,
                                        final Panel content,
                                        final Record handler) {

        return new ForwardingListener(owner, panel, content, handler);

    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        owner.selectItem(panel, content, handler, event);

    }

}
