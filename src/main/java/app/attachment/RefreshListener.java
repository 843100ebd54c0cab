/*
 * Adapts a SampleAttachmentPanel to ActionListener: the panel is fixed at creation and each action
 * event is passed to SampleAttachmentPanel.access$500 together with it.
 */
package app.attachment;

import events.ActionEvent;
import events.ActionListener;

final class RefreshListener
implements ActionListener {
    private final SampleAttachmentPanel panel;

    private RefreshListener(SampleAttachmentPanel panel) {
        this.panel = panel;
    }

    public static ActionListener create(SampleAttachmentPanel panel) {
        return new RefreshListener(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        SampleAttachmentPanel.access$500(this.panel, event);
    }
}
