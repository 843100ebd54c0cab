/*
 * DataTable view over HtmlTableModel that shows the model's Component cells as they are and builds
 * cell styles from their HtmlCellSpan info. A selection mode of 4 is passed to the base as 1 and
 * limits row highlighting to rows the model reports through isHeaderRow. The style name is fixed
 * to "HTMLTable".
 */
package html.widget;

import app.table.DataTable;
import app.table.TableLayout;
import ui.Component;

class HtmlTableView extends DataTable {

    boolean headerCell;

    HtmlTableView(HtmlTableModel model) {
        super(model, false);
        
        setStretch(false);
    }

    @Override
    public void setSelectionMode(int selectionMode) {
        // Any other mode clears headerCell and goes to the base unchanged.
        if (selectionMode == 4) {
            selectionMode = 1;
            headerCell = true;
        } else {
            headerCell = false;
        }

        super.setSelectionMode(selectionMode);
    }

    @Override
    protected boolean shouldHighlightRow(int cell) {
        if (headerCell) {
            // With headerCell set, only rows that end a row group are highlighted; otherwise every
            // row is.
            return ((HtmlTableModel) getModel()).isHeaderRow(cell);
        }

        return true;
    }

    @Override
    protected Component createCell(Object value, int row, int col, boolean selected) {
        Component c;

        if (value instanceof Component) {
            c = (Component) value;
        } else {
            c = super.createCell(value, row, col, selected);
        }

        // Every cell, reused or newly created, is made non-focusable.
        c.setFocusable(false);

        return c;
    }

    @Override
    protected TableLayout.CellStyle getCellStyle(Object value, int row, int col) {
        HtmlCellSpan info = ((HtmlTableModel) getModel()).getCellInfo(value);

        // Cells without span info keep the base style; the others get alignment, span and start
        // positions from their info.
        if (info == null) {
            return super.getCellStyle(value, row, col);
        }

        TableLayout.CellStyle cs = new TableLayout.CellStyle();
        cs.setHorizontalAlign(info.horizontalAlign);
        cs.setVerticalAlign(info.verticalAlign);
        cs.setColSpan(info.colSpan);
        cs.setRowSpan(info.rowSpan);
        cs.setRowStart(info.rowStart);
        cs.setColStart(info.colStart);

        return cs;
    }

    @Override
    public String getStyleName() {
        return "HTMLTable";
    }

}
