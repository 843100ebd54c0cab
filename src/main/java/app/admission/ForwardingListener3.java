package app.admission;

import events.ActionEvent;
import events.ActionListener;

/**
 * On each event, passes the captured panel and the event to AttachmentPanel.saveChosenFile; it keeps
 * no other state.
 */
final class ForwardingListener3 implements ActionListener {

    private final AttachmentPanel owner;

    private ForwardingListener3(final AttachmentPanel owner) {

        this.owner = owner;

    }

    public static ActionListener create(final AttachmentPanel owner) {

        return new ForwardingListener3(owner);

    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        owner.saveChosenFile(event);

    }

}
