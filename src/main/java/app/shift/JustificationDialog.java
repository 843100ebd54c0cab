package app.shift;

import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ConstantCombo;
import com.iw.mobile.ColorPalette;
import h1.e_2;
import h1.g_2;
import h1.h0_2;
import h1.r_2;
import h1.u_2;
import h1.x_2;
import h1.y0_2;
import h1.y_2;

import java.util.HashMap;

/**
 * Dialog that asks for a justification picked from a list of constants, with free text or a custom
 * panel below it. Read getResult after it closes: 1 means confirmed, -1 means cancelled or never
 * confirmed.
 */
public class JustificationDialog extends StatusPanel {
    public final int unset = -1;
    private String customText;
    private ConstantCombo justificationCombo;
    /**
     * Starts at -1, like unset, so closing the dialog without pressing OK reads as not confirmed.
     */
    private int dialogResult = -1;
    private boolean editable = true;
    private boolean useCustomText = false;
    Session2 service;
    private int maxTextLength;
    private final g_2 okButton;
    private final g_2 cancelButton;
    private r_2 headerPanel;
    private r_2 selectorPanel;
    private r_2 bodyPanel;
    private ManagedPanel customPanel;
    private y0_2 textArea;
    
    /**
     * When editable is false only OK is shown and the text area is read-only. When useCustomText
     * is true, textArea stays null. A maxTextLength of zero or less turns off the length check.
     */
    public JustificationDialog(Session2 service, String title, boolean editable, boolean useCustomText, int maxTextLength) {
        super();
        
        Bb(title); 

        this.service = service;
        this.editable = editable;
        this.useCustomText = useCustomText;
        this.maxTextLength = maxTextLength;
        
        // Buttons
        this.okButton = createOkButton();
        this.cancelButton = createCancelButton();
        
        // Topo
        this.headerPanel = createJustificationPanel();
        r_2 borda = new r_2(new m1.a_2());
        o1.g_2 bs = borda.l1();

        o1.a_2 bb = o1.a_2.E(1, g0.a_2.a);
        o1.a_2 ss = o1.a_2.p();
        bs.K0(o1.a_2.i(ss, bb, ss, ss));
        bs.n1((byte)2);
        bs.d1(1, 1, 3, 3);
        bs.G1((byte)2);
        bs.w1(3, 3, 1, 1);
        
        this.selectorPanel = new r_2(m1.b_2.v());
        this.selectorPanel.d7(headerPanel);
        
        borda.j7("Center", selectorPanel);
        
        // Body
        this.bodyPanel = new r_2(new m1.a_2());
        bodyPanel.b9(true);
        
        // Se usar uma tela html como corpo
        if (useCustomText) {
            this.customPanel = new ManagedPanel();
            bodyPanel.j7("Center", customPanel);
        } else {
            this.textArea = this.createTextArea();

            bodyPanel.j7("Center", textArea);     
        }
        
        
        okButton.B5(true);
        cancelButton.B5(true);
        
        r_2 botoes;
        if (editable) {
            botoes = new r_2(new m1.d_2(1, 2));
            botoes.i7(this.okButton);
            botoes.i7(this.cancelButton);
        }
        else {
            botoes = new r_2(new m1.a_2());
            botoes.j7("Center", okButton);
        }
        V8(new m1.a_2());
        
        this.j7("North", borda);
        
        this.j7("Center", bodyPanel);
        
        this.j7("South", botoes);
    }
 
 
    private g_2 createCancelButton() {
        g_2 button = new g_2(translate("TT_Cancel"));
        
        button.t(new j1.b_2() {
            @Override
            public void g(j1.a_2 event) {
                // Cancel always resets the result to -1, even if OK had set it before.
                dialogResult = -1;
                u_2.f0().Q().U9().g(null);
            }
        });
        
        return button;
    }


    private g_2 createOkButton() {
        g_2 button = new g_2(translate("OK"));
        
        button.t(new j1.b_2() {
            @Override
            public void g(j1.a_2 event) {
               // Index -1 means no justification was chosen. The length check only runs in
               // text-area mode with a positive limit. With a limit of 200, 201 characters are
               // rejected and the dialog stays open.
               if (justificationCombo.getSelectedIndex() == -1){
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Você deve selecionar uma justificativa.");
                } else if (maxTextLength > 0 && textArea != null && textArea.B7() != null && textArea.B7().length() > maxTextLength) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Texto muito grande para o campo. O tamanho máximo do texto é de " + maxTextLength + " caracteres.");
                } else {                     
                    // The result is set before the close call so getResult already reads 1 once
                    // the dialog is gone.
                    dialogResult = 1;
                    u_2.f0().Q().U9().g(null);
                }
            }
        });
        
        return button;
    }


    private r_2 createJustificationPanel() {
        HashMap justifications = this.loadJustifications();

        h0_2 addButton = this.createIconButton();

        this.justificationCombo = new ConstantCombo(justifications, "Selecione a justificativa...", true, true, false);
        this.justificationCombo.setMargins(2, 2, 1, 1);

        return m1.a_2.n(this.justificationCombo, addButton, null);
    }
    
    private h0_2 createIconButton() {
        o1.g_2 s = o1.j_2.j().g("Button");
        s.C0(ColorPalette.colorForestGreen);
        s.Q0(ColorPalette.colorForestGreen);

        y_2 component = y_2.m0('\uE5C5', s);
        return new h0_2(component);
    }
        
        
    private y0_2 createTextArea() {
        y0_2 comp = new y0_2();
        comp.l1().K0(o1.a_2.E(1, 0));
        comp.l1().S0(x_2.B(64, 0, 0));
        comp.h8(true);
        comp.l1().w1(2, 2, 2, 2);
        comp.f8(editable);
        
        return comp;
    }
    
    
    private HashMap loadJustifications() {
        // The returned map is what the combo lists.
        return CacheManager.getConstants(this.service, "K_GLB_CLEAN_NOTREALIZCLASSIF", true);
    }
    
    
    class ManagedPanel extends e_2 {

        public ManagedPanel() {
        }

        @Override
        public void Q9(String eventHandler, String scriptBody) {
            super.Q9(eventHandler, scriptBody);
            this.R9(true);
        }

        @Override
        public void u9(String eventName, j1.b_2 eventHandler) {
            super.u9(eventName, eventHandler);
            if (eventName.equals("onLoad"))
                this.R9(true);
        }

    }
    
    
    //Getters-------------------------------------------------------------------
    
    
    public String getJustificationText() {
        // In custom text mode textArea is null, so the text comes from customText instead.
        if (this.useCustomText)
            return this.customText;
        else
            return this.textArea.B7();
    }
    
    
    /**
     * -1 when nothing is selected.
     */
    public Integer getSelectedIndex() {
        return this.justificationCombo.getSelectedIndex();
    }
    
    public int getResult() {
        return this.dialogResult;
    }
}
