package app.prescription2;

/**
 * Forwards each action event to InfectionEventDialog.access$700, holding only the dialog
 * reference.
 */
final class InfectionEventActionForwarder700 implements j1.b_2 {

    private final InfectionEventDialog dialog;

    private InfectionEventActionForwarder700(InfectionEventDialog dialog) {
        this.dialog = dialog;
    }

    public static j1.b_2 create(InfectionEventDialog dialog) {
        return new InfectionEventActionForwarder700(dialog);
    }

    public void g(j1.a_2 event) {
        InfectionEventDialog.access$700(this.dialog, event);
    }
}
