/*
 * Asks the user to pick a justification from a combo box filled from cached constants and,
 * optionally, to enter free text, then records whether OK or Cancel closed it. The constructor
 * builds three regions: a header with the combo and an icon button, a body, and a button row. The
 * body is either a browser-based ManagedPanel or a text area, chosen by useCustomText. The button
 * row has OK and Cancel when editable, or OK alone otherwise. OK checks the selection and the text
 * length before setting dialogResult to 1, and Cancel sets it to -1. Callers then read getResult,
 * getSelectedIndex and getJustificationText.
 */
package app.shift;

import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ConstantCombo;
import com.iw.mobile.ColorPalette;
import ui.Browser;
import ui.Button;
import ui.Button2;
import ui.Panel;
import ui.Application;
import ui.Font;
import ui.TextArea;
import ui.IconFactory;

import java.util.HashMap;

public class JustificationDialog extends StatusPanel {
    public final int unset = -1;
    private String customText;
    private ConstantCombo justificationCombo;
    /**
     * Starts at -1, the same value Cancel sets, so a caller cannot tell "cancelled" from "never
     * answered". Only an OK that passes validation sets it to 1.
     */
    private int dialogResult = -1;
    private boolean editable = true;
    private boolean useCustomText = false;
    Session2 service;
    /**
     * A value of zero or less turns off the length check in the OK handler. For example, with 200
     * and a 250-character text, OK shows the size message and leaves dialogResult unchanged.
     */
    private int maxTextLength;
    private final Button okButton;
    private final Button cancelButton;
    private Panel headerPanel;
    private Panel selectorPanel;
    private Panel bodyPanel;
    private ManagedPanel customPanel;
    private TextArea textArea;
    
    public JustificationDialog(Session2 service, String title, boolean editable, boolean useCustomText, int maxTextLength) {
        super();
        
        Bb(title); 

        this.service = service;
        this.editable = editable;
        this.useCustomText = useCustomText;
        this.maxTextLength = maxTextLength;
        
        // Buttons
        this.okButton = createOkButton();
        // The button listeners read justificationCombo and textArea only when clicked, so creating
        // the buttons before those fields are assigned is fine.
        this.cancelButton = createCancelButton();
        
        // Topo
        this.headerPanel = createJustificationPanel();
        Panel borda = new Panel(new layouts.BorderLayout());
        styles.Style bs = borda.l1();

        styles.Border bb = styles.Border.E(1, graphics.Colors.a);
        styles.Border ss = styles.Border.p();
        bs.K0(styles.Border.i(ss, bb, ss, ss));
        bs.n1((byte)2);
        bs.d1(1, 1, 3, 3);
        bs.G1((byte)2);
        bs.w1(3, 3, 1, 1);
        
        this.selectorPanel = new Panel(layouts.BoxLayout.v());
        this.selectorPanel.d7(headerPanel);
        
        borda.j7("Center", selectorPanel);
        
        // Body
        this.bodyPanel = new Panel(new layouts.BorderLayout());
        bodyPanel.b9(true);
        
        // Se usar uma tela html como corpo
        if (useCustomText) {
            // In custom-text mode textArea stays null. The OK handler's null test then skips the
            // length check, and getJustificationText returns customText instead of reading the
            // text area.
            this.customPanel = new ManagedPanel();
            bodyPanel.j7("Center", customPanel);
        } else {
            this.textArea = this.createTextArea();

            bodyPanel.j7("Center", textArea);     
        }
        
        
        okButton.B5(true);
        cancelButton.B5(true);
        
        Panel botoes;
        // When editable is false only OK is shown, and it still requires a selection before it
        // sets the result.
        if (editable) {
            botoes = new Panel(new layouts.GridLayout(1, 2));
            botoes.i7(this.okButton);
            botoes.i7(this.cancelButton);
        }
        else {
            botoes = new Panel(new layouts.BorderLayout());
            botoes.j7("Center", okButton);
        }
        V8(new layouts.BorderLayout());
        
        this.j7("North", borda);
        
        this.j7("Center", bodyPanel);
        
        this.j7("South", botoes);
    }
 
 
    private Button createCancelButton() {
        Button button = new Button(translate("TT_Cancel"));
        
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
                dialogResult = -1;
                Application.f0().Q().U9().g(null);
            }
        });
        
        return button;
    }


    private Button createOkButton() {
        Button button = new Button(translate("OK"));
        
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent event) {
               // An index of -1 means no justification is chosen. This test comes first, so the
               // length message never appears until a selection exists.
               if (justificationCombo.getSelectedIndex() == -1){
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Você deve selecionar uma justificativa.");
                } else if (maxTextLength > 0 && textArea != null && textArea.B7() != null && textArea.B7().length() > maxTextLength) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Texto muito grande para o campo. O tamanho máximo do texto é de " + maxTextLength + " caracteres.");
                } else {                     
                    dialogResult = 1;
                    Application.f0().Q().U9().g(null);
                }
            }
        });
        
        return button;
    }


    private Panel createJustificationPanel() {
        HashMap justifications = this.loadJustifications();

        Button2 addButton = this.createIconButton();

        // The map loaded from the cache supplies the entries, and the string is the prompt shown
        // before anything is picked.
        this.justificationCombo = new ConstantCombo(justifications, "Selecione a justificativa...", true, true, false);
        this.justificationCombo.setMargins(2, 2, 1, 1);

        return layouts.BorderLayout.n(this.justificationCombo, addButton, null);
    }
    
    private Button2 createIconButton() {
        styles.Style s = styles.StyleFactory.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);

        // No listener is attached to this button here, so clicking it does nothing within this
        // class.
        IconFactory component = IconFactory.m0('\uE5C5', s);
        return new Button2(component);
    }
        
        
    private TextArea createTextArea() {
        TextArea comp = new TextArea();
        comp.l1().K0(styles.Border.E(1, 0));
        comp.l1().S0(Font.B(64, 0, 0));
        comp.h8(true);
        comp.l1().w1(2, 2, 2, 2);
        // The text area's editability follows the constructor flag, matching the OK-only button
        // row when editable is false.
        comp.f8(editable);
        
        return comp;
    }
    
    
    private HashMap loadJustifications() {
        // The combo entries come from the constant group named here, fetched through CacheManager
        // with this dialog's session.
        return CacheManager.getConstants(this.service, "K_GLB_CLEAN_NOTREALIZCLASSIF", true);
    }
    
    
    /**
     * Browser subclass that calls R9(true) after every Q9 call, and after u9 only when the
     * registered event is "onLoad".
     */
    class ManagedPanel extends Browser {

        public ManagedPanel() {
        }

        @Override
        public void Q9(String eventHandler, String scriptBody) {
            super.Q9(eventHandler, scriptBody);
            this.R9(true);
        }

        @Override
        public void u9(String eventName, events.ActionListener eventHandler) {
            super.u9(eventName, eventHandler);
            if (eventName.equals("onLoad"))
                this.R9(true);
        }

    }
    
    
    //Getters-------------------------------------------------------------------
    
    
    public String getJustificationText() {
        // Returns customText in custom mode, and otherwise the current content of the text area.
        if (this.useCustomText)
            return this.customText;
        else
            return this.textArea.B7();
    }
    
    
    /**
     * Boxes the combo's index, which is -1 when nothing is selected.
     */
    public Integer getSelectedIndex() {
        return this.justificationCombo.getSelectedIndex();
    }
    
    /**
     * Returns 1 after a validated OK, and -1 after Cancel or before any answer.
     */
    public int getResult() {
        return this.dialogResult;
    }
}
