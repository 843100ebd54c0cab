package app.ui.table;

/**
 * Framework layer: a table model over a list of row objects, which keeps the index of the row the user
 * picked (Codename One's table.DefaultTableModel, with DefaultListModel's selection). A row that is a Map
 * shows the values of its "Line1" to "Line4" keys (Codename One's MultiList convention) as columns; any
 * other row shows as one column with its text.
 */
public class ListTableModel<T> implements app.table.TableModel {
    private static final String[] LINE_KEYS = {"Line1", "Line2", "Line3", "Line4"};

    private final java.util.List<T> rows;
    private final util.ChangeSupport listeners = new util.ChangeSupport();
    private int selectedIndex = -1;

    public ListTableModel() {
        this(new java.util.ArrayList<T>());
    }

    /** A model over {@code rows} (the list itself, not a copy). */
    public ListTableModel(java.util.List<T> rows) {
        this.rows = rows;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /** The row object at {@code row}. */
    @Override
    public Object getRow(int row) {
        return rows.get(row);
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int row) {
        selectedIndex = row;
    }

    // ---- columns

    private java.util.List<String> columns() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        if (!rows.isEmpty() && rows.get(0) instanceof java.util.Map) {
            java.util.Map<?, ?> first = (java.util.Map<?, ?>) rows.get(0);
            for (String key : LINE_KEYS) {
                if (first.containsKey(key)) {
                    names.add(key);
                }
            }
        }
        if (names.isEmpty()) {
            names.add("");
        }
        return names;
    }

    @Override
    public int getColumnCount() {
        return columns().size();
    }

    @Override
    public String getColumnName(int column) {
        return columns().get(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        Object value = rows.get(row);
        if (value instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) value).get(getColumnName(column));
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValueAt(int row, int column, Object value) {
        Object current = rows.get(row);
        if (current instanceof java.util.Map) {
            ((java.util.Map<Object, Object>) current).put(getColumnName(column), value);
        } else {
            rows.set(row, (T) value);
        }
        listeners.fireDataChanged(column, row);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void addChangeListener(events.ChangeListener l) {
        listeners.addListener(l);
    }

    @Override
    public void removeChangeListener(events.ChangeListener l) {
        listeners.removeListener(l);
    }
}
