package app.laundry;

import events.ActionEvent;
import events.ActionListener;

/**
 * Click handler of a laundry menu tile (PatientPanel.ActionButton): opens the laundry services
 * screen with the tile's function code. Construction only goes through create().
 */
final class ScreenPresenter implements ActionListener {

    private final PatientPanel.ActionButton button;
    private final int function;

    private ScreenPresenter(PatientPanel.ActionButton button, int function) {
        this.button = button;
        this.function = function;
    }

    public static ActionListener create(PatientPanel.ActionButton button, int function) {
        return new ScreenPresenter(button, function);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        button.openLaundryService( function );
    }
}
