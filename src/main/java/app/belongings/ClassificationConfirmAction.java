/*
 * Forwards an action event to BelongingsScreen.access$400 with the screen, selectable row and
 * panel given to create. It pairs with ClassificationAction, which instead passes a button and a
 * component to access$300 of the same screen.
 */
package app.belongings;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class ClassificationConfirmAction implements ActionListener {
    private final BelongingsScreen screen;
    private final SelectableRow row;
    private final Panel panel;

    private ClassificationConfirmAction(final BelongingsScreen screen, final SelectableRow row, final Panel panel) {
        this.screen = screen;
        this.row = row;
        this.panel = panel;
    }

    public static ActionListener create(final BelongingsScreen screen, final SelectableRow row, final Panel panel) {
        return new ClassificationConfirmAction(screen, row, panel);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        BelongingsScreen.access$400(screen, row, panel, actionEvent);
    }
}
