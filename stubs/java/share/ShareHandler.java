package share;

/**
 * Framework layer: shares a text through the platform's share sheet (Codename One's components.ShareButton as
 * its peer, used for its sharing alone). Where the platform has none (the desktop), a dialog says that this computer
 * shares with no other app, as ui.Application.dial says it makes no calls. Codename One's own share forms, shown
 * there instead, can't be left: the contacts form adds its back command once shown, and showing a form of the app's
 * global toolbar without a transition swaps its toolbar's menu bar for a plain one, which then throws placing the
 * command in the title.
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
        if (!com.codename1.ui.Display.getInstance().isNativeShareSupported()) {
            com.codename1.ui.Dialog.show("Compartilhar", "Compartilhar \"" + peer.getTextToShare()
                    + "\": este computador não compartilha com outros aplicativos (stand-in).", "OK", null);
            return;
        }
        peer.actionPerformed(evt == null ? null : evt.getPeer());
    }
}
