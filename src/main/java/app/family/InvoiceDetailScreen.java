/*
 * Shows the detail of one receivable document and lets the family open payment for it. The
 * constructor stores the shared session, factory, user map and invoice document, then loadData
 * fetches detail rows and merges the first into the document, and buildLayout shows the logo, a
 * read-only summary and two action buttons; a load failure makes the constructor throw. The Menu
 * button hands control back through the close listener set by the caller, while the payment button
 * checks settlement and the deadline before opening the payment-method screen with the same data
 * and menu callback.
 */
package app.family;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Button2;
import ui.Font;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import java.util.Date;
import java.util.HashMap;

public class InvoiceDetailScreen extends StatusPanel {
	public static String TITLE = "NexoCare (Detalhe Fatura)"; 
	private Panel centerPanel;
	private Button2 menuButton;
	private Button2 paymentButton;
	private ComponentFactory2 uiFactory = new ComponentFactory2();
	private Session2 session = null;
	private HashMap<String, Object> userData = null;
	/**
	 * Shared with the caller and the payment screen; loadInvoiceDetails merges the detail record's
	 * fields into it.
	 */
	private InvoiceDocument invoiceRecord = null;
	private RecordSet invoiceDetails = null;
	private Action closeListener = null;

	public InvoiceDetailScreen(Session2 session, ComponentFactory2 uiFactory, HashMap<String, Object> userData, 
			InvoiceDocument invoiceRecord) throws Exception {
		super();
		setTitle(TITLE);
		this.session=session;
		this.uiFactory=uiFactory;
		this.userData=userData;
		this.invoiceRecord=invoiceRecord;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollable(false);
		// loadData runs first so the summary is built from the document after the detail record is
		// merged; if it throws, the constructor throws and no layout is built.
		loadData();
		buildLayout();
		finishSetup();
	}

