/*
 * Forwards an action event to BelongingsExceptionPanel.access$400 along with the exception panel,
 * selectable row and panel captured by create. It holds no state beyond those three final
 * references and adds no logic of its own.
 */
package app.belongings;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class BelongingsSaveAction implements ActionListener {
    private final BelongingsExceptionPanel exceptionPanel;
    private final SelectableRow row;
    private final Panel panel;

    private BelongingsSaveAction(final BelongingsExceptionPanel exceptionPanel, final SelectableRow row, final Panel panel) {
        this.exceptionPanel = exceptionPanel;
        this.row = row;
        this.panel = panel;
    }

    public static ActionListener create(final BelongingsExceptionPanel exceptionPanel, final SelectableRow row, final Panel panel) {
        return new BelongingsSaveAction(exceptionPanel, row, panel);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        BelongingsExceptionPanel.access$400(exceptionPanel, row, panel, actionEvent);
    }
}
