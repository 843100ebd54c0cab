/*
 * Turns each action event into a call to PrescriptionDialog2.access$500 on the dialog captured at
 * creation; the private constructor leaves create as the only way to build one.
 */
package app.prescription2;

final class PrescriptionActionForwarder500 implements events.ActionListener {

    private final PrescriptionDialog2 dialog;

    private PrescriptionActionForwarder500(PrescriptionDialog2 dialog) {
        this.dialog = dialog;
    }

    public static events.ActionListener create(PrescriptionDialog2 dialog) {
        return new PrescriptionActionForwarder500(dialog);
    }

    public void actionPerformed(events.ActionEvent event) {
        PrescriptionDialog2.access$500(this.dialog, event);
    }
}
