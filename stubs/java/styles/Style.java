package styles;

/**
 * Framework layer: a component style (Codename One's plaf.Style as its peer): colours, transparency, text
 * alignment, font, border, margin and padding. Components hand out a Style over their peer's style, and the
 * StyleFactory one over a theme style (the style a material icon is drawn with).
 *
 * The screens call the same setters under many names, the obfuscated ones (l0, C0, Q0 ...) and readable ones
 * given file by file; each is listed under the setter it stands for (where screens use one readable name for two
 * setters, it goes with the setter most of its calls mean, judged from the obfuscated twin lines). Units are
 * Codename One's unit types (0 pixels, 1 percent of the screen, 2 millimetres); margin and padding take top,
 * bottom, left, right.
 */
public class Style {
    private final com.codename1.ui.plaf.Style peer;

    /** A new style of its own, with Codename One's defaults, for a component to take. */
    public Style() {
        this(new com.codename1.ui.plaf.Style());
    }

    public Style(com.codename1.ui.plaf.Style peer) {
        this.peer = peer;
    }

    public com.codename1.ui.plaf.Style getPeer() {
        return peer;
    }

    // Colours and transparency (RGB ints; transparency 0 is see-through, 255 opaque).

    public void setFgColor(int color) {
        peer.setFgColor(color);
    }

    /** override true keeps the colour even where the theme gives the component another one. */
    public void setFgColor(int color, boolean override) {
        peer.setFgColor(color, override);
    }

    public void setBgColor(int color) {
        peer.setBgColor(color);
    }

    /** override true keeps the colour even where the theme gives the component another one. */
    public void setBgColor(int color, boolean override) {
        peer.setBgColor(color, override);
    }

    public void setBgTransparency(int transparency) {
        peer.setBgTransparency(transparency);
    }

    public int getBgTransparency() {
        return peer.getBgTransparency() & 0xFF;
    }

    public int getFgColor() {
        return peer.getFgColor();
    }

    public int getBgColor() {
        return peer.getBgColor();
    }

    /** The depth of the shadow the component casts. */
    public void setElevation(int elevation) {
        peer.setElevation(elevation);
    }

    public void setBgImage(ui.Icon image) {
        peer.setBgImage(image == null ? null : image.getPeer());
    }

    /**
     * How the background image is drawn (Codename One's setBackgroundType; a Style.BACKGROUND_* constant, e.g.
     * 34 scaled to fit). Only its obfuscated name is called: the readable name setBackgroundType stands, in the
     * screens that use it, for the margin unit.
     */
    public void A0(byte type) {
        peer.setBackgroundType(type);
    }

    public ui.Icon getBgImage() {
        com.codename1.ui.Image image = peer.getBgImage();
        return image == null ? null : new ui.Icon(image);
    }

    // Text.

    /** align: a Component alignment constant (1 left, 3 right, 4 centre). */
    public void setAlignment(int align) {
        peer.setAlignment(align);
    }

    public void setFont(ui.Font font) {
        peer.setFont(font == null ? null : font.getPeer());
    }

    public ui.Font getFont() {
        com.codename1.ui.Font font = peer.getFont();
        return font == null ? null : new ui.Font(font);
    }

    public void setStrikeThru(boolean strikeThru) {
        peer.setStrikeThru(strikeThru);
    }

    public void setUnderline(boolean underline) {
        peer.setUnderline(underline);
    }

    // Border.

    public void setBorder(Border border) {
        peer.setBorder(border == null ? null : border.getPeer());
    }

    /** override true keeps the border even where the theme gives the component another one. */
    public void setBorder(Border border, boolean override) {
        peer.setBorder(border == null ? null : border.getPeer(), override);
    }

    // Margin and padding.

    public void setMargin(int top, int bottom, int left, int right) {
        peer.setMargin(top, bottom, left, right);
    }

    /** The same margin on all four sides. */
    public void setMargin(int margin) {
        setMargin(margin, margin, margin, margin);
    }

    public void setMarginUnit(byte... units) {
        peer.setMarginUnit(fourSides(units));
    }

    public void setMarginTop(int margin) {
        peer.setMarginTop(margin);
    }

    public void setMarginBottom(int margin) {
        peer.setMarginBottom(margin);
    }

    public void setMarginLeft(int margin) {
        peer.setMarginLeft(margin);
    }

    public void setMarginRight(int margin) {
        peer.setMarginRight(margin);
    }

    public void setMarginLeft(float margin) {
        peer.setMarginLeft(margin);
    }

