package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards the event, with its owner, to ImageChooserPanel.handleCapture (the camera button).
 */
final class OpenPdfListener implements ActionListener {
    private final ImageChooserPanel owner;

    private OpenPdfListener(ImageChooserPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ImageChooserPanel owner) {
        return new OpenPdfListener(owner);
    }

    public void actionPerformed(ActionEvent _evt) {
        ImageChooserPanel.handleCapture(owner, _evt);
    }
}
