/*
 * Confirm handler for AddServerByKeyDialog: it accepts the field text only when it is non-null and
 * non-blank after trimming, then stores the untrimmed text as the key, sets result to 1 and
 * closes. Otherwise the click does nothing and the dialog stays open.
 */
package app.admission;

import events.ActionEvent;
import events.ActionListener;

final class ServerKeyConfirmListener implements ActionListener {

    private final AddServerByKeyDialog dialog;

    private ServerKeyConfirmListener(final AddServerByKeyDialog dialog) {

        this.dialog = dialog;

    }

    public static ActionListener create(final AddServerByKeyDialog dialog) {

        return new ServerKeyConfirmListener(dialog);

    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        if (dialog.keyField.getText() != null && dialog.keyField.getText().trim().length() > 0) {

            dialog.key = dialog.keyField.getText();
            dialog.result = 1;
            dialog.close();

        }

    }

}
