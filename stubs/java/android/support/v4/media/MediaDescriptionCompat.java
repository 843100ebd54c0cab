package android.support.v4.media;

/**
 * Stand-in: the support library's MediaDescriptionCompat (in androidx.media:media, served only as an AAR, whose
 * class names these getTitle, getSubtitle, getDescription), over the framework's android.media.MediaDescription
 * (android-all), with the members app.media.MediaNotificationHelper calls under the names of the app's minified
 * build: g() the title, f() the subtitle, b() the description, and the icon.
 */
public final class MediaDescriptionCompat {
    private final android.media.MediaDescription description;

    MediaDescriptionCompat(android.media.MediaDescription description) {
        this.description = description;
    }

    public CharSequence g() {
        return description.getTitle();
    }

    public CharSequence f() {
        return description.getSubtitle();
    }

    public CharSequence b() {
        return description.getDescription();
    }

    public android.graphics.Bitmap getIconBitmap() {
        return description.getIconBitmap();
    }
}