    public void setMarginRight(float margin) {
        peer.setMarginRight(margin);
    }

    public void setPadding(int top, int bottom, int left, int right) {
        peer.setPadding(top, bottom, left, right);
    }

    /** side: a Component side constant (0 top, 1 left, 2 bottom, 3 right). */
    public void setPadding(int side, int padding, boolean override) {
        peer.setPadding(side, padding, override);
    }

    public void setPaddingTop(int padding) {
        peer.setPaddingTop(padding);
    }

    public void setPaddingBottom(int padding) {
        peer.setPaddingBottom(padding);
    }

    public void setPaddingUnit(byte... units) {
        peer.setPaddingUnit(fourSides(units));
    }

    /** One unit given for all four sides. */
    private static byte[] fourSides(byte[] units) {
        if (units != null && units.length == 1) {
            return new byte[] {units[0], units[0], units[0], units[0]};
        }
        return units;
    }

    /** Calls the listener whenever a property of this style changes. */
    public void addStyleListener(final ui.event.StyleListener listener) {
        peer.addStyleListener(new com.codename1.ui.events.StyleListener() {
            public void styleChanged(String propertyName, com.codename1.ui.plaf.Style source) {
                listener.apply(propertyName, new Style(source));
            }
        });
    }

    // Other names of setFgColor.
    public void Q0(int color) { setFgColor(color); }
    public void setForeground(int color) { setFgColor(color); }
    public void setForegroundColor(int color) { setFgColor(color); }
    public void setIconColor(int color) { setFgColor(color); }
    public void R0(int color, boolean override) { setFgColor(color, override); }

    // Other names of setBgColor.
    public void C0(int color) { setBgColor(color); }
    public void setBackground(int color) { setBgColor(color); }
    public void setBackgroundColor(int color) { setBgColor(color); }
    public void setColor(int color) { setBgColor(color); }
    public void setBackgroundColor(int color, boolean override) { setBgColor(color, override); }

    // Other names of setBgTransparency.
    public void I0(int transparency) { setBgTransparency(transparency); }
    public void setTransparency(int transparency) { setBgTransparency(transparency); }
    public void setBackgroundTransparency(int transparency) { setBgTransparency(transparency); }
    public void setHeight(int transparency) { setBgTransparency(transparency); }
    public void setWidth(int transparency) { setBgTransparency(transparency); }
    public void setMinHeight(int transparency) { setBgTransparency(transparency); }
    public void setColumns(int transparency) { setBgTransparency(transparency); }
    public void setAlpha(int transparency) { setBgTransparency(transparency); }
    public void setBackgroundAlpha(int transparency) { setBgTransparency(transparency); }
    public void setBackgroundOpacity(int transparency) { setBgTransparency(transparency); }
    public void setInset(int transparency) { setBgTransparency(transparency); }
    public void setRoundness(int transparency) { setBgTransparency(transparency); }
    public void setOpacity(int transparency) { setBgTransparency(transparency); }

    // Other names of getFgColor, getBgColor and getBgImage.
    public int getForegroundColor() { return getFgColor(); }
    public int getBackgroundColor() { return getBgColor(); }
    public int getBackground() { return getBgColor(); }
    public void E0(ui.Icon image) { setBgImage(image); }
    public ui.Icon getBackgroundImage() { return getBgImage(); }
    public void setBackgroundImage(ui.Icon image) { setBgImage(image); }

    // Other names of setAlignment.
    public void l0(int align) { setAlignment(align); }
    public void setTextAlign(int align) { setAlignment(align); }
    public void setPadding(int align) { setAlignment(align); }
    public void setFontSize(int align) { setAlignment(align); }
    public void setFontStyle(int align) { setAlignment(align); }
    public void setFlags(int align) { setAlignment(align); }
    public void setIconGap(int align) { setAlignment(align); }
    public void setRadius(int align) { setAlignment(align); }
    public void setBorderRadius(int align) { setAlignment(align); }
    public void setWeight(int align) { setAlignment(align); }
    public void setFill(int align) { setAlignment(align); }
    public void setBackgroundMode(int align) { setAlignment(align); }
    public void setSpacing(int align) { setAlignment(align); }
    public void setBorderWidth(int align) { setAlignment(align); }
    public void setGap(int align) { setAlignment(align); }
    public void setTextStyle(int align) { setAlignment(align); }
    public void setTextPosition(int align) { setAlignment(align); }

