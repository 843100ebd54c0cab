/*
 * Table model filled step by step while a table is parsed: addCell appends a Component to the
 * current row and endRow commits that row. setSection and endRowGroup move the insertion point, so
 * the first header section is inserted at the top, body rows follow and the first footer section
 * is appended after them. Span and alignment info is kept per cell, keyed by the cell object, for
 * HtmlTableView. The last row of each group is recorded so isHeaderRow can recognise it.
 */
package html.widget;

import app.table.TableModel;
import events.ChangeListener;
import ui.Component;
import util.ChangeSupport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class HtmlTableModel implements TableModel {
    private ChangeSupport listeners =
        new ChangeSupport();

    /**
     * Counts committed rows that are not footer rows; it is the position where body rows are
     * inserted, ahead of any footer rows.
     */
    int rowCount;
    Vector rowGroups;
    Vector lastRow;
    /**
     * Each element is a Vector holding one row's cells.
     */
    Vector rows = new Vector();
    Vector headerCells = new Vector();
    int columnCount;
    Vector currentRow = new Vector();
    Hashtable cellInfo = new Hashtable();
    HtmlToken currentToken;
    boolean headerStarted;
    boolean footerStarted;
    // 0 = header, 1 = body, 2 = footer
    int sectionType = 1;
    /**
     * -1 means append at the end; any other value is the next insertion index, which rises with
     * each inserted row.
     */
    int rowIndex = -1;

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.addListener(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.removeListener(l);
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public String getColumnName(int i) {
        return "";
    }

    @Override
    public Object getValueAt(int r, int c) {
        if (r >= rows.size()) {
            return null;
        }

        Vector row = (Vector) rows.elementAt(r);

        // Rows can be shorter than columnCount, so a missing cell reads as null.
        if (c >= row.size()) {
            return null;
        }

        return row.elementAt(c);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void setValueAt(int row, int column, Object data) {
        Vector vec = (Vector) rows.elementAt(row);
        // Replaces the cell in place and notifies listeners with column then row.
        vec.removeElementAt(column);
        vec.insertElementAt(data, column);
        listeners.fireCellUpdated(column, row);
    }

    void addCell(Component c, boolean header, HtmlCellSpan info) {
        if (header) {
            headerCells.addElement(c);
        }

        currentRow.addElement(c);

        // columnCount tracks the widest row seen so far.
        if (currentRow.size() > columnCount) {
            columnCount = currentRow.size();
        }

        if (info != null) {
            cellInfo.put(c, info);
        }
    }

    void endRow() {
        // For example, a footer row is appended first with rowCount still 0; after setSection(1)
        // sets rowIndex to 0, the next body row is inserted at 0 ahead of the footer, and rowIndex
        // and rowCount both become 1.
        if (rowIndex == -1) {
            rows.addElement(currentRow);
        } else {
            rows.insertElementAt(currentRow, rowIndex++);
        }

        // Footer rows are left out of rowCount so that later body rows still go in before them.
        if (sectionType != 2) {
            rowCount++;
        }

        lastRow = currentRow;
        currentRow = new Vector();
    }

    void endRowIfNonEmpty() {
        if (currentRow.size() > 0) {
            endRow();
        }
    }

    void endRowGroup() {
        // The group's last committed row is recorded as a marker, and isHeaderRow tests rows
        // against these markers.
        if (lastRow != null) {
            if (rowGroups == null) {
                rowGroups = new Vector();
            }

            rowGroups.addElement(lastRow);
        }

        // After a group ends, new rows go into the body at the current end of the non-footer rows.
        sectionType = 1;
        rowIndex = rowCount;
    }

    HtmlCellSpan getCellInfo(Object value) {
        return (HtmlCellSpan) cellInfo.get(value);
    }

    boolean isHeaderRow(int idx) {
        // False when no group has ended or the index is out of range.
        if (rowGroups == null || idx < 0 || idx >= rows.size()) {
            return false;
        }

        return (rowGroups.contains(rows.elementAt(idx)));
    }

    void notifyCells(boolean added, int atRow) {
        Enumeration e = cellInfo.elements();

        while (e.hasMoreElements()) {
            HtmlCellSpan c = (HtmlCellSpan) e.nextElement();

            if (added) {
                c.onRowAdded(atRow);
            } else {
                c.onRowRemoved(atRow);
            }

        }
    }

    void setSection(int section) {
        // Only the first header or footer section gets its own placement; a repeated header or
        // footer, or any other value, is handled as body.
        if (section == 0 && !headerStarted) {
            rowIndex = 0;
            headerStarted = true;
            sectionType = 0;
        } else if (section == 2 && !footerStarted) {
            rowIndex = -1;
            footerStarted = true;
            sectionType = 2;
        } else {
            rowIndex = rowCount;
            sectionType = 1;
        }
    }

}
