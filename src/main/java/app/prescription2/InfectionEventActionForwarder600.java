package app.prescription2;

/**
 * Forwards each action event to InfectionEventDialog.access$600, holding only the dialog
 * reference.
 */
final class InfectionEventActionForwarder600 implements j1.b_2 {

    private final InfectionEventDialog dialog;

    private InfectionEventActionForwarder600(InfectionEventDialog dialog) {
        this.dialog = dialog;
    }

    public static j1.b_2 create(InfectionEventDialog dialog) {
        return new InfectionEventActionForwarder600(dialog);
    }

    public void g(j1.a_2 event) {
        InfectionEventDialog.access$600(this.dialog, event);
    }
}
