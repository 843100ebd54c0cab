/*
 * Shows another TableModel's rows ordered by one column without moving them: sortedIndices maps
 * each displayed row to a wrapped row, and row-indexed calls go through that map. The map is built
 * in the constructor. getValueAt and setValueAt rebuild it only when the wrapped row count differs
 * from its length, so edits that keep the count, even to the sort column, keep the old order.
 * Listeners, column names and the column count come straight from the wrapped model.
 */
package app.table;

import java.util.Arrays;
import java.util.Comparator;

import app.editor.CellEditor;
import events.ChangeListener;

public class SortedTableModel extends BaseTableModel {

    private final TableModel model;

    /**
     * The length of sortedIndices is the row count the order was last built for.
     */
    private int[] sortedIndices;  private final boolean ascending;
    private Comparator comparator;  private final int sortColumn;

    public SortedTableModel(int sortColumn, boolean ascending, TableModel model, Comparator comparator) {
        this.model = model;
        this.ascending = ascending;
        this.comparator = comparator;
        this.sortColumn = sortColumn;

        sortRows(model, ascending, comparator, sortColumn);
    }

    /**
     * sortedIndices[i] is the wrapped model's row shown at position i. With values 30, 10, 20,
     * ascending true and a natural comparator, the result is 1, 2, 0.
     */
    private void sortRows(final TableModel model, final boolean ascending, final Comparator comparator, final int column) {
        sortedIndices = new int[model.getRowCount()];
        // Indices are boxed because Arrays.sort takes a Comparator only for object arrays; that
        // sort is stable, so rows with equal values keep their model order.
        Integer[] sortedIntegers = new Integer[sortedIndices.length];
        for (int i=0; i<sortedIndices.length; i++)
            sortedIntegers[i] = i;

        //sort
        Arrays.sort(sortedIntegers, new Comparator() {
            public int compare(Object o1, Object o2) {
                int row1 = (Integer) o1;
                int row2 = (Integer) o2;
                // When ascending is false, the comparator's result is negated, which reverses its
                // order.
                if (!ascending)
                    return comparator.compare(model.getValueAt(row1, column), model.getValueAt(row2, column)) * -1;
                else
                    return comparator.compare(model.getValueAt(row1, column), model.getValueAt(row2, column));
            }
        });

        // Copies the order back into the primitive map that the accessors read.
        for (int i = 0; i < sortedIndices.length; i++)
            sortedIndices[i] = sortedIntegers[i];

    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public void addListener(ChangeListener listener) {
        model.addListener(listener);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // If the model grew from 3 rows to 4, the old map has length 3 and rowIndex 3 would fall
        // outside it, so the order is rebuilt first.
        if (model.getRowCount() != sortedIndices.length)
            sortRows(model, ascending, comparator, sortColumn);
        return model.getValueAt(sortedIndices[rowIndex], columnIndex);
    }

    @Override
    public boolean isEditable(int rowIndex, int columnIndex) {
        return model.isEditable(sortedIndices[rowIndex], columnIndex);
    }

    @Override
    public void setValueAt(int rowIndex, int columnIndex, Object aValue) {
        if (model.getRowCount() != sortedIndices.length)
            sortRows(model, ascending, comparator, sortColumn);
        // The value goes to the row mapped at call time; a new value in the sort column does not
        // reorder rows until the row count changes.
        model.setValueAt(sortedIndices[rowIndex], columnIndex, aValue);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        model.removeListener(listener);
    }

    @Override
    public Class getColumnClass(int rowIndex, int columnIndex) {
        // The row index is passed on mapped through sortedIndices.
        if(model instanceof BaseTableModel) {
            BaseTableModel dtm = (BaseTableModel) model;
            return dtm.getColumnClass(sortedIndices[rowIndex], columnIndex);
        }
        // The inherited version calls this.getValueAt, which maps the row itself, so rowIndex is
        // passed here unmapped.
        return super.getColumnClass(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    @Override
    public String[] getOptions(int rowIndex, int columnIndex) {
        // As in getColumnClass, the row index is passed on mapped.
        if(model instanceof BaseTableModel) {
            BaseTableModel dtm = (BaseTableModel) model;
            return dtm.getOptions(sortedIndices[rowIndex], columnIndex);
        }
        // BaseTableModel's version returns null for every cell.
        return super.getOptions(rowIndex, columnIndex);
    }

    // the editor is looked up and passed on
    @Override
    public CellEditor getCellEditor() {
        if(model instanceof BaseTableModel) {
            BaseTableModel dtm = (BaseTableModel) model;
            return dtm.getCellEditor();
        }
        return super.getCellEditor();
    }

    public TableModel getModel() {
        return model;
    }
}
