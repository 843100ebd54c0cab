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
        super(new Sides());
    }

    /** behavior: how the middle child is placed (1 = centred, 2 = centred on the whole panel). */
    public BorderLayout(int behavior) {
        super(new Sides(behavior));
    }

    /** A panel with center in the middle, east on the right and west on the left; any of them may be null. */
    public static ui.Panel centerEastWest(ui.Component center, ui.Component east, ui.Component west) {
        com.codename1.ui.Container panel = new com.codename1.ui.Container(new Sides());
        if (center != null) {
            panel.add(CENTER, center.getPeer());
        }
        if (east != null) {
            panel.add(EAST, east.getPeer());
        }
        if (west != null) {
            panel.add(WEST, west.getPeer());
        }
        return panel(panel);
    }

    /**
     * Codename One's border layout, save that a one-line label on the west side wider than what the east side leaves of
     * the panel (a long label beside a switch on a portrait phone) is narrowed to that, instead of lying over the east
     * side; a west side whose text wraps (a span label) keeps its width, and an east side that it leaves no room for goes
     * under it.
     */
    static class Sides extends com.codename1.ui.layouts.BorderLayout {
        Sides() {
        }

        Sides(int behavior) {
            super(behavior);
        }

        @Override
        public void layoutContainer(com.codename1.ui.Container target) {
            super.layoutContainer(target);
            com.codename1.ui.Component west = getWest();
            com.codename1.ui.Component east = getEast();
            if (west instanceof com.codename1.ui.Label && east != null && !target.isRTL()) {
                int right = east.getX() - east.getStyle().getMarginLeftNoRTL() - west.getStyle().getMarginRightNoRTL();
                if (west.getX() + west.getWidth() > right) {
                    west.setWidth(Math.max(0, right - west.getX()));
                }
                return;
            }
            if (eastUnder(target)) {
                west.setHeight(west.getPreferredH());
                east.setY(west.getY() + west.getHeight() + west.getStyle().getMarginBottom() + east.getStyle().getMarginTop());
                east.setHeight(east.getPreferredH());
            }
        }

        @Override
        public com.codename1.ui.geom.Dimension getPreferredSize(com.codename1.ui.Container parent) {
            com.codename1.ui.geom.Dimension d = super.getPreferredSize(parent);
            if (eastUnder(parent)) {
                int west = getWest().getPreferredH() + getWest().getStyle().getVerticalMargins();
                int east = getEast().getPreferredH() + getEast().getStyle().getVerticalMargins();
                d.setHeight(d.getHeight() - Math.max(west, east) + west + east);
            }
            return d;
        }

        /** Whether a west side that wraps and an east side, with nothing between them, are together wider than the panel. */
        private boolean eastUnder(com.codename1.ui.Container parent) {
            com.codename1.ui.Component west = getWest();
            com.codename1.ui.Component east = getEast();
            return west != null && !(west instanceof com.codename1.ui.Label) && east != null && getCenter() == null
                    && parent.getWidth() > 0 && !parent.isRTL()
                    && west.getPreferredW() + west.getStyle().getHorizontalMargins() + east.getPreferredW()
                    + east.getStyle().getHorizontalMargins() > parent.getLayoutWidth() - parent.getStyle().getHorizontalPadding();
        }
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
