package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Hands every g event, unchanged, to PdfAttachPanel.onViewPdf for the owning panel.
 */
final class GalleryChangeForwarder implements ActionListener {
    private final PdfAttachPanel owner;

    private GalleryChangeForwarder(PdfAttachPanel panel) {
        this.owner = panel;
    }

    public static ActionListener create(PdfAttachPanel panel) {
        return new GalleryChangeForwarder(panel);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PdfAttachPanel.onViewPdf(owner, event);
    }
}
