/*
 * Only create can build one, since the constructor is private. The panel passed to create is fixed
 * for the listener's lifetime and is handed back to onRestoreInitialPdf on every event.
 */
package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands every g event, unchanged, to PdfAttachPanel.onRestoreInitialPdf for the owning panel.
 */
final class ListFlushForwarder implements ActionListener {
    private final PdfAttachPanel owner;

    private ListFlushForwarder(PdfAttachPanel panel) {
        this.owner = panel;
    }

    public static ActionListener create(PdfAttachPanel panel) {
        return new ListFlushForwarder(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PdfAttachPanel.onRestoreInitialPdf(owner, event);
    }
}
