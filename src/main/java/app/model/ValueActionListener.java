package app.model;

import api.DataField;
import events.ActionEvent;
import events.ActionListener;
import ui.CheckBox;

final class ValueActionListener implements ActionListener {
    private final DataField target;

    private ValueActionListener(DataField target) {
        this.target = target;
    }

    public static ActionListener create(DataField target) {
        return new ValueActionListener(target);
    }

    /**
     * The event source must be a CheckBox or the cast fails. The attribute receives 1 when f8() is
     * true, otherwise 0.
     */
    public void actionPerformed(ActionEvent event) {
        target.w(((CheckBox) event.b()).f8() ? 1 : 0);
    }
}
