/*
 * Shows a button screen for one invoice document: open the billing report as a PDF, open the
 * fiscal note PDF, go back to the list, or go back to the menu. The constructor reads a system
 * parameter into focActive, then reads the document's payment instructions and builds the content
 * pane. Report files are kept under the home path per report and payment id and reused until they
 * are older than reportMaxAgeMinutes, while the fiscal note PDF is downloaded again each time.
 * When focActive is set, showInvoice refuses documents whose bill item list holds a comma or that
 * have no payment id.
 */
package app.family;

import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.model.CacheManager;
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
import storage.FileStore;
import ui.Action;
import ui.Application;
import ui.Button;
import ui.Panel;

import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

public class InvoiceScreen extends BaseScreen 
{

	public static String TITLE		= "IwFamily (Fatura e Nota Fiscal)"	;
	private Panel 			mainPanel		= null								;
	private Button			backToListButton = null								;
	private	Button			backToMenuButton = null								;

	private Button			invoiceButton 			= null						;
	private Button			nfeButton 			= null							;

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
	private String				reportId 		= null					;
	/**
	 * Minutes an existing report file may be reused; zero or less means an existing file is always
	 * reused.
	 */
	private int					reportMaxAgeMinutes = 0					;
	private boolean				focActive		= false					;
		
	/**
	 * Must be set through setMenuCallback before the menu button is tapped, since goToMenu calls
	 * it without a null check.
	 */
	private Action				menuCallback	= null					;
	
	public InvoiceScreen(Session2 					ctx,
											  ComponentFactory2 			uiFactory,
											  HashMap<String, Object> 	hmParams,
											  InvoiceDocument			document,
											  String reportId,
											  int reportMaxAgeMinutes) throws Exception {

		this.setTitle(TITLE)					;
		this.context 	= ctx			;

		this.uiFactory 	= uiFactory		;
		this.params 	= hmParams		;
		this.reportId = reportId		;
		this.reportMaxAgeMinutes = reportMaxAgeMinutes;

		this.document = document;

		IwMobileApp app = IwMobileApp.getInstance();
		app.showDebugMenu(this, 1);

		this.setScrollable(false);

		// The document is assigned above because loadInstructions reads its values and builds the
		// whole content pane; focActive is read only later, when the invoice button is tapped.
		loadFocFlag();
		loadInstructions();
		
		initExtras();
	
	}

	private void loadFocFlag() throws Exception {
		
		// Ajusta flag FOC a partir do parâmetro do sistema -----
		String swOnOff = CacheManager.getSystemParameterOrDefault("FIN_IW_FOC_ACTIVE", "0");
		// Any value other than "1", including the "0" default passed in, turns the flag off.
		if("1".equals(swOnOff)){
			this.focActive = true;
		}else{
			this.focActive = false;
		}
			
	}


	private void showNfe() {
		
		// The id comes from the document's own getPdfId, which for a receivable document is
		// queried on first use.
		Long pdfId = this.document.getPdfId();
		if(pdfId == null){
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Nota Fiscal não disponível.");
		}else{
			this.downloadAndOpenPdf(pdfId);
		}
	}

