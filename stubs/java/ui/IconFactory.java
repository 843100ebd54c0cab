package ui;

import com.codename1.ui.FontImage;

/**
 * Framework layer: an icon drawn from a font glyph (Codename One's FontImage; the code calls it IconFactory).
 * createMaterial draws a Material Design glyph in the colours, alignment and font size of a style; createFixed
 * draws text in a given font, colour and size. The result is an Icon like any other image.
 */
public class IconFactory extends Icon {
    public IconFactory(FontImage peer) {
        super(peer);
    }

    public FontImage getFontImage() {
        return (FontImage) getPeer();
    }

    /** The Material Design glyph (a FontImage.MATERIAL_* char) drawn with the style's colours and font size. */
    public static IconFactory createMaterial(char glyph, styles.Style style) {
        return new IconFactory(FontImage.createMaterial(glyph, style.getPeer()));
    }

    /** The text drawn in the font and RGB colour, in an image of the given size in pixels. */
    public static IconFactory createFixed(String text, Font font, int color, int width, int height) {
        return new IconFactory(FontImage.createFixed(text, font.getPeer(), color, width, height));
    }

    /** The Material Design icon font. */
    public static Font getMaterialDesignFont() {
        return new Font(FontImage.getMaterialDesignFont());
    }

    // Other names of createMaterial.
    public static IconFactory m0(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory create(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory createIcon(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory createFontIcon(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory createMaterialIcon(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory fromGlyph(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory fromChar(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory fromCharacter(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory iconOf(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory iconFor(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory icon(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory getIcon(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory getMaterialIcon(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory material(char glyph, styles.Style style) { return createMaterial(glyph, style); }
    public static IconFactory buildIcon(char glyph, styles.Style style) { return createMaterial(glyph, style); }

    // Other names of createFixed and getMaterialDesignFont.
    public static IconFactory createIcon(String text, Font font, int color, int width, int height) {
        return createFixed(text, font, color, width, height);
    }
    public static Font getIconFont() { return getMaterialDesignFont(); }
}
