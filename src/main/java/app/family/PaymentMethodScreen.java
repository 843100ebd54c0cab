/*
 * Shows the payment options for one document: depending on the receipt form code it offers viewing
 * the boleto PDF or the QR code page, copying or sharing the billing instrument text, and always a
 * button back to the invoice list. The constructor stores its inputs, then loadInstructions reads
 * the document's instruction values, sets isBoleto or isQrCode and builds the content pane, so the
 * flags are set before the buttons that read them are created. The back button runs menuCallback,
 * which must be set through setMenuCallback before it is tapped.
 */
package app.family;

import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.RecordSet;
import api.Session2;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import share.ShareHandler;
import storage.FileStore;
import ui.Action;
import ui.Application;
import ui.Button;
import ui.Panel;

import java.io.OutputStream;
import java.util.HashMap;

public class PaymentMethodScreen extends BaseScreen 
{
	public static String TITLE		= "IwFamily (Método Pagamento)"	;
	private Panel 			mainPanel		= null								;
	private Button			backToListButton = null								;
	private Button			viewDocumentButton = null							;
	private Button			copyCodeButton	= null								;
	private Button			shareButton		= null								;
	
	private ComponentFactory2		uiFactory			= new ComponentFactory2()	;
	private Session2 				context			= null					;
	private HashMap<String,Object> 	params			= null					;
	private InvoiceDocument			document		= null					;
	
	private RecordSet			queryResult		= null					;
	
	private boolean				isBoleto		= false					;
	private boolean				isQrCode		= false					;
	private Long				pendingId		= null					;
	private Long				bankSlipPdfId	= null					;
	private String				billingInstrument = null				;
	private Long				receiptFormId	= null					;
	private Long				qrCodeImageId	= null					;
		
	private Action				menuCallback	= null					;
	
	public PaymentMethodScreen(Session2 					ctx,
											  ComponentFactory2 			uiFactory,
											  HashMap<String, Object> 	hmParams,
											  InvoiceDocument			document) throws Exception {

		this.setTitle(TITLE)					;
		this.context 	= ctx			;

		this.uiFactory 	= uiFactory		;
		this.params 	= hmParams		;
		
		this.document = document;

		IwMobileApp app = IwMobileApp.getInstance();
		app.showDebugMenu(this, 1);

		this.setScrollable(false);
		
		initExtraFields();
		loadInstructions();
		
		initLegacy();
	
	}
		
	private void initLegacy() throws Exception {
    }

	private void initExtraFields() throws Exception {
    }

	private void openDocumentPath(long idQRCode) {

		// The URL built from the QR code image id goes to Application.execute, the same call used
		// to open downloaded files.
		String url = IwMobileApp.getInstance().buildEvaluationUrl(idQRCode);
		
		Application a = Application.getInstance();
		a.execute(url);
    }
	
