/*
 * Turns each action event into a call to InfectionEventDialog.access$700 on the dialog captured at
 * creation. The private constructor leaves create as the only way to build one.
 */
package app.prescription2;

final class InfectionEventActionForwarder700 implements events.ActionListener {

    private final InfectionEventDialog dialog;

    private InfectionEventActionForwarder700(InfectionEventDialog dialog) {
        this.dialog = dialog;
    }

    public static events.ActionListener create(InfectionEventDialog dialog) {
        return new InfectionEventActionForwarder700(dialog);
    }

    public void actionPerformed(events.ActionEvent event) {
        InfectionEventDialog.access$700(this.dialog, event);
    }
}
