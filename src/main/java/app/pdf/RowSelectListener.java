// Listener of one row of an ItemSelector's popup: takes that row's value.
package app.pdf;

/**
 * The listener of one row of an ItemSelector's popup list: a tap puts that row's value into the
 * selector's field and closes the popup (ItemSelector.onRowSelected).
 */
final class RowSelectListener implements events.ActionListener {
    private final ItemSelector selector;
    private final ui.TextArea row;
    private final ui.Button2 field;
    private final ui.Dialogs dialog;

    private RowSelectListener(ItemSelector selector, ui.TextArea row, ui.Button2 field, ui.Dialogs dialog) {
        this.selector = selector;
        this.row = row;
        this.field = field;
        this.dialog = dialog;
    }

    public static events.ActionListener create(ItemSelector selector, ui.TextArea row, ui.Button2 field,
            ui.Dialogs dialog) {
        return new RowSelectListener(selector, row, field, dialog);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        this.selector.onRowSelected(this.row, this.field, this.dialog, event);
    }
}
