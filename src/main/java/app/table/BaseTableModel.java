/*
 * A cell's class is the runtime class of its value, or String when the value is null; options and
 * cell editor default to null.
 */
package app.table;

import app.editor.CellEditor;

public abstract class BaseTableModel implements TableModel {

    public Class getColumnClass(int rowIndex, int columnIndex) {
        Object value = getValueAt(rowIndex, columnIndex);
        if (value == null)
            return String.class;
        return value.getClass();
    }

    public String[] getOptions(int rowIndex, int columnIndex) {
        return null;
    }

    public CellEditor getCellEditor() {
        return null;
    }

}
