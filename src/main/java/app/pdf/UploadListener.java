package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards the event, with its owner, to ImageChooserPanel.handleConfirm (the confirm button).
 */
final class UploadListener implements ActionListener {
    private final ImageChooserPanel owner;

    private UploadListener(ImageChooserPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ImageChooserPanel owner) {
        return new UploadListener(owner);
    }

    public void actionPerformed(ActionEvent _evt) {
        ImageChooserPanel.handleConfirm(owner, _evt);
    }
}
