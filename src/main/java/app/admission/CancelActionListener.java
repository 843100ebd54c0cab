/*
 * Cancel handler for TextInputDialog2: it writes 0 into the dialog's package-visible result and
 * then fires the dialog's dismiss listener with a null event, so the caller sees a cancelled
 * outcome.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class CancelActionListener implements ActionListener {

    private final TextInputDialog2 owner;

    private CancelActionListener(final TextInputDialog2 owner) {

        this.owner = owner;

    }

    public static ActionListener create(final TextInputDialog2 owner) {

        return new CancelActionListener(owner);

    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        owner.result = 0;
        owner.getDismissListener().actionPerformed(null);

    }

}
