package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards the event, with its owner, to ImageChooserPanel.handleClear (the delete button).
 */
final class ViewListener implements ActionListener {
    private final ImageChooserPanel owner;

    private ViewListener(ImageChooserPanel owner) {
        this.owner = owner;
    }

    public static ActionListener create(ImageChooserPanel owner) {
        return new ViewListener(owner);
    }

    public void actionPerformed(ActionEvent _evt) {
        ImageChooserPanel.handleClear(owner, _evt);
    }
}
