package app.pdf;

import j1.a_2;
import j1.b_2;

/**
 * Hands every g event, unchanged, to PdfAttachPanel.access$300 for the owning panel.
 */
final class SelectForwarder implements b_2 {
    private final PdfAttachPanel owner;

    private SelectForwarder(PdfAttachPanel panel) {
        this.owner = panel;
    }

    public static b_2 create(PdfAttachPanel panel) {
        return new SelectForwarder(panel);
    }

    @Override
    public void g(a_2 event) {
        PdfAttachPanel.access$300(owner, event);
    }
}
