/*
 * Forwards the old and new int values of each change callback, together with the panel given to
 * create, to the static EditableValuePanel.access$400.
 */
package app.prescription2;

import events.ChangeListener;

final class SizeChangeListener implements ChangeListener {
    private final EditableValuePanel outer;

    private SizeChangeListener(EditableValuePanel outer) {
        this.outer = outer;
    }

    public static ChangeListener create(EditableValuePanel outer) {
        return new SizeChangeListener(outer);
    }

    @Override
    public void a(int oldValue, int newValue) {
        EditableValuePanel.access$400(this.outer, oldValue, newValue);
    }
}
