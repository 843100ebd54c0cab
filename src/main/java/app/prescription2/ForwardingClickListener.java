/*
 * Forwards each click to OptionSelectionDialog.handleDeleteAll, passing the dialog given to create
 * along with the event. The private constructor leaves create as the only way to build one.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class ForwardingClickListener implements ActionListener {

    private final OptionSelectionDialog target;

    private ForwardingClickListener(OptionSelectionDialog target) {
        this.target = target;
    }

    public static ActionListener create(OptionSelectionDialog owner) {
        return new ForwardingClickListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        OptionSelectionDialog.handleDeleteAll(target, evt);
    }
}
