package app.ui;

/**
 * Framework layer: an encoded image (Codename One's EncodedImage), an image kept as its PNG or JPEG bytes; it
 * serves as the placeholder of a RemoteImage.
 */
public class ImageFactory extends ui.Icon {
    protected ImageFactory(com.codename1.ui.EncodedImage peer) {
        super(peer);
    }

    public com.codename1.ui.EncodedImage getEncodedImage() {
        return (com.codename1.ui.EncodedImage) getPeer();
    }

    /** The image encoded as JPEG (jpeg true) or PNG. */
    public static ImageFactory createFromImage(ui.Icon image, boolean jpeg) {
        return new ImageFactory(com.codename1.ui.EncodedImage.createFromImage(image.getPeer(), jpeg));
    }

    // Other names of createFromImage.
    public static ImageFactory createImage(ui.Icon image, boolean jpeg) { return createFromImage(image, jpeg); }
}
