package util;

import events.ChangeListener;

/**
 * Framework layer: a list of data-changed listeners (Codename One's ui.util.EventDispatcher as its peer). A
 * table model fires (column, row) for a changed cell: each listener is told dataChanged(column, row).
 */
public class ChangeSupport {
    private final com.codename1.ui.util.EventDispatcher peer = new com.codename1.ui.util.EventDispatcher();

    public com.codename1.ui.util.EventDispatcher getPeer() {
        return peer;
    }

    public void addListener(ChangeListener l) {
        peer.addListener(l);
    }

    public void removeListener(ChangeListener l) {
        peer.removeListener(l);
    }

    /** Tells every listener dataChanged(type, index); a table model passes the column and the row. */
    public void fireDataChanged(int type, int index) {
        peer.fireDataChangeEvent(type, index);
    }

    public void fireCellUpdated(int column, int row) {
        fireDataChanged(column, row);
    }
}