	/**
	 * Saves the download under a fixed name per PDF id and asks the platform to open it. A null
	 * download does nothing, and any exception shows a message.
	 */
	private void downloadAndOpenPdf(long idPdfDocument) {
		try {
			// Baixar o arquivo do iw web server
			byte[] p_vet = IwMobileApp.getInstance().getActiveService().downloadPdfDocument(idPdfDocument);
			if(p_vet != null){
					
				FileStore fs = FileStore.getInstance();
					
				// The name depends only on the id, so opening the same PDF again replaces the
				// earlier file; deleting it first leaves only the new bytes in it.
				String fileName = fs.getHomePath() + "IwPdfDocument_" + idPdfDocument + ".pdf";
									
				if(fs.exists(fileName)){
					fs.delete(fileName);
				}
					
				OutputStream os = fs.openOutputStream(fileName);
				try {
					os.write(p_vet);
					os.flush();
				} finally {
					// Closing in finally releases the stream even when write or flush fails; that
					// exception then reaches the outer catch and the message is shown.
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

	private void openReport(Long paymentId, String reportId, int operation) {
	
		try
		{
			// A reportId that is not a number throws here and ends in the error message of the
			// outer catch.
			long idReport = Long.parseLong(reportId);
			
			FileStore fs = FileStore.getInstance();
							
			// One file per report and payment id, e.g. report 12 and payment 345 give
			// IwReport_12_345.pdf under the home path.
			String fileLongName = fs.getHomePath() + "IwReport_" + idReport + "_" + paymentId + ".pdf";
			
			boolean generateIt = true;
			boolean ret = true;
			// A missing file is always generated; an existing one is reused when operation is zero
			// or less, and otherwise only while it is no older than operation minutes.
			if(fs.exists(fileLongName))
			{
				if(operation > 0)
				{
					long newDate = (new Date()).getTime();																		
					long oldDate = fs.getLastModified(fileLongName);
					
					long totalMilis = operation * 60L * 1000;
					
					// With operation 30 the span is 30 × 60 × 1000 = 1,800,000 ms; a file last
					// modified at T is deleted and regenerated once the current time passes T plus
					// that span.
					if((oldDate + totalMilis) < newDate) 
					{						
						fs.delete(fileLongName);
					}
					else
					{
						generateIt = false;
					}
				}
				else
				{
					generateIt = false;
				}
			}				
					
			if(generateIt)
			{
				// Executar o Report --- 
				ret = IwMobileApp.getInstance().getActiveService().runReport(idReport, paymentId, fileLongName);
				// The file is not opened after this message, since no report was written.
				if(ret == false)
				{				
					MessageBox.show(MessageType.ERROR, DialogOptions.OK,
									"Falha execução relatório (id=" +  idReport + ")"
									);					
				}							
			}
				
			// Abrir o arquivo...
			if(ret)
			{
				Application a = Application.getInstance();
				a.execute(fileLongName);
			}
		}
		catch(Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
							"Falha execução relatório\n\n" + e.getMessage()
							);															
			
		}
	}

	private void goBackToList() {
	            			
			// Going back to the list uses the back action from the BaseScreen hierarchy, not
			// menuCallback.
			this.getBackAction().perform(null);
	
	}

	private Panel buildButtonPanel() {
		Panel buttonPanel = new Panel(new BoxLayout(2));
		buttonPanel.setScrollable(true);			
		
		// Buttons stack in this order: invoice, fiscal note, back to list, back to menu; each is
		// also kept in its field.
		buttonPanel.addComponent(this.invoiceButton = createInvoiceButton());

		buttonPanel.addComponent(this.nfeButton = createNfeButton());
		
		buttonPanel.addComponent(this.backToListButton = createBackToListButton());
		buttonPanel.addComponent(this.backToMenuButton = createBackToMenuButton());
			
	
		return buttonPanel;
	}
	

	private Button createNfeButton() {
		Button nfeButton = uiFactory.createLabel("Nota Fiscal"); 
		nfeButton.addActionListener(new ActionListener() {
	
		@Override
		public void actionPerformed(ActionEvent p_e) {
				showNfe();
			}
		});
	
	    	return nfeButton;
	}

	private Button createBackToMenuButton() {
		Button detailButton = uiFactory.createLabel("Voltar para o MENU" );
		detailButton.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent p_e) {
			goToMenu();
		}			 
		});
		return detailButton				 ;	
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

	
	private Button createInvoiceButton() {
		Button detailButton = uiFactory.createLabel("Fatura");
		detailButton.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent p_e) {
			showInvoice();
		}			 
		});
		return detailButton				 ;	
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

	private void goToMenu(){
		
		menuCallback.perform(null);
		
	}
	

	private void showInvoice() {
		
		// Controle de erro...
		if(reportId == null)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Relatório de faturamento não configurado."
					);
			return;
		}
		
		if(document == null)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Selecione a fatura a ser apresentada tocando o período desejado."
					);
			return;
		}

		// Verificar se o ADMINISTRADOR - Não apresentar - só para DOC original...
		if(focActive){
					
			// Se tiver no SRCSYSDOCBILLITEMIDLIST um SPLITER, Não pode apresentar...
			Object objData = document.getField("SRCSYSDOCBILLITEMIDLIST");
			// getField returns an empty string for a missing field, so toString never meets null
			// here and a missing list passes the comma check.
			String strData = objData.toString();
			// A comma means more than one item id, e.g. "101,102" is refused while "101" goes on
			// to the payment id check.
			if(strData.contains(",")){
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Essa operação está disponível somente para os DOC´s originais. Clique em Substituição para ver o Doc´s relacionados e repita a operação."
					);
				return;
			}

			// Obtem o IDPAYMENT associado ao DOC original
			Long idPayment = document.getPaymentId();						
			if(idPayment == null){
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Espelho de fatura não encontrado."
					);
				return;
			}							
						
			openReport(idPayment, reportId, reportMaxAgeMinutes);
			
			
		}else{
			
			// Apresenta, em qualquer situação...
			openReport(document.getPaymentId(), reportId, reportMaxAgeMinutes);

		}
		
	}
	
	private void initExtras() throws Exception {
    }
	
	public void setMenuCallback(Action callback) {
		this.menuCallback = callback;
	}


}
