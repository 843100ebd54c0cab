/*
 * Action listener that holds a selectable row, a confirm button and a container for a
 * ClothExceptionPanel. On any action event it hands all three, together with the event, to the
 * panel's single row-action handler.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Button2;
import ui.Component;

final class ClassificationActionListener implements ActionListener {

    private final ClothExceptionPanel owner;

    private final SelectableRow reasonField;

    private final Button2 confirmButton;
    private final Component panel;

    private ClassificationActionListener(ClothExceptionPanel owner, SelectableRow reasonField,
            Button2 confirmButton, Component panel) {
        this.owner = owner;
        this.reasonField = reasonField;
        this.confirmButton = confirmButton;
        this.panel = panel;
    }

    public static ActionListener of(ClothExceptionPanel owner, SelectableRow reasonField,
            Button2 confirmButton, Component panel) {
        return new ClassificationActionListener(owner, reasonField, confirmButton, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // All work is delegated, and this listener keeps no state beyond the references captured
        // at creation.
        owner.onRowAction( reasonField, confirmButton, panel, evt );
    }

}
