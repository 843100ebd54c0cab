/*
 * Shows one invoice's details in a read-only form with Menu, Search and Payment buttons. The
 * constructor first queries the service for the invoice's detail record and loads it into the
 * shared InvoiceDocument. It then builds a layout whose center panel reads those loaded fields, so
 * loading must come before building. Search repeats the query and refills the same center panel in
 * place, and Payment opens PaymentMethodScreen for the same invoice. Menu runs whatever action was
 * given to setBackListener.
 */
package app.family;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceError;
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
import ui.Font;
import ui.Button2;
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

import java.util.HashMap;

public class InvoiceDetail extends StatusPanel
{
	public static String TITLE = "HomeCare (Detalhe Fatura)";

	/**
	 * Center panel, created once by buildLayout; later refreshes clear and refill this same
	 * instance so it keeps its place in the layout.
	 */
	private Panel detailPanel;
	private Button2 btnMenu;
	private Button2 btnSearch;
	private Button2 btnPayment;

	private ComponentFactory2 context = new ComponentFactory2();
	private Session2 session = null;
	private HashMap<String, Object> params = null;
	/**
	 * Invoice shown by this screen; loadDetail writes the fetched record's fields into it and
	 * buildDetailPanel reads them back, so both work on the same object.
	 */
	private InvoiceDocument invoice = null;
	/**
	 * Result of the most recent detail query; only its first record is ever used.
	 */
	private RecordSet detailResult = null;
	/**
	 * Set through setBackListener and run by the Menu button; it stays null until that setter is
	 * called.
	 */
	private Action backListener = null;

	public InvoiceDetail(Session2 session, ComponentFactory2 context, HashMap<String, Object> params, InvoiceDocument invoice) throws Exception
	{
		this.setTitle(TITLE);

		this.session = session;
		this.context = context;
		this.params = params;
		this.invoice = invoice;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		this.setScrollable(false);

		// Loading must come first because buildDetailPanel reads the fields that loadDetail loads
		// into the invoice; a failed load throws out of the constructor before any layout is
		// built.
		this.initData();
		this.buildLayout();

		this.initDetails();
	}

	private void goBack()
	{
		// Throws NullPointerException if setBackListener was never called before Menu is tapped.
		this.backListener.perform(null);
	}

	private void initDetails() throws Exception
	{
	}

	private void initData() throws Exception
	{
		this.loadDetail();
	}

	private Panel buildDetailPanel(boolean refresh)
	{
		Panel detail;

		// On refresh the panel already sits in the layout's center slot, so it is emptied and
		// reused instead of being replaced.
		if (refresh)
		{
			detail = this.detailPanel;
			detail.removeAll();
		} else
			detail = new Panel(new BoxLayout(2));

		detail.setScrollable(true);
		detail.getContentStyle().setBackgroundColor(Colors.lightGray);
		detail.getContentStyle().setHeight(150);

		int foregroundColor = Colors.white;
		// The toString() call throws if the status field is null.
		String status = this.invoice.getValue("KDocRecStatusIWFamily").toString();
		// Any status other than "1", "2" or "3" keeps color 0 and shows the raw status text. For
		// example, a status of "2" gives a yellow icon labelled "Parcialmente Pago".
		int backgroundColor = 0;

		if ("1".equals(status))
		{
			backgroundColor = ColorPalette.colorDarkGreenAlt;
			status = "Liquidado";
		} else if ("2".equals(status))
		{
			backgroundColor = Colors.yellow;
			status = "Parcialmente Pago";
		} else if ("3".equals(status))
		{
			backgroundColor = ColorPalette.colorRed;
			status = "Em Atraso";
		}

		Style style = StyleFactory.getInstance().createStyle("Button");
		// The two colors are crossed, so the status color becomes the icon's foreground and white
		// becomes its background.
		style.setForegroundColor(backgroundColor);
		style.setBackgroundColor(foregroundColor);
		style.setHeight(255);

		IconFactory icon = IconFactory.create((char) 0xE86C, style);
		detail.add(this.context.createIconLabel(icon, status));

		// Each getValue result but the payment method is converted with toString(), so a null in
		// any of those fields makes the build throw.
		detail.add(this.context.createTextBoxPlain("ID Fatura", this.invoice.getBillId().toString(), false));
		detail.add(this.context.createEditFieldNoAttr("Referência", this.invoice.getComments(), false));
		detail.add(this.context.createTextBoxPlain("ID.Doc Receber", this.invoice.getValue("IdRecDocReceivable").toString(), false));
		detail.add(this.context.createTextBoxPlain("Vencimento", this.invoice.getValue("ACTUALRECDATE").toString(), false));
		detail.add(this.context.createTextBoxPlain("Valor R$", this.invoice.getValue("AmountToRec").toString(), false));
		// Only this field is null-checked; a null payment method is shown as empty text.
		Object receiptFormName = this.invoice.getValue("ReceiptFormName");
		detail.add(this.context.createTextBoxPlain("Meio de Pagamento", receiptFormName != null ? receiptFormName.toString() : "", false));

		detail.add(this.context.createEditFieldNoAttr("Instruções", this.invoice.getValue("FullInstruction").toString(), false));

		detail.add(this.context.createTextBoxPlain("Multa após vencimento", this.invoice.getValue("PENALTYVALUE").toString(), false));
		detail.add(this.context.createTextBoxPlain("Juros de mora", this.invoice.getValue("INTERESTVALUE").toString(), false));

		return detail;
	}