	/**
	 * With updateExisting true it clears and refills centerPanel in place, otherwise it creates a
	 * new vertical panel; either way it adds one read-only field per document value, with money
	 * and date values formatted by the document.
	 */
	private Panel buildSummaryPanel(boolean updateExisting) {
		Panel summaryPanel;
		if (updateExisting) {
			summaryPanel = centerPanel;
			summaryPanel.removeAll();
		} else {
			summaryPanel = new Panel(new BoxLayout(2));
		}
		summaryPanel.setScrollable(true);
		summaryPanel.getStyle().setBgColor(Colors.lightGray);
		summaryPanel.getStyle().setTransparency(150);

		// icone pago
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(Colors.green);
		style.setBgColor(Colors.white);

		IconFactory iconPaid = null;
		Integer recDocStatusCod=(Integer)invoiceRecord.getValue("RECDOCSTATUSCOD");
		// Status code 3 is treated as settled: here it adds the paid label, and the payment button
		// refuses to go on.
		if (recDocStatusCod!=null && recDocStatusCod==3)
			iconPaid = IconFactory.create((char) 0xe86c, style);
		if (iconPaid != null)
		{
			summaryPanel.add(uiFactory.createIconLabel(iconPaid, "Liquidado"));
		}
		
		summaryPanel.add(uiFactory.createTextBoxPlain("ID Doc. Receber", invoiceRecord.getField("FOCDOCRECEIVABLEID").toString(), false));
		summaryPanel.add(uiFactory.createEditFieldNoAttr("ID Fatura Nexo", invoiceRecord.getField("SRCSYSDOCBILLID").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Emissor", invoiceRecord.getField("COMPANYNAME").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Situação", invoiceRecord.getField("RECDOCSTATUSNAME").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Sacado", invoiceRecord.getField("CUSTOMERFULLNAME").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Tipo Doc", invoiceRecord.getField("FOCDOCTYPENAME").toString(), false));
		summaryPanel.add(uiFactory.createEditFieldNoAttr("Substituição", invoiceRecord.getField("FOCDOCSUBSTITUTEDIDLIST").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Período", invoiceRecord.getField("FOCDOCBASEDATELIST").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Valor Original", invoiceRecord.formatMoneyField("FOCDOCORIGINALVALUE").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Valor Atualizado", invoiceRecord.formatMoneyField("FOCDOCINSTRUCTIONVALTOREC").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Vencimento",invoiceRecord.formatDateField("FOCDOCACTUALDUEDATE", true).toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Encargos",invoiceRecord.formatMoneyField("FocDocFinancialCharges").toString(), false));
		summaryPanel.add(uiFactory.createTextBoxPlain("Abatimento", invoiceRecord.formatMoneyField("FocDocValueWithDiscount").toString(), false));
		// Only this value is null-checked; when missing it shows as empty text.
		Object receiptFormName = invoiceRecord.getValue("InstructReceiptFormName");
		summaryPanel.add(uiFactory.createTextBoxPlain("Meio de pagamento", receiptFormName != null ? receiptFormName.toString() : "", false));
		summaryPanel.add(uiFactory.createEditFieldNoAttr("Instruções", invoiceRecord.getField("INSTRUCTDETAILS").toString(), false));
		return summaryPanel;
	}

	/**
	 * Keeps both buttons in fields and places Menu then payment side by side in one flow panel.
	 */
	private Panel buildActionPanel() {
		menuButton = buildMenuButton();
		paymentButton = buildPaymentButton();
		Panel actionPanel = new Panel(new FlowLayout(4));
		actionPanel.add(menuButton);
		actionPanel.add(paymentButton);
		return actionPanel;
	}

	/**
	 * Builds the green icon button with its own selected and disabled styles; pressing it calls
	 * notifyClose, handing control to the caller's close listener.
	 */
	private Button2 buildMenuButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		Icon icon = IconFactory.create((char) 0xe88a, style).scaled(100);
		Button2 button = new Button2("Menu", icon);
		button.setTextPosition(2);
		Style labelTopStyle = button.getSelectedStyle();
		labelTopStyle.setBorder(Font.create(64, 0, 8));
		labelTopStyle.setFgColor(ColorPalette.colorForestGreen);
		labelTopStyle.setBgColor(Colors.lightGray);
		Style disabledLabelTopStyle = button.getDisabledStyle();
		disabledLabelTopStyle.setBorder(Font.create(64, 0, 8));
		disabledLabelTopStyle.setFgColor(Colors.lightGray);
		disabledLabelTopStyle.setBgColor(Colors.lightGray);
		button.getLayoutData().setAnchor((byte) 2);
		button.getLayoutData().setInsets(0, 0, 1, 2);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyClose();
			}
		});
		return button;
	}

	/**
	 * Same look as the Menu button; its press runs the settlement and deadline checks before
	 * opening the payment screen, and any exception is shown in an error box.
	 */
	private Button2 buildPaymentButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		Icon icon = IconFactory.create((char) 0xe8a1, style).scaled(100);
		Button2 button = new Button2("Pagamento", icon);
		button.setTextPosition(2);
		Style labelTopStyle = button.getSelectedStyle();
		labelTopStyle.setBorder(Font.create(64, 0, 8));
		labelTopStyle.setFgColor(ColorPalette.colorForestGreen);
		labelTopStyle.setBgColor(Colors.lightGray);
		Style disabledLabelTopStyle = button.getDisabledStyle();
		disabledLabelTopStyle.setBorder(Font.create(64, 0, 8));
		disabledLabelTopStyle.setFgColor(Colors.lightGray);
		disabledLabelTopStyle.setBgColor(Colors.lightGray);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					//Verifica se já foi pago
					Integer recDocStatusCod=(Integer)invoiceRecord.getValue("RECDOCSTATUSCOD");
					if (recDocStatusCod!=null && recDocStatusCod==3) {
						MessageBox.show(MessageType.INFORMATION,
								DialogOptions.OK, "Esse documento já foi liquidado");
						return;
					}
					//Verifica data limite de pagamento
					Date instructionDeadline=(Date)invoiceRecord.getValue("FocDocInstructionDeadline");
					if (instructionDeadline!=null) {
						//Compara com a data/hora atual
						long validTime = instructionDeadline.getTime();
						long nowTime = new Date().getTime();
						// Deadline passed: the user may ask for a second copy, which sends a
						// message with the user's ID, name and receivable ID; either answer then
						// returns without opening payment.
						if (nowTime>validTime) {
							//Passou da data limite de pagamento
							if (MessageBox.show(MessageType.CONFIRMATION,
									DialogOptions.YES_NO, "O instrumento de cobrança está expirado. Deseja solicitar 2ª via?"))
								{
								   //Enviar mensagem de solicitação de 2ª via
								   Long idMensagemPaciente=7098L;
								   String[] argsMensagemPaciente={userData.get("ID").toString(), (String)userData.get("NAME"), invoiceRecord.getField("FOCDOCRECEIVABLEID").toString()};
								   ComponentFactory.sendMessage(session, null, idMensagemPaciente.toString(), argsMensagemPaciente);
								   MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
											"2ª via foi solicitada. Tente realizar o pagamento mais tarde");
								}
							return;
						}
					}
					// Reached only for unsettled documents with no deadline or one not yet passed.
					PaymentMethodScreen paymentMethodScreen = new PaymentMethodScreen(
							session, uiFactory, userData, invoiceRecord);
					String backText = translate("TT_Back");
					paymentMethodScreen.setBackCommand(new Action(backText) {
						public void actionPerformed(ActionEvent e) {
							showBack();
						}
					});
					//Passa o MenuCallback recebido
					paymentMethodScreen.setMenuCallback(getMenuCallback());
					paymentMethodScreen.show();
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR,	DialogOptions.OK, ex.getMessage());
				}
			}
		});
		return button;
	}           
	
	/**
	 * Runs a server-side operation filtered by the document's bill id, with customer and
	 * counterpart left null, and merges the first result row into invoiceRecord; an empty result
	 * or any failure is rethrown as one Exception whose message starts with the same fixed text.
	 */
	private void loadInvoiceDetails() throws Exception {
		Record detailRecord;
		try {
			//Filtra pela fatura atual
			RecordSet filter = new RecordSet();
			Record record = new Record();
			record.addField(new DataField("IDDOCTOINSOURCESYS", "Long", invoiceRecord.getBillId()));
			record.addField(new DataField("IDGLBCUSTOMERPF", "Long", null));
			record.addField(new DataField("IDCOUNTERPART", "Long", null));
			filter.addRecord(record);
			//Executa a consulta
			invoiceDetails = ComponentFactory.executeOperation(
					session, 800L, 1, filter);
			if (invoiceDetails.records.size()>0) {
					detailRecord=invoiceDetails.records.get(0);
					invoiceRecord.loadFields(detailRecord);
			} else {
				// Thrown inside the try, so the generic catch below wraps it, giving the fixed
				// prefix followed by this message.
				throw new Exception("Detalhe não disponivel");
			}
		} catch (ServiceException se) {
			throw new Exception("Falha obtenção dados referente detalhe pagamento\n\n" + ComponentFactory.formatError(se
					.getDetails()));
		} catch (Exception e) {
			throw new Exception("Falha obtenção dados referente detalhe pagamento\n\n" + e.getMessage());
		} 
	}
	
	/**
	 * Places the logo from FamilyInfoScreen north, the summary centre and the buttons south;
	 * centerPanel is kept so buildSummaryPanel(true) can refill it.
	 */
	private void buildLayout() throws Exception {
		Panel p = getContentPane();
		p.setLayout(new BorderLayout());
		centerPanel = buildSummaryPanel(false);
		p.addToRegion("North", uiFactory.createIcon(FamilyInfoScreen.getLogo()));
		p.addToRegion("Center", centerPanel);
		p.addToRegion("South", buildActionPanel());
	}

	private void notifyClose() {
		// The caller's listener is invoked with a null event.
		closeListener.actionPerformed(null);
	}

	private void finishSetup() throws Exception {
	}

	private void loadData() throws Exception {
		// Only the detail query runs here; its exception reaches the constructor.
		loadInvoiceDetails();
	}

	/**
	 * Needs to be set before the Menu button is pressed, since notifyClose calls the listener
	 * directly.
	 */
	public void setCloseListener(Action closeL) {
		this.closeListener = closeL;
	}

}