	/**
	 * Same download flow as on the invoice screen. The file name is fixed per PDF id. A null
	 * download does nothing, and any exception shows a message.
	 */
	private void downloadAndOpenPdf(long idPdfDocument) {
			
		try {
			// Baixar o arquivo do iw web server
			byte[] p_vet = IwMobileApp.getInstance().getActiveService().downloadPdfDocument(idPdfDocument);
			if(p_vet != null){
					
				FileStore fs = FileStore.getInstance();
					
				// Fixed name per id, so viewing the same boleto again replaces the previous file;
				// deleting it first leaves only the new bytes in it.
				String fileName = fs.getHomePath() + "IwPdfDocument_" + idPdfDocument + ".pdf";
									
				if(fs.exists(fileName)){
					fs.delete(fileName);
				}
					
				OutputStream os = fs.openOutputStream(fileName);
				try {
					os.write(p_vet);
					os.flush();
				} finally {
					// Closing in finally releases the stream even if the write fails; that
					// exception then ends in the catch below.
					os.close();
				}
					
				// Abrir o documento												
				Application a = Application.getInstance();
				a.execute(fileName);
			}			
		}catch(Exception e){
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Não foi possível abrir o documento"
			);
		}	
	}

	private void goBackToList() {
	            			
			menuCallback.perform(null);
	
	}

	private Panel buildButtonPanel() {
		Panel buttonPanel = new Panel(new BoxLayout(2));
		buttonPanel.setScrollable(true);			
		
		// With receipt form code 3 or 4 (QR) or 5 (boleto) the view, copy and share buttons come
		// first; any other code leaves only the back button.
		if(isBoleto || isQrCode){
			buttonPanel.addComponent(this.viewDocumentButton = createViewDocumentButton());
			buttonPanel.addComponent(this.copyCodeButton = createCopyButton());
			buttonPanel.addComponent(this.shareButton = createShareButton());			
		}

		buttonPanel.addComponent(this.backToListButton = createBackToListButton());
			
	
		return buttonPanel;
	}
	

	private Button createCopyButton() {
		// The label follows isBoleto, so both QR form codes get the QR label.
		Button copyButton = uiFactory.createLabel(isBoleto ? "Copiar Código de Barras" : "Copiar QRCode");
		copyButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent p_e) {
	            
				// Copies the billing instrument text read in loadInstructions, whichever form code
				// applies.
				Application.getInstance().copyToClipboard(billingInstrument);
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"Código copiado para a área de trabalho"
				);
			}
		});
		
	    	return copyButton;
	
	}

	private Button createBackToListButton() {
		Button detailButton = uiFactory.createLabel("Voltar para LISTA DE FATURAS" );
		detailButton.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent p_e) {
			goBackToList();
		}			 
		});
		return detailButton				 ;	
	}

	
	private Button createShareButton() {
		Button shareButton = uiFactory.createLabel("Compartilhar");
		shareButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent p_e) {
	        	 
	        	ShareHandler sh = new ShareHandler();
	        	// The share text is the same billing instrument string the copy button uses; the
	        	// tap event is passed on to ShareHandler.share.
	        	sh.setShareText(billingInstrument);
	        	sh.share(p_e);
	        }
		});

	    	return shareButton;
	    
	}

	private Button createViewDocumentButton() {
	
		Button viewDocumentButton = uiFactory.createLabel( isBoleto ? "Ver Boleto" : "Ver QRCODE" );
		viewDocumentButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent p_e) {
					   			
				// bankSlipPdfId and qrCodeImageId are unboxed, so the id for the chosen form must
				// be present when the button is tapped.
				if(isBoleto){
					// Baixar o pdf e abrir...BOLETO
					 downloadAndOpenPdf(bankSlipPdfId.longValue());
				}else{
					// Executar no browser...QRCODE
					openDocumentPath(qrCodeImageId.longValue());
				}
			}
		});

	    return viewDocumentButton;
	    
    }
	

	private void loadInstructions() throws Exception {
		
		// Carrega as instruções de pagamento do documento ------------
		receiptFormId	= (Long)document.getValue("InstructReceiptFormId");
		qrCodeImageId 	= (Long)document.getValue("InstructQRCodeImageId");
		bankSlipPdfId 	= (Long)document.getValue("InstructBankSlipPdfId");
		billingInstrument = (String)document.getValue("InstructBillingInstrument");
		billingInstrument = (String)document.getValue("InstructBillingInstrument");

		// 3 e 4: QRCode
		// 5: Boleto
		
		switch(receiptFormId.intValue()){
		case 3:{
			isQrCode = true;
			break;
		}
		case 4:{
			isQrCode = true;
			break;
		}
		case 5:{
			isBoleto = true;
			break;
		}
		}
		
		// The content pane gets a fresh BorderLayout with the header image in North and the button
		// panel in Center.
		Panel panel = this.getContentPane();
		panel.setLayout(new BorderLayout());

		mainPanel = this.buildButtonPanel();

		panel.addInRegion("North",
				uiFactory.createIcon(Constants.getHeaderImage()));
		panel.addInRegion("Center", 
				mainPanel);
		
		
	}
	
	public void setMenuCallback(Action callback) {
		this.menuCallback = callback;
	}

}
