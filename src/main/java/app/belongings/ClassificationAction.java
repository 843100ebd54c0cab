/*
 * Connects a click to BelongingsScreen.access$300, passing the screen, the selectable row, the
 * button and the component captured by create, plus the event. The factory keeps the constructor
 * private and the fields final, so each listener stays bound to the one row it was built for.
 */
package app.belongings;

import ui.Button2;
import ui.Component;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class ClassificationAction implements ActionListener {
    private final BelongingsScreen screen;
    private final SelectableRow row;
    private final Button2 button;
    private final Component component;

    private ClassificationAction(final BelongingsScreen screen, final SelectableRow row, final Button2 button, final Component component) {
        this.screen = screen;
        this.row = row;
        this.button = button;
        this.component = component;
    }

    public static ActionListener create(final BelongingsScreen screen, final SelectableRow row, final Button2 button, final Component component) {
        return new ClassificationAction(screen, row, button, component);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        BelongingsScreen.access$300(screen, row, button, component, actionEvent);
    }
}
