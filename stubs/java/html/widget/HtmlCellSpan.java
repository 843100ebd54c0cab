package html.widget;

/**
 * Framework layer: the span, alignment and position of one cell of an HTML table (Codename One's
 * html.CellConstraint, which is not public). A cell placed at a fixed row moves with the rows inserted
 * or removed above it.
 */
public class HtmlCellSpan {
    int horizontalAlign;
    int verticalAlign;
    int colSpan = 1;
    int rowSpan = 1;
    /** The fixed row and column of the cell, or -1 for the next free place. */
    int rowStart = -1;
    int colStart = -1;

    void onRowAdded(int row) {
        if (rowStart >= row) {
            rowStart++;
        }
    }

    void onRowRemoved(int row) {
        if (rowStart > row) {
            rowStart--;
        }
    }
}
