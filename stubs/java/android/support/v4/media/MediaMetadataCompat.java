package android.support.v4.media;

/**
 * Stand-in: the support library's MediaMetadataCompat (in androidx.media:media, served only as an AAR), over the
 * framework's android.media.MediaMetadata (android-all): the description of the playing item.
 */
public final class MediaMetadataCompat {
    private final android.media.MediaMetadata metadata;

    public MediaMetadataCompat(android.media.MediaMetadata metadata) {
        this.metadata = metadata;
    }

    public MediaDescriptionCompat getDescription() {
        android.media.MediaDescription description = metadata.getDescription();
        return description == null ? null : new MediaDescriptionCompat(description);
    }
}
