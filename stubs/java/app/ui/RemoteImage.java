package app.ui;

/**
 * Framework layer: an image loaded from a URL (Codename One's URLImage). It shows the placeholder until the
 * download, kept in storage under the given key, is done; the downloaded image is scaled to the placeholder's
 * size.
 */
public class RemoteImage extends ImageFactory {
    /** Scale the downloaded image to the placeholder's size. */
    public static final com.codename1.ui.URLImage.ImageAdapter RESIZE_SCALE = com.codename1.ui.URLImage.RESIZE_SCALE;

    private RemoteImage(com.codename1.ui.URLImage peer) {
        super(peer);
    }

    public static RemoteImage createToStorage(ImageFactory placeholder, String storageFile, String url,
            com.codename1.ui.URLImage.ImageAdapter adapter) {
        return new RemoteImage(com.codename1.ui.URLImage.createToStorage(placeholder.getEncodedImage(), storageFile,
                url, adapter));
    }

    // Other names.
    public static final com.codename1.ui.URLImage.ImageAdapter DEFAULT_MODE = RESIZE_SCALE;

    public static RemoteImage create(ImageFactory placeholder, String storageFile, String url,
            com.codename1.ui.URLImage.ImageAdapter adapter) {
        return createToStorage(placeholder, storageFile, url, adapter);
    }
}
