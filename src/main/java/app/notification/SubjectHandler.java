package app.notification;

import events.ActionEvent;
import events.ActionListener;

/**
 * Opens the dialog's action panel on every action event (like its header bar); instances are built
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
        messageDialog.new ActionPanel().Ib();
    }

}
