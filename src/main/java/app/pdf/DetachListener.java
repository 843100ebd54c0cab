package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards the event, with its owner, to ImageChooserPanel.handleOpenGallery (the gallery button).
 */
final class DetachListener implements ActionListener {
    private final ImageChooserPanel owner;

    private DetachListener(ImageChooserPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ImageChooserPanel owner) {
        return new DetachListener(owner);
    }

    public void actionPerformed(ActionEvent _evt) {
        ImageChooserPanel.handleOpenGallery(owner, _evt);
    }
}
