package app.table;

/**
 * Framework layer: a table layout (Codename One's table.TableLayout). Children fill a grid of rows and columns
 * whose sizes follow the children; a Cell (Codename One's TableLayout.Constraint), passed with a child as
 * {@code panel.add(cell, child)}, gives that child's width, span and alignment.
 */
public class TableLayout extends layouts.LayoutManager {
    public TableLayout(int rows, int columns) {
        super(new com.codename1.ui.table.TableLayout(rows, columns));
    }

    public com.codename1.ui.table.TableLayout getTableLayout() {
        return (com.codename1.ui.table.TableLayout) getPeer();
    }

    /** A new cell constraint of this table. */
    public Cell createCell() {
        return new Cell(getTableLayout().createConstraint());
    }

    /** A panel holding the components in a table of the given number of columns. */
    public static ui.Panel encloseIn(int columns, ui.Component... components) {
        com.codename1.ui.Component[] peers = new com.codename1.ui.Component[components.length];
        for (int i = 0; i < components.length; i++) {
            peers[i] = components[i].getPeer();
        }
        return (ui.Panel) ui.Component.wrap(com.codename1.ui.table.TableLayout.encloseIn(columns, peers));
    }

    // Other names of createCell, each giving the nested type its callers declare.
    public Constraint createConstraint() {
        return new Constraint(getTableLayout().createConstraint());
    }

    public Row createRow() {
        return new Row(getTableLayout().createConstraint());
    }

    // Other names of encloseIn.
    public static ui.Panel enclose(int columns, ui.Component... components) { return encloseIn(columns, components); }
    public static ui.Panel s(int columns, ui.Component... components) { return encloseIn(columns, components); }

    /** Framework layer: the constraint of one table cell (Codename One's TableLayout.Constraint). */
    public static class Cell {
        private com.codename1.ui.table.TableLayout.Constraint peer;

        protected Cell(com.codename1.ui.table.TableLayout.Constraint peer) {
            this.peer = peer;
        }

        public com.codename1.ui.table.TableLayout.Constraint getPeer() {
            return peer;
        }

        /** The share of the table's width, in percent, that the cell's column takes. */
        public void setWidthPercentage(int percent) {
            peer.setWidthPercentage(percent);
        }

        public void setHeightPercentage(int percent) {
            peer.setHeightPercentage(percent);
        }

        /** align: a Component alignment constant. */
        public void setHorizontalAlign(int align) {
            peer.setHorizontalAlign(align);
        }

        public void setVerticalAlign(int align) {
            peer.setVerticalAlign(align);
        }

        /** The number of columns the cell covers. */
        public void setColSpan(int columns) {
            peer.setHorizontalSpan(columns);
        }

        /** The number of rows the cell covers. */
        public void setRowSpan(int rows) {
            peer.setVerticalSpan(rows);
        }

        /** Places the cell in the given row (the column stays as set, or the next free one). */
        public void setRowStart(int row) {
            moveTo(row, peer.getColumn());
        }

        /** Places the cell in the given column (the row stays as set, or the next free one). */
        public void setColStart(int column) {
            moveTo(peer.getRow(), column);
        }

        /** Codename One fixes a constraint's row and column when it is made, so a moved cell gets a new one. */
        private void moveTo(int row, int column) {
            com.codename1.ui.table.TableLayout.Constraint moved =
                    new com.codename1.ui.table.TableLayout(1, 1).createConstraint(row, column);
            moved.setWidthPercentage(peer.getWidthPercentage());
            moved.setHeightPercentage(peer.getHeightPercentage());
            moved.setHorizontalSpan(peer.getHorizontalSpan());
            moved.setVerticalSpan(peer.getVerticalSpan());
            moved.setHorizontalAlign(peer.getHorizontalAlign());
            moved.setVerticalAlign(peer.getVerticalAlign());
            peer = moved;
        }

        // Other names of setWidthPercentage.
        public void setWidthPercent(int percent) { setWidthPercentage(percent); }
    }

    /** The same cell constraint under the name some screens use. */
    public static class Constraint extends Cell {
        Constraint(com.codename1.ui.table.TableLayout.Constraint peer) {
            super(peer);
        }
    }

    /** The same cell constraint, shared by the cells of one column of a one-row table. */
    public static class Row extends Cell {
        Row(com.codename1.ui.table.TableLayout.Constraint peer) {
            super(peer);
        }
    }

    /** A cell constraint made on its own, for a table cell's span and alignment. */
    public static class CellStyle extends Cell {
        public CellStyle() {
            super(new com.codename1.ui.table.TableLayout.Constraint());
        }

        /** The code's cell style over a constraint Codename One made (a table's default for a cell). */
        public CellStyle(com.codename1.ui.table.TableLayout.Constraint peer) {
            super(peer);
        }
    }
}
