package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards the event, with its owner, to ImageChooserPanel.handleCancel (the cancel button).
 */
final class RestoreListener implements ActionListener {
    private final ImageChooserPanel owner;

    private RestoreListener(ImageChooserPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ImageChooserPanel owner) {
        return new RestoreListener(owner);
    }

    public void actionPerformed(ActionEvent _evt) {
        ImageChooserPanel.handleCancel(owner, _evt);
    }
}