    // Other names of setFont.
    public void S0(ui.Font font) { setFont(font); }
    public void setBorder(ui.Font font) { setFont(font); }
    public void setBorderShape(ui.Font font) { setFont(font); }
    public void setBackgroundShape(ui.Font font) { setFont(font); }
    public void setBackgroundBorder(ui.Font font) { setFont(font); }
    public void setRoundBorder(ui.Font font) { setFont(font); }
    public void setOutline(ui.Font font) { setFont(font); }
    public void setOuterBorder(ui.Font font) { setFont(font); }
    public void setShape(ui.Font font) { setFont(font); }
    public void setFontStyle(ui.Font font) { setFont(font); }
    public void setPadding(ui.Font font) { setFont(font); }

    // Other names of setStrikeThru and setUnderline.
    public void L1(boolean strikeThru) { setStrikeThru(strikeThru); }
    public void R1(boolean underline) { setUnderline(underline); }

    // Other names of setBorder.
    public void K0(Border border) { setBorder(border); }
    public void setSpacing(Border border) { setBorder(border); }
    public void setDecoration(Border border) { setBorder(border); }
    public void setFormat(Border border) { setBorder(border); }
    public void setPadding(Border border) { setBorder(border); }
    public void applyStyle(Border border) { setBorder(border); }
    public void setStyleProperties(Border border) { setBorder(border); }
    public void applyBorder(Border border) { setBorder(border); }
    public void setMargin(Border border) { setBorder(border); }
    public void apply(Border border) { setBorder(border); }
    public void L0(Border border, boolean override) { setBorder(border, override); }

    // Other names of setMargin.
    public void d1(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setMargins(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setInsets(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setGrid(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setGridBounds(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setSpan(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setPosition(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }
    public void setSizeAndMargin(int top, int bottom, int left, int right) { setMargin(top, bottom, left, right); }

    // Other names of setMarginUnit.
    public void n1(byte... units) { setMarginUnit(units); }
    public void setAlignment(byte unit) { setMarginUnit(unit); }
    public void setAlign(byte unit) { setMarginUnit(unit); }
    public void setInsetUnit(byte unit) { setMarginUnit(unit); }
    public void setUnit(byte unit) { setMarginUnit(unit); }
    public void setHorizontalAlignment(byte unit) { setMarginUnit(unit); }
    public void setFillMode(byte unit) { setMarginUnit(unit); }
    public void setBackgroundTransparency(byte unit) { setMarginUnit(unit); }
    public void setBorderLayout(byte unit) { setMarginUnit(unit); }
    public void setMarginAlignment(byte unit) { setMarginUnit(unit); }
    public void setTextPosition(byte unit) { setMarginUnit(unit); }
    public void setBackgroundType(byte unit) { setMarginUnit(unit); }

    // Other names of setPadding.
    public void w1(int top, int bottom, int left, int right) { setPadding(top, bottom, left, right); }
    public void setPaddingEdges(int top, int bottom, int left, int right) { setPadding(top, bottom, left, right); }
    public void setBorderSides(int top, int bottom, int left, int right) { setPadding(top, bottom, left, right); }

    // Other names of setPaddingUnit.
    public void G1(byte... units) { setPaddingUnit(units); }
    public void setBorderStyle(byte unit) { setPaddingUnit(unit); }
    public void setLayoutType(byte unit) { setPaddingUnit(unit); }
    public void setAnchor(byte unit) { setPaddingUnit(unit); }
    public void setVerticalAlignment(byte unit) { setPaddingUnit(unit); }
    public void setBackgroundAlignment(byte unit) { setPaddingUnit(unit); }
    public void setTransparency(byte unit) { setPaddingUnit(unit); }
    public void setPaddingMode(byte unit) { setPaddingUnit(unit); }
    public void setUnitTypes(byte... units) { setPaddingUnit(units); }

    // Other names of the one-side margin setters.
    public void m1(int margin) { setMarginTop(margin); }
    public void setFlex(int margin) { setMarginTop(margin); }
    public void g1(int margin) { setMarginBottom(margin); }
    public void setRow(int margin) { setMarginLeft(margin); }
    public void setColumn(int margin) { setMarginRight(margin); }
    public void i1(int margin) { setMarginLeft(margin); }
    public void setFirstInRow(int margin) { setMarginLeft(margin); }
    public void k1(int margin) { setMarginRight(margin); }
    public void setLastInRow(int margin) { setMarginRight(margin); }
    public void h1(float margin) { setMarginLeft(margin); }
    public void j1(float margin) { setMarginRight(margin); }
}
