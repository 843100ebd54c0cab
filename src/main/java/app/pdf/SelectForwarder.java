package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands every g event, unchanged, to PdfAttachPanel.onPdfFileChosen for the owning panel.
 */
final class SelectForwarder implements ActionListener {
    private final PdfAttachPanel owner;

    private SelectForwarder(PdfAttachPanel panel) {
        this.owner = panel;
    }

    public static ActionListener create(PdfAttachPanel panel) {
        return new SelectForwarder(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PdfAttachPanel.onPdfFileChosen(owner, event);
    }
}
