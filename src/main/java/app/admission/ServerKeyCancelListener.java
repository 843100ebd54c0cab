/*
 * Cancel handler for AddServerByKeyDialog: it writes 0 into the dialog's result and closes it,
 * leaving key unchanged, so callers must check getResult before using getKey.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ServerKeyCancelListener implements ActionListener {

    private final AddServerByKeyDialog dialog;

    private ServerKeyCancelListener(final AddServerByKeyDialog dialog) {

        this.dialog = dialog;

    }

    public static ActionListener create(final AddServerByKeyDialog dialog) {

        return new ServerKeyCancelListener(dialog);

    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        dialog.result = 0;
        dialog.close();
    }

}
