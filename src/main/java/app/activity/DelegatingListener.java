package app.activity;

/**
 * Forwards each event, unchanged, to SignDocumentWindow.onLoadSigned along with the owner fixed at creation.
 */
final class DelegatingListener implements events.ActionListener {

    private final SignDocumentWindow owner;

    private DelegatingListener(SignDocumentWindow owner) { this.owner = owner; }

    public static events.ActionListener create(SignDocumentWindow owner) {
        return new DelegatingListener(owner);
    }

    @Override
    public void actionPerformed(events.ActionEvent evt) {
        SignDocumentWindow.onLoadSigned(owner, evt); // call the helper
    }
}
