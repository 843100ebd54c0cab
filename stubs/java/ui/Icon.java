package ui;

/**
 * Framework layer: an image (Codename One's Image; the code calls it Icon). It is read from a stream, bytes or a
 * resource path, scaled into new images, and shown on labels and buttons. Obfuscated names: h (from a stream),
 * i (from a path), b0 scaled, c0 scaledWidth, H getWidth, x getHeight, t addActionListener.
 */
public class Icon {
    private final com.codename1.ui.Image peer;

    public Icon(com.codename1.ui.Image peer) {
        this.peer = peer;
    }

    public com.codename1.ui.Image getPeer() {
        return peer;
    }

    /** The code's image for a Codename One one (null stays null). */
    public static Icon wrap(com.codename1.ui.Image image) {
        return image == null ? null : new Icon(image);
    }

    /** An image decoded from a stream of PNG, JPEG or GIF data. */
    public static Icon createImage(java.io.InputStream in) throws java.io.IOException {
        return wrap(com.codename1.ui.Image.createImage(in));
    }

    /** An image decoded from PNG, JPEG or GIF bytes. */
    public static Icon createImage(byte[] data) {
        return wrap(com.codename1.ui.Image.createImage(data, 0, data.length));
    }

    /** An image read from a resource path such as "/logo.png". */
    public static Icon createImage(String path) throws java.io.IOException {
        return wrap(com.codename1.ui.Image.createImage(path));
    }

    public int getWidth() {
        return peer.getWidth();
    }

    public int getHeight() {
        return peer.getHeight();
    }

    /** A copy of the image at the given size. */
    public Icon scaled(int width, int height) {
        return wrap(peer.scaled(width, height));
    }

    /** A copy of the image the given width, its height in proportion. */
    public Icon scaledWidth(int width) {
        return wrap(peer.scaledWidth(width));
    }

    /** Calls the listener when the image changes (an animated or downloaded image). */
    public void addActionListener(events.ActionListener listener) {
        peer.addActionListener(events.ActionListener.toPeer(listener));
    }

    // Other names of createImage.
    public static Icon h(java.io.InputStream in) throws java.io.IOException { return createImage(in); }
    public static Icon Image(java.io.InputStream in) throws java.io.IOException { return createImage(in); }
    public static Icon load(java.io.InputStream in) throws java.io.IOException { return createImage(in); }
    public static Icon fromStream(java.io.InputStream in) throws java.io.IOException { return createImage(in); }
    public static Icon fromBytes(java.io.InputStream in) throws java.io.IOException { return createImage(in); }
    public static Icon Image(byte[] data) { return createImage(data); }
    public static Icon load(byte[] data) { return createImage(data); }
    public static Icon fromBytes(byte[] data) { return createImage(data); }
    public static Icon i(String path) throws java.io.IOException { return createImage(path); }

    // Other names of getWidth and getHeight.
    public int H() { return getWidth(); }
    public int x() { return getHeight(); }

    // Other names of scaled.
    public Icon b0(int width, int height) { return scaled(width, height); }
    public Icon a0(int width, int height) { return scaled(width, height); }
    public Icon scaleTo(int width, int height) { return scaled(width, height); }
    public Icon scaleToSize(int width, int height) { return scaled(width, height); }
    public Icon fitTo(int width, int height) { return scaled(width, height); }
    public Icon scale(int width, int height) { return scaled(width, height); }
    public Icon resize(int width, int height) { return scaled(width, height); }
    public Icon withOffset(int width, int height) { return scaled(width, height); }
    public Icon withOffsetCentered(int width, int height) { return scaled(width, height); }

    // Other names of scaledWidth.
    public Icon c0(int width) { return scaledWidth(width); }
    public Icon scaled(int width) { return scaledWidth(width); }
    public Icon withSize(int width) { return scaledWidth(width); }
    public Icon setSize(int width) { return scaledWidth(width); }
    public Icon setWidth(int width) { return scaledWidth(width); }
    public Icon scale(int width) { return scaledWidth(width); }
    public Icon scaledToWidth(int width) { return scaledWidth(width); }
    public Icon resize(int width) { return scaledWidth(width); }
    public Icon resized(int width) { return scaledWidth(width); }
    public Icon toIcon(int width) { return scaledWidth(width); }
    public Icon toPicture(int width) { return scaledWidth(width); }
    public Icon derive(int width) { return scaledWidth(width); }

    // Other names of addActionListener.
    public void t(events.ActionListener listener) { addActionListener(listener); }
}
