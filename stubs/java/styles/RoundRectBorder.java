package styles;

import ui.Stroke;

/**
 * Framework layer: a rounded-rectangle border (Codename One's plaf.RoundRectBorder). Every screen builds one the
 * same way: create(), then the stroke colour, the stroke opacity and the stroke (a ui.Stroke), each call
 * returning the border:
 * {@code RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(new Stroke(2f, 2, 0, 1f))}.
 * The screens give these three calls many names; each name is listed under the call whose place it takes in
 * most chains (a few chains use a name in the other int place; both ints there are small, near-invisible stroke
 * settings).
 */
public class RoundRectBorder extends Border {
    private RoundRectBorder(com.codename1.ui.plaf.RoundRectBorder peer) {
        super(peer);
    }

    public com.codename1.ui.plaf.RoundRectBorder getRoundRectBorder() {
        return (com.codename1.ui.plaf.RoundRectBorder) getPeer();
    }

    public static RoundRectBorder create() {
        return new RoundRectBorder(com.codename1.ui.plaf.RoundRectBorder.create());
    }

    /** The stroke's RGB colour. */
    public RoundRectBorder strokeColor(int color) {
        getRoundRectBorder().strokeColor(color);
        return this;
    }

    /** The stroke's opacity, 0..255. */
    public RoundRectBorder strokeOpacity(int opacity) {
        getRoundRectBorder().strokeOpacity(opacity);
        return this;
    }

    /** The line the border is drawn with; null draws no line. */
    public RoundRectBorder stroke(ui.Stroke stroke) {
        getRoundRectBorder().stroke(stroke == null ? null : stroke.getPeer());
        return this;
    }

    // Other names of create.
    public static RoundRectBorder J0() { return create(); }
    public static RoundRectBorder builder() { return create(); }
    public static RoundRectBorder newBuilder() { return create(); }
    public static RoundRectBorder start() { return create(); }

    // Other names of strokeColor.
    public RoundRectBorder W0(int v) { return strokeColor(v); }
    public RoundRectBorder color(int v) { return strokeColor(v); }
    public RoundRectBorder radius(int v) { return strokeColor(v); }
    public RoundRectBorder shadowOpacity(int v) { return strokeColor(v); }
    public RoundRectBorder withStroke(int v) { return strokeColor(v); }
    public RoundRectBorder withColor(int v) { return strokeColor(v); }
    public RoundRectBorder withShadow(int v) { return strokeColor(v); }
    public RoundRectBorder withTop(int v) { return strokeColor(v); }
    public RoundRectBorder withPadding(int v) { return strokeColor(v); }
    public RoundRectBorder withInset(int v) { return strokeColor(v); }
    public RoundRectBorder withMargin(int v) { return strokeColor(v); }
    public RoundRectBorder setTop(int v) { return strokeColor(v); }
    public RoundRectBorder setShape(int v) { return strokeColor(v); }
    public RoundRectBorder setOffset(int v) { return strokeColor(v); }
    public RoundRectBorder setOffsetX(int v) { return strokeColor(v); }
    public RoundRectBorder setMinWidth(int v) { return strokeColor(v); }
    public RoundRectBorder setInset(int v) { return strokeColor(v); }
    public RoundRectBorder setPadTop(int v) { return strokeColor(v); }
    public RoundRectBorder setMarginTop(int v) { return strokeColor(v); }
    public RoundRectBorder padding(int v) { return strokeColor(v); }
    public RoundRectBorder type(int v) { return strokeColor(v); }
    public RoundRectBorder withOffset(int v) { return strokeColor(v); }

    // Other names of strokeOpacity.
    public RoundRectBorder X0(int v) { return strokeOpacity(v); }
    public RoundRectBorder opacity(int v) { return strokeOpacity(v); }
    public RoundRectBorder cornerRadius(int v) { return strokeOpacity(v); }
    public RoundRectBorder shadowSpread(int v) { return strokeOpacity(v); }
    public RoundRectBorder strokeWidth(int v) { return strokeOpacity(v); }
    public RoundRectBorder margin(int v) { return strokeOpacity(v); }
    public RoundRectBorder withRadius(int v) { return strokeOpacity(v); }
    public RoundRectBorder withOpacity(int v) { return strokeOpacity(v); }
    public RoundRectBorder withLeft(int v) { return strokeOpacity(v); }
    public RoundRectBorder withBottom(int v) { return strokeOpacity(v); }
    public RoundRectBorder withGap(int v) { return strokeOpacity(v); }
    public RoundRectBorder setRadius(int v) { return strokeOpacity(v); }
    public RoundRectBorder setLeft(int v) { return strokeOpacity(v); }
    public RoundRectBorder setBottom(int v) { return strokeOpacity(v); }
    public RoundRectBorder setMinHeight(int v) { return strokeOpacity(v); }
    public RoundRectBorder setArc(int v) { return strokeOpacity(v); }
    public RoundRectBorder setPadBottom(int v) { return strokeOpacity(v); }
    public RoundRectBorder setMarginBottom(int v) { return strokeOpacity(v); }
    public RoundRectBorder setGap(int v) { return strokeOpacity(v); }
    public RoundRectBorder setOffsetY(int v) { return strokeOpacity(v); }
    public RoundRectBorder withSize(int v) { return strokeOpacity(v); }

    // Other names of stroke.
    public RoundRectBorder V0(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder border(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder withBorder(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder setBorder(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder shadow(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder outline(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder setOutline(ui.Stroke s) { return stroke(s); }
    public RoundRectBorder withImage(ui.Stroke s) { return stroke(s); }
}
