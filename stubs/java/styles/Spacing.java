package styles;

/**
 * Framework layer: a component border (Codename One's plaf.Border; the code calls it Spacing). The static
 * factories make an empty border, a line border, a compound border built from four sides, and the bevel, etched
 * and inset kinds; Style.setBorder (and its other names) puts one on a style. The factories' other names are the
 * screens' names for them.
 */
public class Spacing {
    private final com.codename1.ui.plaf.Border peer;

    protected Spacing(com.codename1.ui.plaf.Border peer) {
        this.peer = peer;
    }

    public com.codename1.ui.plaf.Border getPeer() {
        return peer;
    }

    /** No border at all (the theme's border is dropped too). */
    public static Spacing createEmpty() {
        return new Spacing(com.codename1.ui.plaf.Border.createEmpty());
    }

    /** A line of the given thickness (pixels) and RGB colour around the component. */
    public static Spacing createLineBorder(int thickness, int color) {
        return new Spacing(com.codename1.ui.plaf.Border.createLineBorder(thickness, color));
    }

    /** A line of the given thickness in the style's foreground colour. */
    public static Spacing createLineBorder(int thickness) {
        return new Spacing(com.codename1.ui.plaf.Border.createLineBorder(thickness));
    }

    /** A border drawn side by side from four borders; a null side draws nothing. */
    public static Spacing createCompoundBorder(Spacing top, Spacing bottom, Spacing left, Spacing right) {
        return new Spacing(com.codename1.ui.plaf.Border.createCompoundBorder(
                top == null ? null : top.getPeer(), bottom == null ? null : bottom.getPeer(),
                left == null ? null : left.getPeer(), right == null ? null : right.getPeer()));
    }

    /** A sunken bevel. */
    public static Spacing createBevelLowered() {
        return new Spacing(com.codename1.ui.plaf.Border.createBevelLowered());
    }

    /** A sunken etched line. */
    public static Spacing createEtchedLowered() {
        return new Spacing(com.codename1.ui.plaf.Border.createEtchedLowered());
    }

    /** An inset line of the given thickness and colour. */
    public static Spacing createInsetBorder(int thickness, int color) {
        return new Spacing(com.codename1.ui.plaf.Border.createInsetBorder(thickness, color));
    }

    // Other names of createEmpty.
    public static Spacing p() { return createEmpty(); }
    public static Spacing empty() { return createEmpty(); }
    public static Spacing none() { return createEmpty(); }
    public static Spacing zero() { return createEmpty(); }
    public static Spacing defaults() { return createEmpty(); }
    public static Spacing getDefault() { return createEmpty(); }

    // Other names of createLineBorder(thickness, color).
    public static Spacing E(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing createLine(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing line(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing create(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing of(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing border(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing uniform(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing solid(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing ofLine(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing withColor(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing withBorder(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing createColorLineBorder(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing createSeparator(int thickness, int color) { return createLineBorder(thickness, color); }
    public static Spacing createPadding(int thickness, int color) { return createLineBorder(thickness, color); }

    // Other names of createLineBorder(thickness).
    public static Spacing D(int thickness) { return createLineBorder(thickness); }
    public static Spacing of(int thickness) { return createLineBorder(thickness); }
    public static Spacing all(int thickness) { return createLineBorder(thickness); }
    public static Spacing createLine(int thickness) { return createLineBorder(thickness); }
    public static Spacing createPlainLine(int thickness) { return createLineBorder(thickness); }
    public static Spacing createEmpty(int thickness) { return createLineBorder(thickness); }

    // Other names of createCompoundBorder.
    public static Spacing i(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing createCompound(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing compound(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing of(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing combine(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing merge(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing uniform(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }
    public static Spacing fromSides(Spacing t, Spacing b, Spacing l, Spacing r) { return createCompoundBorder(t, b, l, r); }

    // Other names of the bevel, etched and inset kinds.
    public static Spacing c() { return createBevelLowered(); }
    public static Spacing q() { return createEtchedLowered(); }
    public static Spacing A(int thickness, int color) { return createInsetBorder(thickness, color); }
}
