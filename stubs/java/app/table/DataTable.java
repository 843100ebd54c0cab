package app.table;

/**
 * Framework layer: a table of cells laid out by a TableLayout (Codename One's table.Table as its peer).
 * Subclasses shape it through the hooks createCell, getCellStyle and shouldHighlightRow, which the peer
 * calls while it builds the cells. A tap on a cell of a row makes it the selected row (of a model that
 * keeps one) and fires the table's action listeners.
 */
public class DataTable extends ui.Panel {
    private final com.codename1.ui.util.EventDispatcher actionListeners = new com.codename1.ui.util.EventDispatcher();
    private TableModel model;
    private int selectedRow = -1;

    /** An empty table without a header row; setModel gives it its rows. */
    public DataTable() {
        this(null, false);
    }

    /** A table over {@code model}; with {@code includeHeader} the column names form the first row. */
    public DataTable(TableModel model, boolean includeHeader) {
        super(new Peer(includeHeader));
        getPeerTable().setUIID(getStyleName());
        getPeerTable().owner = this;
        if (model != null) {
            setModel(model);
        }
    }

    private Peer getPeerTable() {
        return (Peer) peer;
    }

    // ---- model and selection

    public void setModel(TableModel model) {
        this.model = model;
        selectedRow = -1;
        getPeerTable().setModel(TableModel.toPeer(model));
    }

    public TableModel getModel() {
        return model;
    }

    /** Called when the user taps a cell; the event's source is this table. */
    @Override
    public void addActionListener(events.ActionListener l) {
        actionListeners.addListener(events.ActionListener.toPeer(l));
    }

    private void rowTapped(int row, com.codename1.ui.events.ActionEvent tap) {
        selectedRow = row;
        if (model instanceof app.ui.table.ListTableModel) {
            ((app.ui.table.ListTableModel<?>) model).setSelectedIndex(row);
        }
        actionListeners.fireActionEvent(new com.codename1.ui.events.ActionEvent(peer,
                com.codename1.ui.events.ActionEvent.Type.Other, tap.getX(), tap.getY()));
    }

    // ---- look

    /** The theme style name of the table (its cells use it plus "Cell" and "Header"). */
    public String getStyleName() {
        return getUIID();
    }

    /** With false, neighbouring cells keep separate borders. */
    public void setCollapseBorder(boolean collapse) {
        getPeerTable().setCollapseBorder(collapse);
    }

    public void setStretch(boolean collapse) {
        setCollapseBorder(collapse);
    }

    /** Which inner borders are drawn: Table.INNER_BORDERS_NONE, ROWS, COLS or ALL. */
    public void setSelectionMode(int innerBorderMode) {
        getPeerTable().setInnerBorderMode(innerBorderMode);
    }

    // ---- hooks the peer calls while building cells

    /** The component that shows {@code value} at (row, column); row -1 is the header. */
    protected ui.Component createCell(Object value, int row, int column, boolean editable) {
        return ui.Component.wrap(getPeerTable().defaultCell(value, row, column, editable));
    }

    /** The span and alignment of the cell at (row, column). */
    protected TableLayout.CellStyle getCellStyle(Object value, int row, int column) {
        return new TableLayout.CellStyle(getPeerTable().defaultConstraint(value, row, column));
    }

    /** Whether an inner border is drawn below {@code row}. */
    protected boolean shouldHighlightRow(int row) {
        return getPeerTable().defaultBorderAfterRow(row);
    }

    /** The peer table, which asks its owner for cells, constraints and borders. */
    static final class Peer extends com.codename1.ui.table.Table {
        DataTable owner;

        Peer(boolean includeHeader) {
            super(new com.codename1.ui.table.DefaultTableModel(new String[0], new Object[0][]), includeHeader);
        }

        @Override
        protected com.codename1.ui.Component createCell(Object value, final int row, int column, boolean editable) {
            if (owner == null) {
                return super.createCell(value, row, column, editable);
            }
            com.codename1.ui.Component cell = owner.createCell(value, row, column, editable).getPeer();
            if (row >= 0) {
                final DataTable table = owner;
                cell.addPointerReleasedListener(e -> table.rowTapped(row, e));
            }
            return cell;
        }

        @Override
        protected com.codename1.ui.table.TableLayout.Constraint createCellConstraint(Object value, int row, int column) {
            if (owner == null) {
                return super.createCellConstraint(value, row, column);
            }
            return owner.getCellStyle(value, row, column).getPeer();
        }

        @Override
        protected boolean shouldDrawInnerBorderAfterRow(int row) {
            if (owner == null) {
                return super.shouldDrawInnerBorderAfterRow(row);
            }
            return owner.shouldHighlightRow(row);
        }

        com.codename1.ui.Component defaultCell(Object value, int row, int column, boolean editable) {
            return super.createCell(value, row, column, editable);
        }

        com.codename1.ui.table.TableLayout.Constraint defaultConstraint(Object value, int row, int column) {
            return super.createCellConstraint(value, row, column);
        }

        boolean defaultBorderAfterRow(int row) {
            return super.shouldDrawInnerBorderAfterRow(row);
        }
    }
}
