/*
 * Collects a reason and a free-text justification for changing a belonging's status. The
 * constructor builds a reason picker fed from the session and the "K_CAP_BELONGINGS_EXCEP_CLASSIF"
 * key, a justification input, and a Confirm/Cancel row; either button writes result and closes the
 * screen. Confirm closes only once a reason is picked; otherwise it shows a message and keeps the
 * form open. After the form closes, the caller reads getResult and, when it is 1, getMotivoId and
 * getJustificativaText.
 */
package app.belongings;

import api.Session2;
import app.admission.BaseScreen;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import ui.Button2;
import ui.Font;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;

public class BelongingsExceptionForm extends BaseScreen {
    private final Button2 confirmButton;
    private final Button2 cancelButton;
    Session2 session;
    private final DialogFactory model;
    private DialogFactory.InputDialog justificativa;
    private DialogFactory.MapSelectDialog motivo;
    private Panel centerPanel;
    /**
     * 1 when the user confirmed with a reason selected, 0 otherwise; it starts at 0 so a form
     * closed by any other path reads as not confirmed.
     */
    private int result;

    public BelongingsExceptionForm(final Session2 session, final String title) {
        this.result = 0;
        this.model = new DialogFactory();
        this.setTitle(title);
        this.getTitleStyle().setBgColor(ColorPalette.colorForestGreen);
        this.session = session;
        this.justificativa = this.model.createInputDialogWithOptions("Justificativa", true, false);
        this.motivo = this.model.createDialog(session, "Motivo", "K_CAP_BELONGINGS_EXCEP_CLASSIF", true);
        this.confirmButton = this.createConfirmButton();
        this.cancelButton = this.createCancelButton();
        (this.centerPanel = new Panel(BoxLayout.vertical())).setScrollableX(false);
        // With the X setting made together with the assignment, scrolling is off on both axes, so
        // the two dialogs keep their place inside the centre area.
        this.centerPanel.setScrollableY(false);
        this.centerPanel.getAllStyles().setMarginUnit((byte) 2);
        this.centerPanel.getAllStyles().setMargin(2, 5, 1, 1);
        this.centerPanel.add(this.motivo);
        this.centerPanel.add(this.justificativa);
        // One row of two columns gives Confirm and Cancel equal halves of the bottom strip, with
        // Confirm first because it is added first.
        final Panel southPanel = new Panel(new GridLayout(1, 2));
        southPanel.add(this.confirmButton);
        southPanel.add(this.cancelButton);
        southPanel.getAllStyles().setMarginUnit((byte) 2);
        southPanel.getAllStyles().setMargin(1, 1, 1, 1);
        this.setLayout(new BorderLayout());
        this.addAt("Center", this.centerPanel);
        this.addAt("South", southPanel);
    }

    private Button2 createCancelButton() {
        final Style contentStyle = StyleFactory.getInstance().getComponentStyle("Button");
        contentStyle.setFgColor(ColorPalette.colorForestGreen);
        contentStyle.setBgColor(ColorPalette.colorForestGreen);
        contentStyle.setAlignment(4);
        final IconFactory fontImage = IconFactory.create('\ue5c9', contentStyle);
        final Button2 btn = new Button2("Cancelar", fontImage);
        btn.getAllStyles().setAlignment(4);
        btn.setTextPosition(2);
        final Style t = btn.getUnselectedStyle();
        t.setFont(Font.createFont(64, 0, 8));
        t.setBgColor(ColorPalette.colorForestGreen);
        t.setFgColor(Colors.white);
        final Style p = btn.getPressedStyle();
        p.setFont(Font.createFont(64, 0, 8));
        p.setBgColor(Colors.lightGray);
        p.setFgColor(Colors.lightGray);
        btn.getAllStyles().setMarginUnit((byte) 2);
        btn.getAllStyles().setMargin(0, 0, 1, 1);
        btn.getAllStyles().setAlignment(4);
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                // Reset to 0 even though only Confirm sets 1, so Cancel always reports a
                // non-confirmed outcome.
                BelongingsExceptionForm.this.result = 0;
                BelongingsExceptionForm.this.close();
            }
        });
        return btn;
    }

    private Button2 createConfirmButton() {
        final Style contentStyle = StyleFactory.getInstance().getComponentStyle("Button");
        contentStyle.setFgColor(ColorPalette.colorForestGreen);
        contentStyle.setBgColor(ColorPalette.colorForestGreen);
        contentStyle.setAlignment(4);
        final IconFactory fontImage = IconFactory.create('\ue2e6', contentStyle);
        final Button2 btn = new Button2("Confirmar", fontImage);
        btn.getAllStyles().setAlignment(4);
        btn.setTextPosition(2);
        final Style t = btn.getUnselectedStyle();
        t.setFont(Font.createFont(64, 0, 8));
        t.setBgColor(ColorPalette.colorForestGreen);
        t.setFgColor(Colors.white);
        final Style p = btn.getPressedStyle();
        p.setFont(Font.createFont(64, 0, 8));
        p.setBgColor(Colors.lightGray);
        p.setFgColor(Colors.lightGray);
        btn.getAllStyles().setMarginUnit((byte) 2);
        btn.getAllStyles().setMargin(0, 0, 1, 1);
        btn.getAllStyles().setAlignment(4);
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                try {
                    // An index of -1 means no reason is selected; throwing sends control into the
                    // catch, which shows the prompt and leaves result and the open form as they
                    // were.
                    if (BelongingsExceptionForm.this.motivo.getIndex() == -1) {
                        throw new Exception("");
                    }
                    BelongingsExceptionForm.this.result = 1;
                    BelongingsExceptionForm.this.close();
                } catch (Exception e) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um motivo para a mudan\u00e7a de status do pertence.");
                }
            }
        });
        return btn;
    }

    /**
     * Returns the raw selected index boxed as Integer, -1 when nothing is picked; a result of 1
     * guarantees it is not -1.
     */
    public Integer getMotivoId() {
        return this.motivo.getIndex();
    }

    /**
     * Returns whatever was typed in the justification field; the form does not check whether it is
     * empty.
     */
    public String getJustificativaText() {
        return this.justificativa.getText();
    }

    public int getResult() {
        return this.result;
    }
}
