/*
 * Turns each action event into a call to InfectionEventDialog.access$800 on the dialog captured at
 * creation. The private constructor leaves create as the only way to build one.
 */
package app.prescription2;

final class InfectionEventActionForwarder800 implements events.ActionListener {

    private final InfectionEventDialog dialog;

    private InfectionEventActionForwarder800(InfectionEventDialog dialog) {
        this.dialog = dialog;
    }

    public static events.ActionListener create(InfectionEventDialog dialog) {
        return new InfectionEventActionForwarder800(dialog);
    }

    public void actionPerformed(events.ActionEvent event) {
        InfectionEventDialog.access$800(this.dialog, event);
    }
}
