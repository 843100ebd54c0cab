package app.prescription2;

/**
 * Forwards each action event to PrescriptionDialog2.access$300, holding only the dialog reference.
 */
final class PrescriptionActionForwarder300 implements j1.b_2 {

    private final PrescriptionDialog2 dialog;

    private PrescriptionActionForwarder300(PrescriptionDialog2 dialog) {
        this.dialog = dialog;
    }

    public static j1.b_2 create(PrescriptionDialog2 dialog) {
        return new PrescriptionActionForwarder300(dialog);
    }

    public void g(j1.a_2 event) {
        PrescriptionDialog2.access$300(this.dialog, event);
    }
}
