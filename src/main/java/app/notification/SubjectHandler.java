package app.notification;

import app.event.ActionEvent;
import app.event.ActionListener;

/**
 * Forwards every action event to the dialog through MessageDialog2.access$300; instances are built
 * only through create.
 */
final class SubjectHandler implements ActionListener {

    private final MessageDialog2 messageDialog;

    private SubjectHandler(MessageDialog2 messageDialog){
        this.messageDialog = messageDialog;
    }

    public static ActionListener create(MessageDialog2 messageDialog) {
        return new SubjectHandler(messageDialog);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The dialog is passed along with the event.
        MessageDialog2.access$300(messageDialog, ev);
    }

}
