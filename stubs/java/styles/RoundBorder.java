package styles;

/**
 * Framework layer: a round border (Codename One's plaf.RoundBorder). It draws a circle, or with rectangle(true)
 * a pill-shaped rectangle, filled with a colour and outlined with a stroke:
 * {@code RoundBorder.create().rectangle(true).color(color).strokeColor(0).strokeOpacity(110).stroke(stroke)}.
 */
public class RoundBorder extends styles.Border {
    private RoundBorder(com.codename1.ui.plaf.RoundBorder peer) {
        super(peer);
    }

    public com.codename1.ui.plaf.RoundBorder getRoundBorder() {
        return (com.codename1.ui.plaf.RoundBorder) getPeer();
    }

    public static RoundBorder create() {
        return new RoundBorder(com.codename1.ui.plaf.RoundBorder.create());
    }

    /** true draws a rectangle with round ends instead of a circle. */
    public RoundBorder rectangle(boolean rectangle) {
        getRoundBorder().rectangle(rectangle);
        return this;
    }

    /** The RGB fill colour. */
    public RoundBorder color(int color) {
        getRoundBorder().color(color);
        return this;
    }

    public RoundBorder strokeColor(int color) {
        getRoundBorder().strokeColor(color);
        return this;
    }

    /** The stroke's opacity, 0..255. */
    public RoundBorder strokeOpacity(int opacity) {
        getRoundBorder().strokeOpacity(opacity);
        return this;
    }

    public RoundBorder stroke(ui.Stroke stroke) {
        getRoundBorder().stroke(stroke == null ? null : stroke.getPeer());
        return this;
    }

    // Other names (those SignDocumentWindow calls).
    public RoundBorder setRectangle(boolean rectangle) { return rectangle(rectangle); }
    public RoundBorder setColor(int color) { return color(color); }
    public RoundBorder setStrokeColor(int color) { return strokeColor(color); }
    public RoundBorder setStrokeOpacity(int opacity) { return strokeOpacity(opacity); }
    public RoundBorder setStroke(ui.Stroke stroke) { return stroke(stroke); }
}
