package widgets;

/**
 * Framework layer: a label that shows one image scaled to its bounds (Codename One's ScaleImageLabel as its
 * peer). Callers pass either an encoded image file (the bytes of "/Running.gif") or an image. Codename One
 * core decodes only the first frame of an animated GIF, so the animation shows as a still image.
 */
public class GifPanel extends ui.Button2 {
    /** The image decoded from the bytes of an image file (GIF, PNG, JPEG); no image for null. */
    public GifPanel(byte[] imageData) {
        this(imageData == null ? null : com.codename1.ui.EncodedImage.create(imageData));
    }

    /** The given image; no image for null. */
    public GifPanel(ui.Icon image) {
        this(image == null ? null : image.getPeer());
    }

    private GifPanel(com.codename1.ui.Image image) {
        this(image == null ? new com.codename1.components.ScaleImageLabel()
                : new com.codename1.components.ScaleImageLabel(image));
    }

    protected GifPanel(com.codename1.components.ScaleImageLabel peer) {
        super(peer);
    }
}
