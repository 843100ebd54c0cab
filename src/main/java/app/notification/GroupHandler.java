package app.notification;

import events.ActionEvent;
import events.ActionListener;

/**
 * Closes the dialog on every action event (like its close button); instances are
 * built only through create.
 */
final class GroupHandler implements ActionListener {

    private final DateSelectDialog dateSelectDialog;

    private GroupHandler(DateSelectDialog dateSelectDialog){
        this.dateSelectDialog = dateSelectDialog;
    }

    public static ActionListener create(DateSelectDialog dateSelectDialog) {
        return new GroupHandler(dateSelectDialog);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        dateSelectDialog.E9();
    }

}
