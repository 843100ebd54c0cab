/*
 * Click handler for the laundry toggle button: sets the shared app state active and opens the
 * owner's patient selection page in mode 1, where the registry button uses mode 0.
 */
package app.laundry;

import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;

final class LaundryButtonListener implements ActionListener {

    private final ClothingRegistryScreen owner;

    private LaundryButtonListener(ClothingRegistryScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(ClothingRegistryScreen owner) {
        return new LaundryButtonListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        IwMobileApp.getInstance().getController().getContext().getState().setActive( true );
        owner.showSelectPage( "Selecionar Paciente", 1 );
    }

}
