package styles;

import com.codename1.ui.plaf.UIManager;

/**
 * Framework layer: the theme (Codename One's plaf.UIManager; the code calls it StyleFactory). It is a single
 * instance that hands out the theme's style for a UIID such as "Button", a fresh copy the caller may change
 * (most often to draw a material icon with it), and installs a theme from the resources.
 */
public class StyleFactory {
    private static StyleFactory instance;

    private final UIManager peer;

    private StyleFactory(UIManager peer) {
        this.peer = peer;
    }

    public UIManager getPeer() {
        return peer;
    }

    public static StyleFactory getInstance() {
        if (instance == null || instance.peer != UIManager.getInstance()) {
            instance = new StyleFactory(UIManager.getInstance());
        }
        return instance;
    }

    /**
     * A copy of the theme's unselected style for the UIID. "Button" comes with a transparent background:
     * the code draws its icons from it with background and glyph in one colour, so the app's theme (not in
     * the repository) had none.
     */
    public Style getComponentStyle(String uiid) {
        com.codename1.ui.plaf.Style s = peer.getComponentStyle(uiid);
        if ("Button".equals(uiid)) {
            s.setBgTransparency(0);
        }
        return new Style(s);
    }

    /** Installs the theme (the properties a resource file's theme holds). */
    public void setThemeProps(java.util.Hashtable theme) {
        peer.setThemeProps(theme);
    }

    /** A border that fills the component with the RGB colour (a rectangular round border of that colour). */
    public Border tint(int color) {
        return RoundBorder.create().rectangle(true).color(color);
    }

    // Other names of getInstance.
    public static StyleFactory j() { return getInstance(); }
    public static StyleFactory get() { return getInstance(); }
    public static StyleFactory getDefault() { return getInstance(); }
    public static StyleFactory instance() { return getInstance(); }
    public static StyleFactory shared() { return getInstance(); }

    // Other names of getComponentStyle.
    public Style g(String uiid) { return getComponentStyle(uiid); }
    public Style getStyle(String uiid) { return getComponentStyle(uiid); }
    public Style createStyle(String uiid) { return getComponentStyle(uiid); }
    public Style get(String uiid) { return getComponentStyle(uiid); }
    public Style create(String uiid) { return getComponentStyle(uiid); }
    public Style styleFor(String uiid) { return getComponentStyle(uiid); }
    public Style getStyleFor(String uiid) { return getComponentStyle(uiid); }
    public Style getThemeStyle(String uiid) { return getComponentStyle(uiid); }
    public Style forName(String uiid) { return getComponentStyle(uiid); }
    public Style forUiid(String uiid) { return getComponentStyle(uiid); }
    public Style lookup(String uiid) { return getComponentStyle(uiid); }
    public Style findStyle(String uiid) { return getComponentStyle(uiid); }

    // Other names of setThemeProps.
    public void setTheme(java.util.Hashtable theme) { setThemeProps(theme); }
}
