package app.equipment;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Binds one row and its panel to the owner, so that each action is passed on to
 * EquipmentPickerScreen.toggleRow with them.
 */
final class RowActionListener
implements ActionListener {
    private final EquipmentPickerScreen owner;
    private final SelectableRow rowGroup;
    private final Panel rowPanel;

    private RowActionListener(EquipmentPickerScreen owner, SelectableRow rowGroup, Panel panel) {
        this.owner = owner;
        this.rowGroup = rowGroup;
        this.rowPanel = panel;
    }

    /**
     * The constructor is private, so instances are only made here.
     */
    public static ActionListener create(EquipmentPickerScreen owner, SelectableRow rowGroup, Panel panel) {
        return new RowActionListener(owner, rowGroup, panel);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        EquipmentPickerScreen.toggleRow(this.owner, this.rowGroup, this.rowPanel, actionEvent);
    }
}
