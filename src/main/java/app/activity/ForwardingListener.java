package app.activity;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards every action event unchanged to SignDocumentWindow.onClose; instances come only from create.
 */
final class ForwardingListener implements ActionListener {

    private final SignDocumentWindow owner;

    private ForwardingListener(SignDocumentWindow owner) {
        this.owner = owner;
    }

    public static ActionListener create(SignDocumentWindow owner) {
        return new ForwardingListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SignDocumentWindow.onClose(owner, e);
    }
}
