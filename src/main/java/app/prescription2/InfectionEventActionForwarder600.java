/*
 * Turns each action event into a call to InfectionEventDialog.access$600 on the dialog captured at
 * creation. The private constructor leaves create as the only way to build one.
 */
package app.prescription2;

final class InfectionEventActionForwarder600 implements events.ActionListener {

    private final InfectionEventDialog dialog;

    private InfectionEventActionForwarder600(InfectionEventDialog dialog) {
        this.dialog = dialog;
    }

    public static events.ActionListener create(InfectionEventDialog dialog) {
        return new InfectionEventActionForwarder600(dialog);
    }

    public void actionPerformed(events.ActionEvent event) {
        InfectionEventDialog.access$600(this.dialog, event);
    }
}