	private Panel buildButtons()
	{
		// The fields are assigned in the same order the buttons are added, which is left to right
		// in the flow panel.
		this.btnMenu = this.buildMenuButton();
		this.btnSearch = this.buildSearchButton();
		this.btnPayment = this.buildPaymentButton();

		Panel panel = new Panel(new FlowLayout(4));
		panel.add(this.btnMenu);
		panel.add(this.btnSearch);
		panel.add(this.btnPayment);

		return panel;
	}

	private Button2 buildMenuButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xE88A, style).setSize(100);

		Button2 button = new Button2("Menu", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.getStyle().setVerticalAlignment((byte) 2);
		button.getStyle().setPadding(0, 0, 1, 2);

		// Menu delegates to goBack, so it depends on the back listener having been set.
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				InvoiceDetail.this.goBack();
			}
		});

		return button;
	}

	private Button2 buildPaymentButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xE8A1, style).setSize(100);
		Button2 button = new Button2("Pagamento", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				try
				{
					// Passes the same session, context, params and invoice, so the payment screen
					// works on the invoice that is already loaded.
					PaymentMethodScreen form = new PaymentMethodScreen(InvoiceDetail.this.session, InvoiceDetail.this.context, InvoiceDetail.this.params, InvoiceDetail.this.invoice);

					String action = InvoiceDetail.this.translate("TT_Back");

					// Back on the payment screen runs this screen's closeScreen.
					form.setBackAction(new Action(action)
					{
						@Override
						public void perform(ActionEvent evt)
						{
							InvoiceDetail.this.closeScreen();
						}
					});

					// The payment screen's menu callback is this screen's own back action.
					form.setMenuCallback(InvoiceDetail.this.getBackAction());
					form.show();
				} catch (Exception ex)
				{
					// Any failure while building or showing the payment screen is reported in an
					// error dialog instead of being thrown.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
				}
			}
		});

		return button;
	}

	private Button2 buildSearchButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xE8B6, style).setSize(100);
		Button2 button = new Button2("Pesquisar", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				try
				{
					// Re-queries the invoice and then refills the existing center panel; the
					// returned panel is that same instance, so it is not added again.
					InvoiceDetail.this.loadDetail();
					InvoiceDetail.this.buildDetailPanel(true);
				} catch (Exception ex)
				{
					// Load or build failures are only printed, and the panel keeps whatever it
					// showed before.
					ex.printStackTrace();
				}

			}
		});

		return button;
	}

	private void loadDetail() throws Exception
	{
		try
		{
			RecordSet filter = new RecordSet();
			Record record = new Record();
			// The filter is a single record keyed by the invoice's bill id; the other two keys are
			// sent as null.
			record.add(new DataField("IDDOCTOINSOURCESYS", "Long", this.invoice.getBillId()));
			record.add(new DataField("IDGLBCUSTOMERPF", "Long", null));
			record.add(new DataField("IDCOUNTERPART", "Long", null));
			filter.add(record);

			this.detailResult = ComponentFactory.queryRecords(this.session, 800L, 1, filter);

			// Only the first returned record is loaded into the invoice, and any extra records are
			// ignored. The exception thrown for an empty result is itself caught by the general
			// catch below, so callers receive its message with the failure prefix in front.
			if (this.detailResult.records.size() > 0)
			{
				Record r = this.detailResult.records.get(0);
				this.invoice.loadFields(r);
			} else
				throw new Exception("Detalhe não disponivel");
		} catch (ServiceException ex)
		{
			// A service error is turned into readable text and rethrown as a plain Exception with
			// the same prefix.
			ServiceError error = ex.getServiceError();
			String errmsg = ComponentFactory.getErrorMessage(error);
			errmsg = "Falha obtenção dados referente detalhe pagamento\n\n" + errmsg;
			throw new Exception(errmsg);

		} catch (Exception ex)
		{
			// Catches every other failure, including the empty-result exception above, and puts
			// the prefix in front of its message.
			throw new Exception("Falha obtenção dados referente detalhe pagamento\n\n" + ex.getMessage());
		}
	}

	private void buildLayout() throws Exception
	{
		Panel mainPanel = this.getContentPanel();

		mainPanel.setLayout(new BorderLayout());
		// buildDetailPanel(false) creates a new panel, which is stored here so later refreshes can
		// reuse it.
		this.detailPanel = this.buildDetailPanel(false);

		// The logo goes at the top, the detail in the center and the buttons at the bottom.
		mainPanel.addAt("North", this.context.createIcon(FamilyInfoScreen.getLogo()));
		mainPanel.addAt("Center", this.detailPanel);
		mainPanel.addAt("South", this.buildButtons());
	}

	public void setBackListener(Action action)
	{
		this.backListener = action;
	}
}
