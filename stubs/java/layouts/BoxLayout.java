package layouts;

/**
 * Framework layer: a box layout (Codename One's BoxLayout). The children stand in one column (Y axis) or one
 * row (X axis). {@code new BoxLayout(2)} is the Y axis. The static factories give the four kinds the code
 * uses, and the enclose methods build a panel holding the given components. The many other names are the ones
 * the screens use for the same factories; which kind a readable name stands for was judged from the panels its
 * callers build (a column of fields, a row of buttons ...) and, for the enclose methods, from the obfuscated twin
 * lines (n is encloseY).
 */
public class BoxLayout extends LayoutManager {
    public BoxLayout(int axis) {
        this(new Box(axis));
    }

    private BoxLayout(com.codename1.ui.layouts.BoxLayout peer) {
        super(peer);
    }

    public com.codename1.ui.layouts.BoxLayout getBoxLayout() {
        return (com.codename1.ui.layouts.BoxLayout) getPeer();
    }

    /** One column, top to bottom. */
    public static BoxLayout y() {
        return new BoxLayout(com.codename1.ui.layouts.BoxLayout.y());
    }

    /** One row, left to right. */
    public static BoxLayout x() {
        return new BoxLayout(com.codename1.ui.layouts.BoxLayout.X_AXIS);
    }

    /** One column, centred vertically. */
    public static BoxLayout yCenter() {
        return new BoxLayout(com.codename1.ui.layouts.BoxLayout.yCenter());
    }

    /** One row, centred horizontally. */
    public static BoxLayout xCenter() {
        BoxLayout row = x();
        row.setAlign(com.codename1.ui.Component.CENTER);
        return row;
    }

    /** Aligns the children along the axis (a Component alignment constant). */
    public void setAlign(int align) {
        getBoxLayout().setAlign(align);
    }

    /** A panel holding the components in one column. */
    public static ui.Panel encloseY(ui.Component... components) {
        return panel(com.codename1.ui.layouts.BoxLayout.encloseY(peers(components)));
    }

    /** A panel holding the components in one row. */
    public static ui.Panel encloseX(ui.Component... components) {
        return panel(com.codename1.ui.layouts.BoxLayout.encloseX(peers(components)));
    }

    /** A panel holding the components in one column, the last one at the bottom. */
    public static ui.Panel encloseYBottomLast(ui.Component... components) {
        return panel(com.codename1.ui.layouts.BoxLayout.encloseYBottomLast(peers(components)));
    }

    /**
     * Codename One's box layout, save that a row whose children are together wider than it (a portrait phone) lays
     * them out as a flow does: what does not fit goes to the next line, and a child wider than the row is narrowed to
     * it. A text that wraps (a span label) that the flow would move to the next line takes the room left on its line
     * instead, where that room holds its longest word, and wraps there. A row that fits, or scrolls sideways, is laid
     * out as before.
     */
    static class Box extends com.codename1.ui.layouts.BoxLayout {
        private final com.codename1.ui.layouts.FlowLayout flow = new com.codename1.ui.layouts.FlowLayout();
        /** Whether the last layout found the row too narrow: its size is then the flow's lines. */
        private boolean wraps;

        Box(int axis) {
            super(axis);
        }

        @Override
        public void layoutContainer(com.codename1.ui.Container parent) {
            boolean row = getAxis() == X_AXIS && !parent.isScrollableX();
            if (row) {
                lines(parent, true);
            }
            wraps = row && overflows(parent, parent.getLayoutWidth() - parent.getSideGap());
            if (!wraps) {
                super.layoutContainer(parent);
                return;
            }
            flow.setAlign(getAlign());
            flow.layoutContainer(parent);
        }

        /** The flow's lines as it lays them (Codename One's flow counts a line for each child that ends past the row). */
        @Override
        public com.codename1.ui.geom.Dimension getPreferredSize(com.codename1.ui.Container parent) {
            if (!wraps) {
                return super.getPreferredSize(parent);
            }
            com.codename1.ui.plaf.Style s = parent.getStyle();
            return new com.codename1.ui.geom.Dimension(parent.getLayoutWidth() - parent.getSideGap(),
                    lines(parent, false) + s.getVerticalPadding());
        }

        /**
         * The height of the flow's lines; with fit, each span label is first given its own preferred width, or the room
         * left on its line where the flow would move it to the next one and that room holds its longest word.
         */
        private static int lines(com.codename1.ui.Container parent, boolean fit) {
            com.codename1.ui.plaf.Style s = parent.getStyle();
            int width = parent.getLayoutWidth() - parent.getSideGap() - s.getHorizontalPadding();
            int x = 0;
            int line = 0;
            int height = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                com.codename1.ui.Component c = parent.getComponentAt(i);
                com.codename1.ui.plaf.Style cs = c.getStyle();
                if (fit && c instanceof com.codename1.components.SpanLabel) {
                    com.codename1.components.SpanLabel span = (com.codename1.components.SpanLabel) c;
                    span.setPreferredW(-1);
                    int room = width - x - cs.getHorizontalMargins();
                    if (x > 0 && x + c.getPreferredW() > width && room >= longestWord(span)) {
                        span.setPreferredW(room);
                    }
                }
                if (x > 0 && x + c.getPreferredW() > width) {
                    height += line;
                    x = 0;
                    line = 0;
                }
                x += Math.min(width - cs.getHorizontalMargins(), c.getPreferredW()) + cs.getHorizontalMargins();
                line = Math.max(line, c.getPreferredH() + cs.getVerticalMargins());
            }
            return height + line;
        }

