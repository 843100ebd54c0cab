package layouts;

/**
 * Framework layer: a grid layout (Codename One's GridLayout). Children fill a grid of equal cells, row by row.
 */
public class GridLayout extends LayoutManager {
    public GridLayout(int rows, int columns) {
        super(new com.codename1.ui.layouts.GridLayout(rows, columns));
    }

    /** One row of the given number of columns; more children open more rows. */
    public GridLayout(int columns) {
        super(new com.codename1.ui.layouts.GridLayout(columns));
    }

    /** A panel with the components side by side in one row of equal cells. */
    public static ui.Panel encloseIn(ui.Component... components) {
        return panel(com.codename1.ui.layouts.GridLayout.encloseIn(peers(components)));
    }

    /** A panel with the components in a grid of the given number of columns. */
    public static ui.Panel encloseIn(int columns, ui.Component... components) {
        return panel(com.codename1.ui.layouts.GridLayout.encloseIn(columns, peers(components)));
    }

    // Other names.
    public static ui.Panel o(int columns, ui.Component... components) { return encloseIn(columns, components); }
}
