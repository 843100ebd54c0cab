package app.prescription;

import events.ActionEvent;
import events.ActionListener;

/**
 * Binds owner, action1, input and type at creation. On every click it passes them, together with
 * the event, to PrescriptionPreviewPanel.showPreview.
 */
final class PatientActionForwarder implements ActionListener {

    private final PrescriptionPreviewPanel owner;
    private final String action1;
    private final String input;
    private final int type;

    private PatientActionForwarder(PrescriptionPreviewPanel owner, String action1, String input, int type) {
        this.owner = owner;
        this.action1 = action1;
        this.input = input;
        this.type = type;
    }

    public static ActionListener create(PrescriptionPreviewPanel owner, String action1, String input, int type) {
        return new PatientActionForwarder(owner, action1, input, type);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.owner.showPreview(Long.parseLong(this.action1), this.input, this.type);
    }
}