        /** The width the span label's longest word takes in it. */
        private static int longestWord(com.codename1.components.SpanLabel span) {
            com.codename1.ui.TextArea text = span.getTextComponent();
            int word = 0;
            for (String w : span.getText().split("\\s+")) {
                word = Math.max(word, text.getStyle().getFont().stringWidth(w));
            }
            return word + text.getStyle().getHorizontalPadding() + text.getStyle().getHorizontalMargins()
                    + span.getStyle().getHorizontalPadding();
        }

        /** Whether the children with their margins are together wider than width less the parent's padding. */
        private static boolean overflows(com.codename1.ui.Container parent, int width) {
            width -= parent.getStyle().getHorizontalPadding();
            for (int i = 0; i < parent.getComponentCount(); i++) {
                width -= parent.getComponentAt(i).getPreferredW() + parent.getComponentAt(i).getStyle().getHorizontalMargins();
            }
            return width < 0;
        }
    }

    // Other names of y().
    public static BoxLayout u() { return y(); }
    public static BoxLayout vertical() { return y(); }
    public static BoxLayout create() { return y(); }
    public static BoxLayout createVertical() { return y(); }
    public static BoxLayout createDefault() { return y(); }
    public static BoxLayout defaultLayout() { return y(); }
    public static BoxLayout createLayout() { return y(); }
    public static BoxLayout verticalBox() { return y(); }
    public static BoxLayout createBox() { return y(); }
    public static BoxLayout createColumn() { return y(); }
    public static BoxLayout createBorderLayout() { return y(); }
    public static BoxLayout verticalLayout() { return y(); }
    public static BoxLayout createVerticalLayout() { return y(); }
    public static BoxLayout yAxis() { return y(); }
    public static BoxLayout stacked() { return y(); }
    public static BoxLayout verticalFlow() { return y(); }
    public static BoxLayout createDefaultLayout() { return y(); }
    public static BoxLayout newLayout() { return y(); }
    public static BoxLayout verticalList() { return y(); }
    public static BoxLayout createScrollLayout() { return y(); }
    public static BoxLayout createList() { return y(); }
    public static BoxLayout verticalScroll() { return y(); }
    public static BoxLayout fill() { return y(); }
    public static BoxLayout verticalFill() { return y(); }
    public static BoxLayout column() { return y(); }
    public static BoxLayout createBoxLayout() { return y(); }
    public static BoxLayout emptyLayout() { return y(); }
    public static BoxLayout border() { return y(); }
    public static BoxLayout createStackLayout() { return y(); }

    // Other names of x().
    public static BoxLayout r() { return x(); }
    public static BoxLayout horizontal() { return x(); }
    public static BoxLayout xAxis() { return x(); }
    public static BoxLayout createHorizontal() { return x(); }
    public static BoxLayout createHorizontalLayout() { return x(); }
    public static BoxLayout createFlow() { return x(); }
    public static BoxLayout flow() { return y(); }
    public static BoxLayout createRow() { return x(); }
    public static BoxLayout createLineLayout() { return x(); }
    public static BoxLayout inlineRow() { return x(); }
    public static BoxLayout flowLayout() { return y(); }
    public static BoxLayout createFlowLayout() { return x(); }
    public static BoxLayout createLinear() { return x(); }
    public static BoxLayout grid() { return x(); }
    public static BoxLayout createButtonLayout() { return x(); }
    public static BoxLayout buttonRow() { return x(); }

    // Other names of yCenter() and xCenter().
    public static BoxLayout v() { return yCenter(); }
    public static BoxLayout verticalCentered() { return yCenter(); }
    public static BoxLayout verticalCenter() { return yCenter(); }
    public static BoxLayout s() { return xCenter(); }
    public static BoxLayout horizontalCenter() { return xCenter(); }
    public static BoxLayout centeredFlow() { return xCenter(); }
    public static BoxLayout createCentered() { return xCenter(); }

    // Other names of setAlign.
    public void q(int align) { setAlign(align); }

    // Other names of encloseY, encloseX and encloseYBottomLast.
    public static ui.Panel n(ui.Component... components) { return encloseY(components); }
    public static ui.Panel enclose(ui.Component... components) { return encloseY(components); }
    public static ui.Panel encloseVertical(ui.Component... components) { return encloseY(components); }
    public static ui.Panel stack(ui.Component... components) { return encloseY(components); }
    public static ui.Panel wrap(ui.Component... components) { return encloseY(components); }
    public static ui.Panel combine(ui.Component... components) { return encloseY(components); }
    public static ui.Panel row(ui.Component... components) { return encloseY(components); }
    public static ui.Panel createCentered(ui.Component... components) { return encloseY(components); }
    public static ui.Panel createRow(ui.Component... components) { return encloseY(components); }
    public static ui.Panel horizontal(ui.Component... components) { return encloseY(components); }
    public static ui.Panel createHorizontal(ui.Component... components) { return encloseY(components); }
    public static ui.Panel m(ui.Component... components) { return encloseX(components); }
    public static ui.Panel o(ui.Component... components) { return encloseYBottomLast(components); }
}
