/*
 * Turns each action event into a call to InfectionEventDialog.access$900 with the dialog captured
 * by wrap and the event, so the dialog's handler runs for that event.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class DelegatingListener implements ActionListener {
    private final InfectionEventDialog source;

    private DelegatingListener(InfectionEventDialog dialog) {
        this.source = dialog;
    }

    public static ActionListener wrap(InfectionEventDialog dialog) {
        return new DelegatingListener(dialog);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        InfectionEventDialog.access$900(this.source, evt);
    }
}
