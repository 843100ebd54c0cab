package o1;

/**
 * Framework layer: a round border (Codename One's plaf.RoundBorder; the code knows it only by its obfuscated
 * name). It draws a circle, or with rectangle(true) a pill-shaped rectangle, filled with a colour and outlined
 * with a stroke: {@code e_2.v0().A0(true).u0(color).I0(0).J0(110).H0(stroke)}.
 */
public class e_2 extends styles.Border {
    private e_2(com.codename1.ui.plaf.RoundBorder peer) {
        super(peer);
    }

    public com.codename1.ui.plaf.RoundBorder getRoundBorder() {
        return (com.codename1.ui.plaf.RoundBorder) getPeer();
    }

    public static e_2 create() {
        return new e_2(com.codename1.ui.plaf.RoundBorder.create());
    }

    /** true draws a rectangle with round ends instead of a circle. */
    public e_2 rectangle(boolean rectangle) {
        getRoundBorder().rectangle(rectangle);
        return this;
    }

    /** The RGB fill colour. */
    public e_2 color(int color) {
        getRoundBorder().color(color);
        return this;
    }

    public e_2 strokeColor(int color) {
        getRoundBorder().strokeColor(color);
        return this;
    }

    /** The stroke's opacity, 0..255. */
    public e_2 strokeOpacity(int opacity) {
        getRoundBorder().strokeOpacity(opacity);
        return this;
    }

    public e_2 stroke(ui.Stroke stroke) {
        getRoundBorder().stroke(stroke == null ? null : stroke.getPeer());
        return this;
    }

    // Other names (the obfuscated ones, and the readable ones of SignDocumentWindow).
    public static e_2 v0() { return create(); }
    public e_2 A0(boolean rectangle) { return rectangle(rectangle); }
    public e_2 setRectangle(boolean rectangle) { return rectangle(rectangle); }
    public e_2 u0(int color) { return color(color); }
    public e_2 setColor(int color) { return color(color); }
    public e_2 I0(int color) { return strokeColor(color); }
    public e_2 setStrokeColor(int color) { return strokeColor(color); }
    public e_2 J0(int opacity) { return strokeOpacity(opacity); }
    public e_2 setStrokeOpacity(int opacity) { return strokeOpacity(opacity); }
    public e_2 H0(ui.Stroke stroke) { return stroke(stroke); }
    public e_2 setStroke(ui.Stroke stroke) { return stroke(stroke); }
}
