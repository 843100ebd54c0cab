/*
 * Click handler for the registry toggle button: sets the shared app state active, then has the
 * owning screen open its patient selection page in mode 0.
 */
package app.laundry;

import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;

final class CadastroButtonListener implements ActionListener {

    private final ClothingRegistryScreen owner;

    private CadastroButtonListener(ClothingRegistryScreen owner) {
        this.owner = owner;
    }

    public static ActionListener of(ClothingRegistryScreen owner) {
        return new CadastroButtonListener(owner);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        // The state is set before the page is shown, so it is already active when the page opens.
        IwMobileApp.getInstance().getController().getContext().getState().setActive( true );
        owner.showSelectPage( "Selecionar Paciente", 0 );
    }
}
