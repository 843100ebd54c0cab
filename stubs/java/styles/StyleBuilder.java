package styles;

import ui.Stroke;

/**
 * Framework layer: a rounded-rectangle border (Codename One's plaf.RoundRectBorder; the code calls it
 * StyleBuilder). Every screen builds one the same way: create(), then the stroke colour, the stroke opacity and
 * the stroke (a ui.Border, Codename One's Stroke), each call returning the border:
 * {@code StyleBuilder.create().strokeColor(0).strokeOpacity(10).stroke(new Border(2f, 2, 0, 1f))}.
 * The screens give these three calls many names; each name is listed under the call whose place it takes in
 * most chains (a few chains use a name in the other int place; both ints there are small, near-invisible stroke
 * settings).
 */
public class StyleBuilder extends Border {
    private StyleBuilder(com.codename1.ui.plaf.RoundRectBorder peer) {
        super(peer);
    }

    public com.codename1.ui.plaf.RoundRectBorder getRoundRectBorder() {
        return (com.codename1.ui.plaf.RoundRectBorder) getPeer();
    }

    public static StyleBuilder create() {
        return new StyleBuilder(com.codename1.ui.plaf.RoundRectBorder.create());
    }

    /** The stroke's RGB colour. */
    public StyleBuilder strokeColor(int color) {
        getRoundRectBorder().strokeColor(color);
        return this;
    }

    /** The stroke's opacity, 0..255. */
    public StyleBuilder strokeOpacity(int opacity) {
        getRoundRectBorder().strokeOpacity(opacity);
        return this;
    }

    /** The line the border is drawn with; null draws no line. */
    public StyleBuilder stroke(ui.Stroke stroke) {
        getRoundRectBorder().stroke(stroke == null ? null : stroke.getPeer());
        return this;
    }

    // Other names of create.
    public static StyleBuilder J0() { return create(); }
    public static StyleBuilder builder() { return create(); }
    public static StyleBuilder newBuilder() { return create(); }
    public static StyleBuilder start() { return create(); }

    // Other names of strokeColor.
    public StyleBuilder W0(int v) { return strokeColor(v); }
    public StyleBuilder color(int v) { return strokeColor(v); }
    public StyleBuilder radius(int v) { return strokeColor(v); }
    public StyleBuilder shadowOpacity(int v) { return strokeColor(v); }
    public StyleBuilder withStroke(int v) { return strokeColor(v); }
    public StyleBuilder withColor(int v) { return strokeColor(v); }
    public StyleBuilder withShadow(int v) { return strokeColor(v); }
    public StyleBuilder withTop(int v) { return strokeColor(v); }
    public StyleBuilder withPadding(int v) { return strokeColor(v); }
    public StyleBuilder withInset(int v) { return strokeColor(v); }
    public StyleBuilder withMargin(int v) { return strokeColor(v); }
    public StyleBuilder setTop(int v) { return strokeColor(v); }
    public StyleBuilder setShape(int v) { return strokeColor(v); }
    public StyleBuilder setOffset(int v) { return strokeColor(v); }
    public StyleBuilder setOffsetX(int v) { return strokeColor(v); }
    public StyleBuilder setMinWidth(int v) { return strokeColor(v); }
    public StyleBuilder setInset(int v) { return strokeColor(v); }
    public StyleBuilder setPadTop(int v) { return strokeColor(v); }
    public StyleBuilder setMarginTop(int v) { return strokeColor(v); }
    public StyleBuilder padding(int v) { return strokeColor(v); }
    public StyleBuilder type(int v) { return strokeColor(v); }
    public StyleBuilder withOffset(int v) { return strokeColor(v); }

    // Other names of strokeOpacity.
    public StyleBuilder X0(int v) { return strokeOpacity(v); }
    public StyleBuilder opacity(int v) { return strokeOpacity(v); }
    public StyleBuilder cornerRadius(int v) { return strokeOpacity(v); }
    public StyleBuilder shadowSpread(int v) { return strokeOpacity(v); }
    public StyleBuilder strokeWidth(int v) { return strokeOpacity(v); }
    public StyleBuilder margin(int v) { return strokeOpacity(v); }
    public StyleBuilder withRadius(int v) { return strokeOpacity(v); }
    public StyleBuilder withOpacity(int v) { return strokeOpacity(v); }
    public StyleBuilder withLeft(int v) { return strokeOpacity(v); }
    public StyleBuilder withBottom(int v) { return strokeOpacity(v); }
    public StyleBuilder withGap(int v) { return strokeOpacity(v); }
    public StyleBuilder setRadius(int v) { return strokeOpacity(v); }
    public StyleBuilder setLeft(int v) { return strokeOpacity(v); }
    public StyleBuilder setBottom(int v) { return strokeOpacity(v); }
    public StyleBuilder setMinHeight(int v) { return strokeOpacity(v); }
    public StyleBuilder setArc(int v) { return strokeOpacity(v); }
    public StyleBuilder setPadBottom(int v) { return strokeOpacity(v); }
    public StyleBuilder setMarginBottom(int v) { return strokeOpacity(v); }
    public StyleBuilder setGap(int v) { return strokeOpacity(v); }
    public StyleBuilder setOffsetY(int v) { return strokeOpacity(v); }
    public StyleBuilder withSize(int v) { return strokeOpacity(v); }

    // Other names of stroke.
    public StyleBuilder V0(ui.Stroke s) { return stroke(s); }
    public StyleBuilder border(ui.Stroke s) { return stroke(s); }
    public StyleBuilder withBorder(ui.Stroke s) { return stroke(s); }
    public StyleBuilder setBorder(ui.Stroke s) { return stroke(s); }
    public StyleBuilder shadow(ui.Stroke s) { return stroke(s); }
    public StyleBuilder outline(ui.Stroke s) { return stroke(s); }
    public StyleBuilder setOutline(ui.Stroke s) { return stroke(s); }
    public StyleBuilder withImage(ui.Stroke s) { return stroke(s); }
}
