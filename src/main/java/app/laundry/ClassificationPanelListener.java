/*
 * On any action event, this listener tells the owning ClothExceptionPanel that the given row's
 * selection changed, passing the row and its panel but not the event.
 */
package app.laundry;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Panel;

final class ClassificationPanelListener implements ActionListener {

    private final ClothExceptionPanel owner;

    private final SelectableRow field;

    private final Panel panel;

    private ClassificationPanelListener(ClothExceptionPanel owner, SelectableRow field, Panel panel) {
        this.owner = owner;
        this.field = field;
        this.panel = panel;
    }

    /**
     * The constructor is private, so this factory is the only way to build the listener, and each
     * call returns a new instance.
     */
    public static ActionListener of(ClothExceptionPanel owner, SelectableRow field, Panel panel) {
        return new ClassificationPanelListener(owner, field, panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.onRowSelectionChanged( field, panel );
    }

}
