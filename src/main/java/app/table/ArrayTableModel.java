/*
 * Table model holding a list of Object[] rows and a column-name array, with one editable flag for
 * all cells. setValueAt writes straight into a row's array, then notifies listeners through
 * ChangeSupport with the column index before the row index.
 */
package app.table;

import java.util.ArrayList;

import util.ChangeSupport;
import events.ChangeListener;

public class ArrayTableModel extends BaseTableModel {

    ArrayList<Object[]> rows = new ArrayList<Object[]>();

    String[] columnNames;

    private ChangeSupport listeners = new ChangeSupport();
    boolean editable;

    public ArrayTableModel(String[] columnNames, Object[][] rows) {
        this(columnNames, rows, false);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public void addListener(ChangeListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            // A row may be shorter than the column count, and a column past its end reads as an
            // empty string. A bad row index still throws, because ArrayList.get raises
            // IndexOutOfBoundsException, which this catch does not cover.
            return rows.get(rowIndex)[columnIndex];
        } catch(ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }

    @Override
    public boolean isEditable(int rowIndex, int columnIndex) {
        return editable;
    }

    @Override
    public void setValueAt(int rowIndex, int columnIndex, Object aValue) {
        Object[] row = rows.get(rowIndex);
        row[columnIndex] = aValue;
        listeners.fireDataChanged(columnIndex, rowIndex);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public ArrayTableModel(String[] columnNames, Object[][] rows, boolean editable) {
        for (Object[] row : rows) {
            // Row arrays are added by reference, so setValueAt also changes the caller's arrays.
            this.rows.add(row);
        }
        this.columnNames = columnNames;
        this.editable = editable;
    }

    ArrayTableModel(String[] columnNames, ArrayList<Object[]> rows, boolean editable) {
        // The given list itself is kept, not copied.
        this.rows = rows;
        this.columnNames = columnNames;
        this.editable = editable;
    }
}
