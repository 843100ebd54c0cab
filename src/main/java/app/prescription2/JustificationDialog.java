/*
 * Screen that asks for a justification: a timegap entry bound to prescriptionItem and a free-text
 * reason bound to descriptionField, above Ok and Cancelar buttons. The constructor builds both
 * panels before layoutComponents places them. Ok closes the dialog only when the timegap field
 * holds a value and the trimmed reason is non-empty, a lone "." counting as empty. Otherwise a
 * message naming both fields appears and the dialog stays open. isConfirmed then reports whether
 * Ok got through; Cancelar leaves it false.
 */
package app.prescription2;

import api.DataField;
import api.Session2;
import app.admission.BaseScreen;
import app.model.CacheManager;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Button;
import ui.Panel;

public class JustificationDialog extends BaseScreen {
	
    // ---- Componentes da UI ---::::::
    private Button okButton;
    private Button cancelButton;
  
    private ComponentFactory2 componentFactory = new ComponentFactory2();   
    
    // ---- Modelos de Dados ---::::::
    // ---- Data Model ---::::::
    private Session2 context                = null;
    
    private DataField prescriptionItem          = null;
    private DataField descriptionField           = null;
    
    // ---- Outros ---::::::
    // ---- Others ---::::::
    private Panel formPanel                     = null;
    private Panel buttonPanel                   = null;
    
    private boolean confirmed                   = false;
    
    public JustificationDialog(Session2 context, DataField prescriptionItem, DataField descricao) {
        
    		setTitle("Justificativa");
    		
    		this.context = context;
        this.prescriptionItem = prescriptionItem;
        this.descriptionField = descricao;

        IwMobileApp.instance().showDebugMenu(this, 1);
        setResizable(false);
        // layoutComponents adds formPanel and buttonPanel, so both must already be built at this
        // point.
        createPanels();
        
        layoutComponents();   
        initHooks();
        
    }
    
    // -- Configurar a janela ---::::::
    // -- Configure the window ---::::::
    private void layoutComponents() {
    		
    		setLayout(new BorderLayout());
    		initFields();
    		
    		add("Center", formPanel);     
        add("South", buttonPanel);  
        
    }

    private void initHooks() {
    		
    	
    }

    private void createPanels() {
        formPanel = buildFormPanel();
        buttonPanel = buildButtonPanel();
    }
    
    // ---- Panel Montagerns ---::::::
    // ---- Panel Assemblers ---::::::
    private Panel buildFormPanel() {
    
        Panel p = new Panel(new BoxLayout(2));
        p.setOpaque(true);
        p.getUnselectedStyle().setBackground(Colors.lightGray);
        p.getUnselectedStyle().setWidth(150);

        String descricaoJustificativa 			= CacheManager.translate(context, "TIMEGAP");
        String descricaoMotivoJustificativa 		= CacheManager.translate(context, "TIMEGAPDESCR");
        
        // onConfirm later reads the user's input back from these same two DataFields.
        p.addComponent(componentFactory.createEntryFormWithText(context, descricaoJustificativa, prescriptionItem, "K_CAP_PRESC_TIMEGAP", true));
        p.addComponent(componentFactory.createEditField(descricaoMotivoJustificativa, descriptionField, true));
       
        return p;
    }
    
    private Panel buildButtonPanel() {
        
    		Panel buttonsPanel = new Panel();
        buttonsPanel.setLayout(new FlowLayout(4));
        buttonsPanel.getStyle().setSpacing(Border.empty());

        okButton = componentFactory.createLabel("Ok");
        
        okButton.addListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onConfirm(e);
            }
        });
        
        cancelButton = componentFactory.createLabel("Cancelar");
        cancelButton.addListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel skips all validation and leaves isConfirmed false.
                JustificationDialog.this.confirmed = false;
                dispose();
            }
        });

        buttonsPanel.addItem(okButton);
        buttonsPanel.addItem(cancelButton);
        
        return buttonsPanel;
    }
    
    private void initFields() {
    
    }

    // ---- Handlers de eventos ---::::::
    // ---- Event Handlers ---::::::
    private void onConfirm(ActionEvent e) {
    		
    	// Normalises the reason. A null text becomes empty, and whitespace is trimmed. A lone "."
    	// is treated as no reason and is also cleared from the field, so " . " trims to "." and is
    	// rejected.
    	String description = "";
    		if(descriptionField.getText() == null) {
    			description = "";
    		}else {
    			description = descriptionField.getText().trim();
    			if(".".equals(description)) {
    				descriptionField.setText(null);
    				description = "";
    			}
    		}
    		
    
		// Accepts only when both the timegap value and the reason are present. Otherwise the
		// message box shows both translated labels joined by a newline, and the dialog stays open
		// for correction.
		if(prescriptionItem.getValue() != null && description.length() != 0) {
			this.confirmed = true;
			dispose();
		}else if(prescriptionItem.getValue() == null || description.length() == 0) {
			
			String timeGap = CacheManager.translate(context, "TIMEGAP")+"\n"+CacheManager.translate(context, "TIMEGAPDESCR");
			
			MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, 6054, new String[] {timeGap});
		}
        
    }

    /**
     * True only after Ok passed validation; the initial state and the Cancelar button both give
     * false.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
