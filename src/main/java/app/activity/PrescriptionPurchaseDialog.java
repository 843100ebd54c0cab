/*
 * Presents a small form with a purchase-quantity input and a prescription-type selector,
 * pre-filled from the constructor's strings, plus Confirm and Cancel buttons. Cancel sets result
 * to 0, and Confirm sets it to 1 only after both fields pass validation; each then calls E9. The
 * caller reads getResult, getQuantity and getPrescriptionType afterwards, so the two fields and
 * result are the state the buttons and getters share.
 */
package app.activity;

import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Font;
import ui.Button2;
import ui.IconFactory;
import ui.Panel;

public class PrescriptionPurchaseDialog extends app.admission.BaseScreen
{

    public PrescriptionPurchaseDialog(api.Session2 dataSource, String title, String quantity,
            String type)
    {
    	Bb( title );
		va().Q0(com.iw.mobile.ColorPalette.colorForestGreen );
        this.dataSource = dataSource;
        quantityText = quantity;
        typeText = type;
        
        // formBuilder is already usable here because field initializers run before the constructor
        // body; the type selector is built by the factory from dataSource and the
        // K_CAP_MEDRECIPE_TYPE key.
        quantityField = formBuilder.createInputDialogWithOptions("Qtde. p/ Compra", true, false);
        typeField = formBuilder.createDialog(this.dataSource, "Tipo de Receituário", "K_CAP_MEDRECIPE_TYPE", true);
        
        // Pre-filling is best effort and any exception is swallowed. The quantity is set first, so
        // a type such as "abc" or null still leaves the quantity in place. Integer.valueOf throws
        // NumberFormatException before setIndexOrClear runs.
        try 
        {
        	quantityField.setText(quantity);
            typeField.setIndexOrClear(Integer.valueOf(type));	
		} catch (Exception e) {
		}
        

        // Both buttons must exist before the button panel below adds them; the final fields are
        // assigned only here.
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();

        formPanel = new Panel(BoxLayout.u());
        formPanel.b9( false );
        formPanel.a9( false );

        formPanel.l1().n1((byte) 2);
        formPanel.l1().d1(2, 5, 1, 1);
        formPanel.i7(quantityField);
        formPanel.i7(typeField);
        

        
        Panel buttonPanel = new Panel(new GridLayout(1, 2));
        buttonPanel.i7(confirmButton);
        buttonPanel.i7(cancelButton);
        buttonPanel.l1().n1((byte) 2);
        buttonPanel.l1().d1(1, 1, 1, 1);

        V8(new BorderLayout());
        this.j7("Center", formPanel);
        this.j7("South", buttonPanel);
    }
    
    private Button2 createCancelButton()
    {
      Style cellStyle = StyleFactory.j().g( "Button" );
      cellStyle.C0( ColorPalette.colorForestGreen );
      cellStyle.Q0( ColorPalette.colorForestGreen );
      cellStyle.l0( 4 );
      IconFactory formIconFactory = IconFactory.m0( '\ue5c9', cellStyle );
      Button2 button = new Button2( "Cancelar", formIconFactory );
      button.l1().l0( 4 );
      button.K7( 2 );
      Style style = button.A2();
      style.S0( Font.B( 64, 0, 8 ) );
      style.Q0( ColorPalette.colorForestGreen );
      style.C0( Colors.white );
      style = button.f2();
      style.S0( Font.B( 64, 0, 8 ) );
      style.Q0( Colors.lightGray );
      style.C0( Colors.lightGray );
      button.l1().n1( (byte) 2 );
      button.l1().d1( 0, 0, 1, 1 );
      button.l1().l0( 4 );
	  button.i0(new ActionListener()
	  {
		  @Override
		  public void actionPerformed(ActionEvent event) {
			  // 0 marks cancellation and matches the field's initial value, so result stays 0
			  // unless Confirm succeeds.
			  result = 0;
	          PrescriptionPurchaseDialog.this.E9();
		  }
	  });
      return button;
    }

  private Button2 createConfirmButton() {
    Style cellStyle = StyleFactory.j().g( "Button" );
    cellStyle.C0( ColorPalette.colorForestGreen );
    cellStyle.Q0( ColorPalette.colorForestGreen );
    cellStyle.l0( 4 );
    IconFactory formIconFactory = IconFactory.m0( '\ue2e6', cellStyle );
    Button2 button = new Button2( "Confirmar", formIconFactory );
    button.l1().l0( 4 );
    button.K7( 2 );
    Style style = button.A2();
    style.S0( Font.B( 64, 0, 8 ) );
    style.Q0( ColorPalette.colorForestGreen );
    style.C0( Colors.white );
    style = button.f2();
    style.S0( Font.B( 64, 0, 8 ) );
    style.Q0( Colors.lightGray );
    style.C0( Colors.lightGray );
    button.l1().n1( (byte) 2 );
    button.l1().d1( 0, 0, 1, 1 );
    button.l1().l0( 4 );
	button.i0(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event) {
			  // Both checks throw into the single catch. A blank or whitespace-only quantity such
			  // as "  ", or a type index below 0, shows the same fill-in-all-fields message and
			  // leaves result unchanged.
			  try
			  {
			    if (PrescriptionPurchaseDialog.this.quantityField.getText().trim().isEmpty()) {
			      throw new Exception( "" );
			    }

				if ((PrescriptionPurchaseDialog.this.typeField.getIndex() < 0) ) {
			      throw new Exception( "" );
			    }

			    PrescriptionPurchaseDialog.this.result = 1;
			    PrescriptionPurchaseDialog.this.E9();
			  }
			  catch (Exception e) {
			    MessageBox.j( MessageType.INFORMATION, DialogOptions.OK, "Preencha os valores em todos os campos." );
			  }
		}
	});
    return button;
  }

    /**
     * Returns the raw text untrimmed, even though validation trimmed it before checking.
     */
    public String getQuantity() {
      return this.quantityField.getText();
    }

    /**
     * Boxes the selector index, which can be negative when nothing was selected; Confirm would
     * have rejected that case.
     */
    public Integer getPrescriptionType() {
      return this.typeField.getIndex();
    }

    public int getResult() {
      return this.result;
    }

    private int result = 0;
    private final app.model.DialogFactory formBuilder = new app.model.DialogFactory();
    api.Session2 dataSource;
    private Panel formPanel;
    private String quantityText;
    private String typeText;
    private final Button2 confirmButton;
    private final Button2 cancelButton;
    private InputDialog quantityField;
    private MapSelectDialog typeField;
}
