package app.table;

/**
 * Framework layer: the data of a table (Codename One's table.TableModel; {@link #toPeer} adapts a model for
 * a Codename One Table). Implementations use one of two sets of names for the listener and edit calls
 * (addChangeListener or addListener, isCellEditable or isEditable); each name of a pair hands on to the
 * other, so an implementation overrides one of them.
 */
public interface TableModel {
    int getRowCount();

    int getColumnCount();

    String getColumnName(int column);

    Object getValueAt(int row, int column);

    void setValueAt(int row, int column, Object value);

    default boolean isCellEditable(int row, int column) {
        return isEditable(row, column);
    }

    default boolean isEditable(int row, int column) {
        return isCellEditable(row, column);
    }

    /** Registers a listener told of each changed cell (column, row). */
    default void addChangeListener(events.ChangeListener l) {
        addListener(l);
    }

    default void addListener(events.ChangeListener l) {
        addChangeListener(l);
    }

    default void removeChangeListener(events.ChangeListener l) {
        removeListener(l);
    }

    default void removeListener(events.ChangeListener l) {
        removeChangeListener(l);
    }

    /** The whole row: the values of its cells in column order; list models return their row object. */
    default Object getRow(int row) {
        Object[] cells = new Object[getColumnCount()];
        for (int column = 0; column < cells.length; column++) {
            cells[column] = getValueAt(row, column);
        }
        return cells;
    }

    /** The row the user last picked in a table, or -1; only models that keep a selection track it. */
    default int getSelectedIndex() {
        return -1;
    }

    /** A Codename One table model that reads and writes {@code model}. */
    static com.codename1.ui.table.TableModel toPeer(final TableModel model) {
        return new com.codename1.ui.table.TableModel() {
            private final java.util.Map<com.codename1.ui.events.DataChangedListener, events.ChangeListener> bridges =
                    new java.util.HashMap<com.codename1.ui.events.DataChangedListener, events.ChangeListener>();

            @Override
            public int getRowCount() {
                return model.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return model.getColumnCount();
            }

            @Override
            public String getColumnName(int column) {
                return model.getColumnName(column);
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return model.isCellEditable(row, column);
            }

            @Override
            public Object getValueAt(int row, int column) {
                return model.getValueAt(row, column);
            }

            @Override
            public void setValueAt(int row, int column, Object value) {
                model.setValueAt(row, column, value);
            }

            @Override
            public void addDataChangeListener(final com.codename1.ui.events.DataChangedListener l) {
                events.ChangeListener bridge = (type, index) -> l.dataChanged(type, index);
                bridges.put(l, bridge);
                model.addChangeListener(bridge);
            }

            @Override
            public void removeDataChangeListener(com.codename1.ui.events.DataChangedListener l) {
                events.ChangeListener bridge = bridges.remove(l);
                if (bridge != null) {
                    model.removeChangeListener(bridge);
                }
            }
        };
    }
}
