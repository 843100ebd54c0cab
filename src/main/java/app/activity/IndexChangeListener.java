/*
 * Adapts a ChangeListener to a static helper on IndexOwnerPanel. The panel, text area and index
 * are fixed when create builds the listener.
 */
package app.activity;

import ui.TextArea;
import events.ChangeListener;

final class IndexChangeListener implements ChangeListener {
    private final IndexOwnerPanel owner;
    private final TextArea combo;
    private final Integer index;

    private IndexChangeListener(IndexOwnerPanel indexPatientSearchPanel, TextArea comboBox, Integer integer) {
        this.owner = indexPatientSearchPanel;
        this.combo = comboBox;
        this.index = integer;
    }

    public static ChangeListener create(IndexOwnerPanel indexPatientSearchPanel, TextArea comboBox, Integer integer) {
        return new IndexChangeListener(indexPatientSearchPanel, comboBox, integer);
    }

    @Override
    public void a(int oldIndex, int newIndex) {
        // Each change passes the three stored values, then the old and new index, in that order.
        IndexOwnerPanel.access$300(this.owner, this.combo, this.index, oldIndex, newIndex);
    }
}
