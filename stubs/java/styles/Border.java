package styles;

/**
 * Framework layer: a component border (Codename One's plaf.Border). The static
 * factories make an empty border, a line border, a compound border built from four sides, and the bevel, etched
 * and inset kinds; Style.setBorder (and its other names) puts one on a style. The factories' other names are the
 * screens' names for them.
 */
public class Border {
    private final com.codename1.ui.plaf.Border peer;

    protected Border(com.codename1.ui.plaf.Border peer) {
        this.peer = peer;
    }

    public com.codename1.ui.plaf.Border getPeer() {
        return peer;
    }

    /** No border at all (the theme's border is dropped too). */
    public static Border createEmpty() {
        return new Border(com.codename1.ui.plaf.Border.createEmpty());
    }

    /** A line of the given thickness (pixels) and RGB colour around the component. */
    public static Border createLineBorder(int thickness, int color) {
        return new Border(com.codename1.ui.plaf.Border.createLineBorder(thickness, color));
    }

    /** A line of the given thickness in the style's foreground colour. */
    public static Border createLineBorder(int thickness) {
        return new Border(com.codename1.ui.plaf.Border.createLineBorder(thickness));
    }

    /** A border drawn side by side from four borders; a null side draws nothing. */
    public static Border createCompoundBorder(Border top, Border bottom, Border left, Border right) {
        return new Border(com.codename1.ui.plaf.Border.createCompoundBorder(
                top == null ? null : top.getPeer(), bottom == null ? null : bottom.getPeer(),
                left == null ? null : left.getPeer(), right == null ? null : right.getPeer()));
    }

    /** A sunken bevel. */
    public static Border createBevelLowered() {
        return new Border(com.codename1.ui.plaf.Border.createBevelLowered());
    }

    /** A sunken etched line. */
    public static Border createEtchedLowered() {
        return new Border(com.codename1.ui.plaf.Border.createEtchedLowered());
    }

    /** An inset line of the given thickness and colour. */
    public static Border createInsetBorder(int thickness, int color) {
        return new Border(com.codename1.ui.plaf.Border.createInsetBorder(thickness, color));
    }

    // Other names of createEmpty.
    public static Border p() { return createEmpty(); }
    public static Border empty() { return createEmpty(); }
    public static Border none() { return createEmpty(); }
    public static Border zero() { return createEmpty(); }
    public static Border defaults() { return createEmpty(); }
    public static Border getDefault() { return createEmpty(); }

    // Other names of createLineBorder(thickness, color).
    public static Border E(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border createLine(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border line(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border create(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border of(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border border(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border uniform(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border solid(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border ofLine(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border withColor(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border withBorder(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border createColorLineBorder(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border createSeparator(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Border createPadding(int thickness, int color) { return createLineBorder(thickness, color); }

    // Other names of createLineBorder(thickness).
    public static Border D(int thickness) { return createLineBorder(thickness); }
    public static Border of(int thickness) { return createLineBorder(thickness); }
    public static Border all(int thickness) { return createLineBorder(thickness); }
    public static Border createLine(int thickness) { return createLineBorder(thickness); }
    public static Border createPlainLine(int thickness) { return createLineBorder(thickness); }
    public static Border createEmpty(int thickness) { return createLineBorder(thickness); }

    // Other names of createCompoundBorder.
    public static Border i(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border createCompound(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border compound(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border of(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border combine(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border merge(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border uniform(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }
    public static Border fromSides(Border t, Border b, Border l, Border r) { return createCompoundBorder(t, b, l, r); }

    // Other names of the bevel, etched and inset kinds.
    public static Border c() { return createBevelLowered(); }
    public static Border q() { return createEtchedLowered(); }
    public static Border A(int thickness, int color) { return createInsetBorder(thickness, color); }
}
