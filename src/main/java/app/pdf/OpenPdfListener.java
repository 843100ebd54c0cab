package app.pdf;

import j1.a_2;
import j1.b_2;

/**
 * Forwards the event, with its owner, to ImageChooserPanel.openPdfViewer.
 */
final class OpenPdfListener implements b_2 {
    private final ImageChooserPanel owner;

    private OpenPdfListener(ImageChooserPanel owner) {
        this.owner = owner;
    }

    public static b_2 create(ImageChooserPanel owner) {
        return new OpenPdfListener(owner);
    }

    public void g(a_2 _evt) {
        ImageChooserPanel.openPdfViewer(owner, _evt);
    }
}
