package app.prescription2;

/**
 * Forwards each action event to InfectionEventDialog.access$800, holding only the dialog
 * reference.
 */
final class InfectionEventActionForwarder800 implements j1.b_2 {

    private final InfectionEventDialog dialog;

    private InfectionEventActionForwarder800(InfectionEventDialog dialog) {
        this.dialog = dialog;
    }

    public static j1.b_2 create(InfectionEventDialog dialog) {
        return new InfectionEventActionForwarder800(dialog);
    }

    public void g(j1.a_2 event) {
        InfectionEventDialog.access$800(this.dialog, event);
    }
}
