package share;

/**
 * Framework layer: shares a text through the platform's share sheet (Codename One's components.ShareButton as
 * its peer, used for its sharing alone; on the desktop Codename One shows its own share dialog).
 */
public class ShareHandler {
    private final com.codename1.components.ShareButton peer = new com.codename1.components.ShareButton();

    public com.codename1.components.ShareButton getPeer() {
        return peer;
    }

    public void setShareText(String text) {
        peer.setTextToShare(text);
    }

    /** Shares the text, for the event (a tap) that asked for it. */
    public void share(events.ActionEvent evt) {
        peer.actionPerformed(evt == null ? null : evt.getPeer());
    }
}
