/*
 * Action screen for one prescription version picked from the version list. It offers a sign
 * button, an extra digital-signature button when the prescription uses digital signature, and a
 * close button. Clicks reach the static access$400 and access$600 methods through forwarder
 * listeners. The sign action either signs version 0 through FormConfig.sign, or re-saves the
 * signature of a signed later version and, for digital-signature prescriptions, continues into
 * signPrescription. signPrescription finds the PDF document to sign when needed and calls
 * FormConfig.signDigitally. Most paths end by disposing the screen.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import events.ActionEvent;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import com.iw.mobile.ColorPalette;
import graphics.Colors;

public class PrescriptionItemPanel extends BaseScreen {
	
	private ComponentFactory2 buttonFactory = new ComponentFactory2();
	
	private final int sizeX = 80;
	private final int sizeY = 80;
	private final int gapX = 5;
	private final int gapY = 5;
	private final int buttonWidth = 110;
	
	Session2 connection;
	FormConfig prescription;
	PrescriptionVersionPanel item;

	public PrescriptionItemPanel( Session2 connection, 
			FormConfig prescription, 
			PrescriptionVersionPanel item ){
		super( "Prescrição: " 
				+ prescription.getId());
		this.connection = connection;
		this.prescription = prescription;
		this.item = item;
		this.setLayout( new GridLayout( 1,1) );
		// With digital signature, the sign button's enabled flag is the inverse of the version's
		// signed state, and the digital-signature button is always created enabled.
		if ( prescription.usesDigitalSignature() ){
			add( BoxLayout.enclose( 
					createSignButton( !item.isSigned() ), 
					createDigitalSignatureButton(true),
					new Button2( " " ),
					createCloseButton() )
					);
		}
		else {
			add( BoxLayout.enclose( 
					createSignButton( true), 
					new Button2( " " ),
					createCloseButton() )
					);
		}
	}
	
	/**
	 * This is the method dealing with digital signing.
	 */
	final void signPrescription( ActionEvent actionEvent ){
		Long idPrescription = item.getPrescriptionId();
		FormConfig config = item.getConfig();
		int maxNumber = item.getVersionNumber();
		Long idDocument = null;
		Long idVersion = null;
		// A version id is used only for versions above 0; version 0 stands for the prescription
		// itself.
		if ( maxNumber > 0 ){
			idVersion = item.getVersionId(); 
		}
		Long idDigital = item.getDigitalSignId();
		Long idDigitalOrig = item.getOriginalDigitalSignId();
		int essais = item.getVersionNumber();
		int numero = item.getVersionCount();
		Long after = null;
		int type = 1;
		// The PDF lookup uses type 3 with the version id for a later version, and type 1 with the
		// prescription id otherwise. For example, version 2 with id 77 gives findPdfDocument(77,
		// 3).
		if (idVersion!=null){
			type =3;
			after = idVersion;
		}
		else {
			after = idPrescription;
		}
		// For version 0 when more than one version exists (for example, a count of 3), the
		// original digital-sign id is used instead.
		if (essais==0 && numero>1){
			idDigital = idDigitalOrig;
		}
		try {
			// A PDF document is looked up only when there is no digital-sign id, and the first
			// row, the highest ID, is taken. If none is found, message 6901 is shown and the
			// method returns without disposing.
			if ( idDigital==null ){
				
				RecordSet from = findPdfDocument( after , type );
				if (from.records.size()>0){
					Record droid = from.records.get(0);
					idDocument = (Long) droid.getField("ID").getValue();
				} else {
					MessageBox.showMessage( MessageType.INFORMATION , 
							DialogOptions.OK , 
							6901 );
					return;
				}
			}
			// The last argument is true only for the newest version above 0 without a digital-sign
			// id, for example version 2 when the count is 3.
			config.signDigitally( idPrescription , idVersion , 
					idDocument , 
					essais>0 &&
					essais==numero-1 && 
					idDigital==null );
			item.refresh();
		}
		catch ( Exception e2 ){
			MessageBox.show(MessageType.ERROR, DialogOptions.OK , 
					e2.getMessage()==null ? "Erro desconhecido:" + e2.toString() : 
						e2.getMessage() );
		}
		dispose();
	}
	
	private Button createCloseButton(){
		Button rv = buttonFactory.createButton( translate("TT_Close") );
		rv.addClickListener( DelegatingClickListener.create( this ) );
		return rv;
	}
	
	/**
	 * enabled selects both the icon colours and the text colour, and sets the button's enabled
	 * state.
	 */
	private Button createDigitalSignatureButton( boolean enabled ){
		Style bstyle = StyleFactory.getInstance().getStyle("Button");
		if ( enabled ){
			bstyle.setBackgroundColor(ColorPalette.colorDarkGreenAlt );
			bstyle.setForegroundColor(ColorPalette.colorDarkGreenAlt );
		}
		else {
			bstyle.setBackgroundColor(Colors.lightGray );
			bstyle.setForegroundColor(Colors.lightGray );
		}
		SignatureButton btn = new SignatureButton( " Assinatura Digital ", 
				IconFactory.createIcon( '\ue90d' , bstyle ));
		btn.addClickListener( ViewActionForwarder.create( this ) );
		btn.getStyle().setForegroundColor( enabled ? Colors.black : Colors.lightGray );
		btn.setEnabled( enabled );
		return btn;
	}

	/**
	 * Here enabled only chooses the icon colours; the button is not disabled, and updateState may
	 * grey its style afterwards.
	 */
	private Button createSignButton( boolean enabled ){
		Style bstyle = StyleFactory.getInstance().getStyle("Button");
		if ( enabled ){
			bstyle.setBackgroundColor(ColorPalette.colorDarkGreenAlt );
			bstyle.setForegroundColor(ColorPalette.colorDarkGreenAlt );
		}
		else {
			bstyle.setBackgroundColor(Colors.lightGray );
			bstyle.setForegroundColor(Colors.lightGray );
		}
		SignButton btn = new SignButton( this ,
				" Assinatura ", 
				IconFactory.createIcon( '\ue90d' , bstyle ));
		btn.addClickListener( DialogActionForwarder.create( this ) );
		btn.updateState();
		return btn;
	}
	  
	/**
	 * Button with a scaled icon and padded text; its updateState does nothing and exists for
	 * SignButton to override.
	 */
	class SignatureButton extends StyledButton {

		  public SignatureButton( String text, Icon icon ){
			  super( "  "+ text , 
					  icon.scaled( 110 ) );
			  getStyle().setAlignment( 1 );
			  getStyle().setPadding( 5 , 5 , 80 , 80 );
			  getStyle().setSpacing( Border.create( 1 , 0 ) );
		  }
		  
		  @Override
		  public void setText( String text){
			  super.setText( " "+text );
		  }
		  
		  public void updateState(){
				  
		  }
	  }
	  
	  class SignButton extends SignatureButton {
		  final PrescriptionItemPanel panel;
		  SignButton( PrescriptionItemPanel panel,
				  String str , Icon i ){
			  super( str , i );
			  this.panel = panel;
		  }
		  	
		  @Override
		  public void updateState(){
			  boolean enable = panel.prescription.isOpen() && 
						!panel.prescription.isSuspended() && 
						panel.prescription.canSign();
			 	if (!enable){
			 		getStyle().setBackgroundColor( Colors.lightGray );
			 		getStyle().setForegroundColor( Colors.lightGray );
			 	}
			}
	  }
		
		
	/**
	 * GLBPDFDOCUMENT rows for the reference and type, highest ID first; the query failure is rethrown.
	 */
	private RecordSet findPdfDocument( Long idReference, 
			int type ){
		RecordSet rv = null;
		try {
			RecordSet columns = ComponentFactory.columns( "ID", "IDREFERENCE", "TYPE");
			RecordSet from = new RecordSet();
	    	Record filter = new Record();
	    	DataField refField = new DataField("IDREFERENCE" , "Long" , idReference );
	    	DataField typeField = new DataField( "TYPE" , "Integer" , new Integer( type ) );
	    	filter.add(refField);
	    	filter.add( typeField );
	    	
	    	from.add( filter );
	    	rv = ComponentFactory.query(connection, 
	    			"GLBPDFDOCUMENT", columns, 
					from, "ID DESC" );
		}
		catch (Exception e2) {
			// Wrapping the failure as unchecked leaves it to the caller's catch, as in
			// signPrescription.
			throw new RuntimeException( e2 );
		}
		return rv;
	}

	// Actions of the close and sign buttons, called by their listeners.
	static void access$400( PrescriptionItemPanel panel, ActionEvent event ){
		panel.dispose();
	}

	/**
	 * For version 0, signing needs a signature (else message 6858), a saved version id, a
	 * professional (the editor id is preferred over the original), and an unsigned state. If
	 * prescription.sign() returns false, control falls through to the final dispose, so the screen
	 * closes either way.
	 */
	static void access$600( PrescriptionItemPanel panel, ActionEvent event ){
		if ( panel.item.getVersionNumber().intValue()==0 ){
			if ( panel.item.getSignature()==null ){
				MessageBox.showMessage( MessageType.INFORMATION , 
						DialogOptions.OK , 
						6858 );
				return;
			}
			panel.item.getPrescriptionId();
			Long idProfessional = panel.item.getOriginalProfessionalId();
			Long idEditor = panel.item.getProfessionalId();
			boolean signed = panel.item.isSigned();
			if ( idEditor!=null ){
				idProfessional = idEditor;
			}
			if ( panel.item.getVersionId()==null ){
				MessageBox.show( MessageType.INFORMATION, DialogOptions.OK , 
						"Prescrição ainda não foi salva." );
				return;
			}
			if ( idProfessional==null ){
				MessageBox.show( MessageType.INFORMATION, DialogOptions.OK , 
						"Prescrição não tem profissional associado." );
				return;
			}
			if ( signed ){
				MessageBox.show( MessageType.INFORMATION, DialogOptions.OK , 
						"Prescrição já está assinada." );
				return;
			}
			if ( panel.prescription.sign() ){
				panel.dispose();
				return;
			}
		}
		else if ( panel.item.isSigned() ){
			Long idSigner = panel.item.getSignerId();
			Long idUser = panel.connection.getProfessionalId();
			if ( idUser!=null && idUser.equals( idSigner ) ){
				panel.item.setSignDate( ComponentFactory.currentDate().getTime() );
				panel.item.saveSignature();
				if ( panel.prescription.usesDigitalSignature() ){
					panel.signPrescription( event );
				}
			}
			else {
				MessageBox.showMessage( MessageType.ATTENTION , 
						DialogOptions.OK , 
						6688 );
			}
		}
		panel.dispose();
	}

}
