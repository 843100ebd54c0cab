/*
 * Entry screen for belongings with two toggle buttons, registration and sending, stacked in one
 * grid cell. Each button's action marks the session active and calls showPatientList with mode 0
 * or 1. That method reuses one PatientSearchPanel and switches it to the requested mode before
 * showing it.
 */
package app.belongings;

import api.Session2;
import app.admission.BaseScreen;
import app.pdf.ToggleButton;
import com.iw.mobile.ColorPalette;
import ui.Action;
import events.ActionEvent;
import layouts.GridLayout;
import layouts.BoxLayout;
import config.CommonTransitions;

public class BelongingsRegisterForm extends BaseScreen {
    PatientSearchPanel form = null;
    private final ToggleButton cadastroButton;
    private final ToggleButton envioButton;
    private final Session2 patientRef;
    private Action backAction;

    public BelongingsRegisterForm(final String titleText) {
        this.setTitle(titleText);
        this.patientRef = new Session2(-1L, "");
        this.cadastroButton = new ToggleButton("Cadastro de Pertences", '\uf235', ColorPalette.colorForestGreen, true, true);
        this.cadastroButton.onClick(CadastroAction.create(this));
        this.cadastroButton.getAllStyles().setMarginUnit((byte) 2);
        this.cadastroButton.getAllStyles().setMargin(1, 1, 1, 1);
        this.envioButton = new ToggleButton("Envio de Pertences", '\uea18', ColorPalette.colorForestGreen, true, true);
        this.envioButton.onClick(EnvioAction.create(this));
        this.envioButton.getAllStyles().setMarginUnit((byte) 2);
        this.envioButton.getAllStyles().setMargin(1, 1, 1, 1);
        this.setLayout(new GridLayout(1, 1));
        this.add(BoxLayout.enclose(cadastroButton, envioButton));
    }

    /**
     * modo is 0 from CadastroAction and 1 from EnvioAction; the title and the back settings take
     * effect only on the first call, since later calls skip the creation block.
     */
    final void showPatientList(final String title, final int modo) {
        final Action back = new Action("Voltar") {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                BelongingsRegisterForm.this.close();
            }
        };

        // the patient search screen is created once and reused afterwards
        if (form == null) {
            this.form = new PatientSearchPanel(this.patientRef, title, null);
            this.form.setBackCommand(back);
            // The back action is copied only when the panel is created, so setBackAction must run
            // before the first showPatientList; a later call does not reach the existing panel.
            this.form.setBackAction(this.backAction);
            this.form.setTransitionIn(CommonTransitions.empty());
            this.form.setTransitionOut(CommonTransitions.empty());
        }
        form.setMode(modo);
        form.show();
    }

    public void setBackAction(final Action backAction) {
        this.backAction = backAction;
    }
}
