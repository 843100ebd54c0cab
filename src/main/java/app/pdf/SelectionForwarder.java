package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands every g event, unchanged, to PdfAttachPanel.onDetachPdf for the owning panel.
 */
final class SelectionForwarder implements ActionListener {
    private final PdfAttachPanel owner;

    private SelectionForwarder(PdfAttachPanel panel) {
        this.owner = panel;
    }

    public static ActionListener create(PdfAttachPanel panel) {
        return new SelectionForwarder(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PdfAttachPanel.onDetachPdf(owner, event);
    }
}
