package android.support.v4.media.session;

/**
 * Stand-in: the support library's MediaSessionCompat (in androidx.media:media, served only as an AAR), over the
 * framework's android.media.session.MediaSession (android-all): its controller.
 */
public final class MediaSessionCompat {
    private final android.media.session.MediaSession session;

    public MediaSessionCompat(android.media.session.MediaSession session) {
        this.session = session;
    }

    public MediaControllerCompat getController() {
        android.media.session.MediaController controller = session.getController();
        return controller == null ? null : new MediaControllerCompat(controller);
    }
}
