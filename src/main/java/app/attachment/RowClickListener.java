/*
 * Binds a SampleAttachmentPanel and one Record at creation, which happens only through create
 * since the constructor is private, and forwards each action event with both of them to
 * SampleAttachmentPanel.access$400.
 */
package app.attachment;

import api.Record;

import events.ActionEvent;
import events.ActionListener;

final class RowClickListener
implements ActionListener {
    private final SampleAttachmentPanel panel;
    private final Record record;

    private RowClickListener(SampleAttachmentPanel panel, Record record) {
        this.panel = panel;
        this.record = record;
    }

    public static ActionListener create(SampleAttachmentPanel panel, Record record) {
        return new RowClickListener(panel, record);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        SampleAttachmentPanel.access$400(this.panel, this.record, event);
    }
}
