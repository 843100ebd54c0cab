/*
 * Starts belongings sending. Each click sets the active session active and asks the captured
 * BelongingsRegisterForm to show the patient list in mode 1, where CadastroAction uses 0.
 */
package app.belongings;

import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;

final class EnvioAction implements ActionListener {
    private final BelongingsRegisterForm form;

    private EnvioAction(final BelongingsRegisterForm form) {
        this.form = form;
    }

    public static ActionListener create(final BelongingsRegisterForm form) {
        return new EnvioAction(form);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        IwMobileApp.getInstance().getActiveService().getContext().getSession().setActive(true);
        form.showPatientList("Selecionar Paciente", 1);
    }
}
