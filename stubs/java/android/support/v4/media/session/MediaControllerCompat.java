package android.support.v4.media.session;

/**
 * Stand-in: the support library's MediaControllerCompat (in androidx.media:media, served only as an AAR), over the
 * framework's android.media.session.MediaController (android-all): the session's metadata and its activity.
 */
public final class MediaControllerCompat {
    private final android.media.session.MediaController controller;

    public MediaControllerCompat(android.media.session.MediaController controller) {
        this.controller = controller;
    }

    public android.support.v4.media.MediaMetadataCompat getMetadata() {
        android.media.MediaMetadata metadata = controller.getMetadata();
        return metadata == null ? null : new android.support.v4.media.MediaMetadataCompat(metadata);
    }

    public android.app.PendingIntent getSessionActivity() {
        return controller.getSessionActivity();
    }
}
