package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands every g event, unchanged, to PdfAttachPanel.onAttachPdf for the owning panel.
 */
final class ItemPickForwarder implements ActionListener {
    private final PdfAttachPanel owner;

    private ItemPickForwarder(PdfAttachPanel panel) {
        this.owner = panel;
    }

    public static ActionListener create(PdfAttachPanel panel) {
        return new ItemPickForwarder(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PdfAttachPanel.onAttachPdf(owner, event);
    }
}
