/*
 * Routes an action event to BelongingsExceptionPanel.access$300 together with the exception panel,
 * row, button and component captured by create, so each listener instance stays bound to one row
 * of that panel.
 */
package app.belongings;

import ui.Button2;
import ui.Component;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class BelongingsDetailAction implements ActionListener {
    private final BelongingsExceptionPanel exceptionPanel;
    private final SelectableRow row;
    private final Button2 button;
    private final Component component;

    private BelongingsDetailAction(final BelongingsExceptionPanel exceptionPanel, final SelectableRow row, final Button2 button, final Component component) {
        this.exceptionPanel = exceptionPanel;
        this.row = row;
        this.button = button;
        this.component = component;
    }

    /**
     * The second parameter, though named component, is the SelectableRow, and component2 is the
     * generic component. They reach the constructor in that order, so swapping them would hand the
     * wrong values to the handler.
     */
    public static ActionListener create(final BelongingsExceptionPanel exceptionPanel, final SelectableRow component, final Button2 button, final Component component2) {
        return new BelongingsDetailAction(exceptionPanel, component, button, component2);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        BelongingsExceptionPanel.access$300(exceptionPanel, row, button, component, actionEvent);
    }
}
