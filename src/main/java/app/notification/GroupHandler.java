package app.notification;

import app.event.ActionEvent;
import app.event.ActionListener;

/**
 * Forwards every action event to the dialog through DateSelectDialog.access$400; instances are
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
        DateSelectDialog.access$400(dateSelectDialog, ev);
    }

}
