package layouts;

/**
 * Framework layer: a border layout (Codename One's BorderLayout). Children go to the regions "Center", "North",
 * "South", "East" and "West". {@code new BorderLayout(1)} centres the middle child instead of stretching it.
 * centerEastWest builds a panel from a middle child and its two sides; the other names are the screens' names
 * for it.
 */
public class BorderLayout extends LayoutManager {
    public static final String CENTER = com.codename1.ui.layouts.BorderLayout.CENTER;
    public static final String NORTH = com.codename1.ui.layouts.BorderLayout.NORTH;
    public static final String SOUTH = com.codename1.ui.layouts.BorderLayout.SOUTH;
    public static final String EAST = com.codename1.ui.layouts.BorderLayout.EAST;
    public static final String WEST = com.codename1.ui.layouts.BorderLayout.WEST;

    public BorderLayout() {
        super(new com.codename1.ui.layouts.BorderLayout());
    }

    /** behavior: how the middle child is placed (1 = centred, 2 = centred on the whole panel). */
    public BorderLayout(int behavior) {
        super(new com.codename1.ui.layouts.BorderLayout(behavior));
    }

    /** A panel with center in the middle, east on the right and west on the left; any of them may be null. */
    public static ui.Panel centerEastWest(ui.Component center, ui.Component east, ui.Component west) {
        com.codename1.ui.Component[] p = peers(center, east, west);
        return panel(com.codename1.ui.layouts.BorderLayout.centerEastWest(p[0], p[1], p[2]));
    }

    /** A panel holding one child in its middle. */
    public static ui.Panel center(ui.Component center) {
        return panel(com.codename1.ui.layouts.BorderLayout.center(center.getPeer()));
    }

    // Other names of centerEastWest.
    public static ui.Panel n(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel create(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel wrap(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel row(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel combine(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel compose(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel createRow(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel createPanel(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel createBorderPair(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel centerWithSides(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel withComponents(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel of(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }
    public static ui.Panel wrapWithButton(ui.Component c, ui.Component e, ui.Component w) { return centerEastWest(c, e, w); }

    // Other names of center.
    public static ui.Panel wrap(ui.Component center) { return center(center); }
    public static ui.Panel wrapInPanel(ui.Component center) { return center(center); }
}
