/*
 * Adapts an OptionSelectionDialog to ActionListener: each action event is forwarded, with the
 * stored dialog, to that class's static handleSelectSameTime method.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ButtonAction implements ActionListener {

    private final OptionSelectionDialog target;

    private ButtonAction(OptionSelectionDialog target) {
        this.target = target;
    }

    public static ActionListener create(OptionSelectionDialog target) {
        return new ButtonAction(target);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        OptionSelectionDialog.handleSelectSameTime(target, event);
    }
}
