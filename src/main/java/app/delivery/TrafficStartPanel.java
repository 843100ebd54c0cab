/*
 * Lets a user read a traffic-list barcode, loads the print protocols recorded under that delivery
 * ID from the active remote service, lists them, and registers the start of traffic for the
 * eligible ones in one batch update. A barcode reaches loadDelivery either from the scanner
 * callback on barcodeField or from the typed-entry dialog. loadDelivery queries the service,
 * fillProtocols builds rows and fills listMap, and updateStartButton keeps the start button and
 * the empty-list warning in step with listMap's size. registerStart sends every listMap entry and
 * empties the list on success, while status records the last outcome for getStatus.
 */
package app.delivery;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.Session2;
import api.TextCallback;

import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Button;
import ui.Component;
import ui.TextField;
import ui.Icon;
import ui.Button2;
import ui.Panel;
import ui.Dialogs;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.TextArea;
import ui.IconFactory;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.BoxLayout;
import layouts.GridLayout;

import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrafficStartPanel extends StatusPanel
{
	private Button startButton;
	private Button2 enterButton;
	private Button2 idLabel;
	private Panel contentPanel;
	private TextField barcodeField;
	private Panel headerPanel;
	private Panel trafficListPanel;
	private Panel emptyWarning;
	private Button backButton;
	/**
	 * Maps protocol ID to delivery ID for the listed protocols that can still be started; only
	 * these are sent by registerStart. It is created in initState, so it is null until the
	 * constructor finishes.
	 */
	private HashMap listMap;
	public final int unsetValue = -1;
	/**
	 * Stays -1 until the user acts: registerStart sets 1 after a successful registration and the
	 * back button sets 0, so getStatus reports whichever happened last.
	 */
	private int status = unsetValue;
	/**
	 * True only while the constructor runs, so the first updateStartButton call leaves the
	 * empty-list warning out and the screen opens without it.
	 */
	boolean initializing = true;

	Session2 session;

	public TrafficStartPanel(Session2 currentSession, String title)
	{
		super();

		setTitle(title);

		this.session = currentSession;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);

		// Order matters: buildLayout places the components made here, which are null before, and
		// initState calls updateStartButton, which reads headerPanel and emptyWarning created in
		// buildLayout.
		createComponents();
		buildLayout();
		initState();
	}

	/**
	 * The button always calls registerStart; whether it can be pressed is set later by
	 * updateStartButton from listMap's size.
	 */
	private Button createStartButton()
	{
		StyledButton button = new StyledButton("Registrar Início de Trafego");
		Style btnStyle = button.l1();
		btnStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(0).V0(null));
		btnStyle.C0(ColorPalette.colorTeal);
		btnStyle.Q0(graphics.Colors.d);
		btnStyle.I0(200);
		btnStyle.G1((byte) 2);
		btnStyle.w1(0, 0, 1, 1);
		btnStyle.n1((byte) 2);
		btnStyle.d1(1, 1, 1, 1);
		btnStyle.l0(4);
		btnStyle.S0(Font.B(64, 1, 0));
		button.C6(true);
		button.t(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				registerStart();
			}
		});
		return button;
	}

	/**
	 * Builds the button that opens showBarcodeScreen, the typed alternative to scanning with
	 * barcodeField.
	 */
	private Button2 createTypeButton()
	{
		Style iconStyle = StyleFactory.j()
				.g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);
		iconStyle.Q0(ColorPalette.colorForestGreen);
		iconStyle.l0(4);

		Icon icon = IconFactory
				.m0('\ue312', iconStyle)
				.c0(100);
		Button2 button = new Button2("Digitar", icon);
		Style style = button.l1();
		style.l0(4);
		button.K7(2);

		Style labelStyle = button.A2();
		labelStyle.S0(Font.B(64, 0, 8));
		labelStyle.Q0(ColorPalette.colorForestGreen);
		labelStyle.C0(graphics.Colors.d);

		Style iconSStyle = button.f2();
		iconSStyle.S0(Font.B(64, 0, 8));
		iconSStyle.Q0(graphics.Colors.a);
		iconSStyle.C0(graphics.Colors.a);

		style = button.l1();
		style.l0(4);
		button.i0(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				showBarcodeScreen();
			}
		});
		return button;
	}

	/**
	 * Adds one row per record to trafficListPanel without clearing it first; callers clear the
	 * list and listMap beforehand. Every protocol is shown, but only those not yet written off are
	 * drawn in the normal colours and entered into listMap.
	 */
	private void fillProtocols(RecordSet ds)
	{
		for (Record rec : ds.records)
		{
			// A protocol is eligible unless WriteOffDelivery is non-null and equal to 1: null
			// gives true, 0 gives true, 1 gives false and greys the row.
			boolean protocolOk = rec.getField("WriteOffDelivery")
					.getValue() != null && (Integer) rec
					.getField("WriteOffDelivery").getValue() == 1 ? false
					: true;

			String empty = "-";

			// ID and DeliveryID must be non-null Longs, since both are unboxed with longValue when
			// the label text is built.
			Long deliveryId = (Long) rec.getField("DeliveryID").getValue();
			Long protocolId = (Long) rec.getField("ID").getValue();
			String deliverName = rec.getField("DeliverName")
					.getString();
			Date deliveryDate = (Date) rec.getField("DeliveryDate")
					.getValue();

			String strProtLabel = "Nº Protocolo: " + protocolId.longValue();
			String strIdLabel = "Nº Lista Tráfego: " + deliveryId.longValue();
			String strDelivName = "Profissional: " + (deliverName != null ? deliverName
					: empty);
			String strDelivDate = "Data Reg. Tráfego: " + (deliveryDate != null ? IwMobileApp
					.getInstance()
					.formatDateTimeShort(deliveryDate) : "");

			Panel labelsPanel = new Panel(
					BoxLayout.u());
			Button2 protLabel = ComponentFactory.createTitleLabel(true,
					strProtLabel,
					protocolOk ? ColorPalette.colorForestGreen
							: graphics.Colors.i);
			Button2 idLabel = ComponentFactory.createTitleLabel(true, strIdLabel,
					protocolOk ? ColorPalette.colorTeal
							: graphics.Colors.i);
			Button2 delivLabel = ComponentFactory.createDetailLabel(true,
					strDelivName,
					protocolOk ? ColorPalette.colorTeal
							: graphics.Colors.i);
			// The date label is built and added only when DeliveryDate is present, so a row has
			// three or four labels.
			Button2 dateLabel = (deliveryDate != null ? ComponentFactory.createDetailLabel(
					true, strDelivDate, graphics.Colors.i)
					: null);

			labelsPanel.d7(protLabel);
			labelsPanel.d7(idLabel);
			labelsPanel.d7(delivLabel);
			if (deliveryDate != null)
			{
				labelsPanel.d7(dateLabel);
			}

			Style panelStyle = labelsPanel.l1();
			Stroke border = new Stroke(2f, 2, 0, 1f);
			panelStyle.K0(RoundRectBorder.J0().W0(0)
					.X0(10)
					.V0(border));
			panelStyle.G1((byte) 2);
			panelStyle.w1(0, 0, 0, 2);
			panelStyle.n1((byte) 2);
			panelStyle.d1(1, 1, 1, 1);
			panelStyle.C0(ColorPalette.colorSteelBlue);
			panelStyle.Q0(ColorPalette.colorTeal);
			panelStyle.I0(30);

			SelectableRow row = new SelectableRow();
			row
					.e7("Center",
							labelsPanel);
			row.z6("Label");
			trafficListPanel.d7(row);

			// Keyed by protocol ID, so a protocol returned twice is still sent only once by
			// registerStart.
			if (protocolOk)
			{
				listMap.put(protocolId, deliveryId);
			}

		}
		trafficListPanel.h();

		int acceptedCounter = listMap.size();

	}

	/**
	 * Header (north) holds the barcode row and the list title; emptyWarning is created here but
	 * attached only by updateStartButton. The center wraps trafficListPanel, and the south row
	 * holds the start and back buttons.
	 */
	private void buildLayout()
	{
		contentPanel = new Panel(
				BoxLayout.u());
		Style contentStyle = contentPanel.l1();
		contentStyle.n1((byte) 2);
		contentStyle
				.K0(styles.Border.D(2));
		contentStyle.d1(0, 1, 1, 1);
		contentStyle.G1((byte) 2);
		contentStyle.w1(1, 1, 1, 1);
		contentPanel.d7(trafficListPanel);
		Panel southPanel = new Panel(new BorderLayout());
		Panel flowPanel = new Panel(
				BoxLayout.s());
		flowPanel.i7(startButton);
		flowPanel.i7(backButton);
		southPanel.j7("Center", flowPanel);

		headerPanel = new Panel(
				BoxLayout.v());
		Panel barCodePanel = createBarcodeRow();
		Panel listTitlePanel = createListHeader();
		emptyWarning = createEmptyWarning();

		headerPanel.d7(barCodePanel).d7(listTitlePanel);
		this.V8(new BorderLayout());

		j7("North", headerPanel);
		j7("Center", contentPanel);
		j7("South", southPanel);
		contentPanel.b9(true);
		contentPanel.a9(false);

	}

	/**
	 * listMap must exist before updateStartButton reads its size; clearing initializing afterwards
	 * lets later empty lists show the warning.
	 */
	private void initState()
	{
		listMap = new HashMap();
		updateStartButton();
		initializing = false;
	}

	private void createComponents()
	{
		startButton = createStartButton();
		backButton = createBackButton();
		enterButton = createTypeButton();
		idLabel = createIdLabel();
		barcodeField = createBarcodeField();

		trafficListPanel = createTrafficListPanel();

	}

	/**
	 * Asks the service for MatPrintProtocol rows whose DeliveryID equals the given ID, ordered by
	 * DeliveryDate then ID, and returns the rsResult record set. Any exception, including a reply
	 * whose rsResult is not a RecordSet, shows a connection error and returns null, which
	 * loadDelivery treats like an empty result.
	 */
	private RecordSet queryDelivery(Long deliveryId)
	{
		RecordSet ret = null;
		try
		{
			RecordSet criteria = new RecordSet();
			Record rec = new Record();

			DataField filterField = new DataField("DeliveryID",
					"Long", deliveryId);
			rec.add(filterField);
			criteria.add(rec);

			Map input = new HashMap();
			input.put("rsInput", new RecordSet());
			input.put("rsFilter", criteria);
			input.put("TableName", "MatPrintProtocol");
			input.put("OrderBy", "DeliveryDate, ID");
			input.put("Security", "0");

			Map params = IwMobileApp
					.getInstance()
					.getActiveService().execute("BOGetDpcExec",
					"MtsGetExeDpcTable", "GetRecord",
					input);
			ret = (RecordSet) params.get("rsResult");

		} catch (Exception ex)
		{
			MessageBox.show(MessageType.ERROR,
					DialogOptions.OK,
					"Erro ao obter informação do tráfego. Verifique sua conexão com a internet e tente novamente.");
		}
		return ret;
	}

	/**
	 * Opens a dialog for typing a barcode by hand. Typed text goes to loadDelivery as entered,
	 * without the last-character removal applied to scanner results.
	 */
	private void showBarcodeScreen()
	{
		Dialogs dialogs = new Dialogs(
				BoxLayout.v());
		final TextField textField = new TextField();
		Style textFieldStyle = textField.l1();
		textFieldStyle.K0(styles.Border.p());
		textFieldStyle.I0(0);
		textFieldStyle.G1((byte) 2);
		textFieldStyle.w1(1, 1, 1, 1);
		textFieldStyle.n1((byte) 2);
		textFieldStyle.d1(0, 0, 0, 0);
		textFieldStyle.S0(Font.B(64, 1, 0));
		textFieldStyle.C0(ColorPalette.colorSteelBlue);
		textFieldStyle.Q0(ColorPalette.colorTeal);
		textField.j8("Digite o código de barras...");
		Style tfInnerStyle = textField.t7().l1();
		tfInnerStyle.S0(Font.B(64, 0, 0));
		tfInnerStyle.G1((byte) 2);
		tfInnerStyle.w1(0, 0, 1, 1);
		textField.f8(true);

		final StyledButton btnOk = new StyledButton("Ok");

		Style okBtnStyle = btnOk.l1();
		okBtnStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(0).V0(null));
		okBtnStyle.C0(ColorPalette.colorTeal);
		okBtnStyle.Q0(graphics.Colors.d);
		okBtnStyle.I0(200);
		okBtnStyle.G1((byte) 2);
		okBtnStyle.w1(0, 0, 1, 1);
		okBtnStyle.n1((byte) 2);
		okBtnStyle.d1(1, 1, 1, 1);
		okBtnStyle.l0(4);
		okBtnStyle.S0(Font.B(64, 1, 0));

		btnOk.t(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// A non-blank value loads that delivery; a null or blank value runs the same reset
				// sequence registerStart uses after success, emptying the list and listMap so the
				// start button is disabled.
				if (textField.B7() != null
						&& textField.B7().trim()
								.length() > 0)
				{
					loadDelivery(textField
							.B7());
					dialogs.E9();
				} else
				{
					barcodeField.p8("");
					trafficListPanel.B8();
					listMap.clear();
					trafficListPanel.o();
					updateStartButton();
					dialogs.E9();
				}

			}
		});

		final StyledButton btnBack = new StyledButton("Voltar");

		Style backBtnStyle = btnBack.l1();
		backBtnStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(0).V0(null));
		backBtnStyle.C0(ColorPalette.colorTeal);
		backBtnStyle.Q0(graphics.Colors.d);
		backBtnStyle.I0(200);
		backBtnStyle.G1((byte) 2);
		backBtnStyle.w1(0, 0, 1, 1);
		backBtnStyle.n1((byte) 2);
		backBtnStyle.d1(1, 1, 1, 1);
		backBtnStyle.l0(4);
		backBtnStyle.S0(Font.B(64, 1, 0));
		btnBack.C6(true);
		btnBack.t(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				dialogs.E9();
			}
		});

		Panel labelPanel = new Panel(
				BoxLayout.s());
		labelPanel.z6("Label");

		Style labelStyle = labelPanel.l1();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		labelStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(10)
				.V0(border));
		labelStyle.G1((byte) 2);
		labelStyle.w1(0, 0, 0, 0);
		labelStyle.n1((byte) 2);
		labelStyle.d1(1, 1, 1, 1);
		labelStyle.C0(ColorPalette.colorSteelBlue);
		labelStyle.Q0(ColorPalette.colorTeal);
		labelStyle.I0(30);

		labelPanel.d7(textField);

		Panel bottomPanel = new Panel(
				new BorderLayout());
		Panel btnPanel = new Panel(new GridLayout(
				1, 2));
		btnPanel.i7(btnOk);
		btnPanel.i7(btnBack);
		bottomPanel
				.j7("Center", btnPanel);
		dialogs.d7(labelPanel);
		dialogs.d7(bottomPanel);

		dialogs.Ib();
	}

	/**
	 * With an empty listMap the start button is greyed and B5(false) is applied, and emptyWarning
	 * is appended to the header when Y7 reports it absent (-1) and the constructor has finished; a
	 * non-empty map restores the teal colour, applies B5(true) and removes the warning if present.
	 * The Y7 checks keep the warning from being added twice.
	 */
	private void updateStartButton()
	{
		if (listMap.size() == 0)
		{
			startButton.l1().C0(graphics.Colors.i);
			startButton.B5(false);
			if (headerPanel.Y7(emptyWarning) == -1
					&& !initializing)
			{
				headerPanel.d7(emptyWarning);
			}
		} else
		{
			startButton.l1()
					.C0(ColorPalette.colorTeal);
			startButton.B5(true);
			if (headerPanel.Y7(emptyWarning) > -1)
			{
				headerPanel.C8(emptyWarning);
			}

		}
	}

	/**
	 * Sends one update record per listMap entry in a single UpdPrintProtocol call. Nothing is sent
	 * when listMap is null or empty, which only happens here if the button is pressed while the
	 * list is empty.
	 */
	private void registerStart()
	{
		Date now = null;
		try
		{

			if (listMap == null || listMap.size() == 0)
			{
				MessageBox.show(
						MessageType.INFORMATION,
						DialogOptions.OK,
						"Para continuar, é obrigatório ao menos a leitura de um ID de Lista de Protocolo válido sem início de tráfego registrado.");
				return;
			}

			// Taken once, so every record in the batch carries the same DeliveryDate.
			now = new Date();
			RecordSet ds = new RecordSet();

			Iterator iterator = listMap.entrySet()
					.iterator();
			// Only the first entry the HashMap iterator yields gets IWMobile = 1 and the rest get
			// null; with three protocols, one record carries 1 and two carry null. HashMap order
			// is unspecified, so which protocol is first is not fixed.
			boolean masterRecord = true;
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				Long protocolId = (Long) entry.getKey();

				Record procRec = new Record();
				DataField fldProtocol = new DataField(
						"ID", "Long", protocolId);

				DataField fldDate = new DataField(
						"DeliveryDate", "Date", now);

				Integer writeDelivery = new Integer(
						1);
				DataField fldDeliveryFinished = new DataField(
						"WriteOffDelivery", "Integer",
						writeDelivery);

				// The user name and professional ID come from the session and are the same on
				// every record.
				String deliverName = this.session
						.getUserName();

				DataField fldDeliverName = new DataField(
						"DeliverName", "String",
						deliverName);

				long profId = this.session
						.getProfessionalId();

				Long lProfId = new Long(profId);
				DataField fldIDProf = new DataField(
						"IDProfessional", "Long",
						lProfId);

				Integer one = new Integer(1);
				DataField fldIWMobile = new DataField(
						"IWMobile", "Integer",
						masterRecord ? one
								: null);

				procRec.add(fldProtocol);
				procRec.add(fldDate);
				procRec
						.add(fldDeliveryFinished);
				procRec.add(fldDeliverName);
				procRec.add(fldIDProf);
				procRec.add(fldIWMobile);

				ds.add(procRec);

				masterRecord = false;
			}

			Map input = new HashMap();
			input.put("rsInput", ds);

			Map result = IwMobileApp
					.getInstance()
					.getActiveService().execute("BOSetMatExec",
					"MtsSetExeMaterial", "UpdPrintProtocol",
					input);
			// A null reply counts as a failure.
			if (result == null)
			{
				MessageBox.show(MessageType.ERROR,
						DialogOptions.OK,
						"Não foi possível registrar o início de tráfego. Verifique a conexão com a internet e tente novamente.");
				return;
			}
			if (result.containsKey("rsResult"))
			{
				RecordSet lastRs = (RecordSet) result
						.get("rsResult");

				// Success is a null or empty rsResult, or a first record with no ERROR field; only
				// that first record is checked for ERROR.
				if (lastRs == null
						|| lastRs.records
								.size() <= 0
						|| lastRs.records
								.get(0)
								.getField("ERROR") == null)
				{
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Registrado o início de tráfego com sucesso.");
					// After success the list and listMap are emptied, so the same protocols cannot
					// be submitted again from this screen without a new read.
					status = 1;
					barcodeField
							.p8("");
					trafficListPanel
							.B8();
					listMap.clear();
					trafficListPanel
							.o();
					updateStartButton();
				} else
				{
					MessageBox.show(
							MessageType.ERROR,
							DialogOptions.OK,
							"Não foi possível registrar o início de tráfego. Verifique a conexão com a internet e tente novamente.");
				}
			}

		} catch (Exception ex)
		{
			MessageBox.show(
					MessageType.ERROR,
					DialogOptions.OK,
					"Não foi possível registrar o início de tráfego. Verifique a conexão com a internet e tente novamente.");
		}
	}

	/**
	 * The list and listMap are cleared first, so a failed or empty lookup never leaves earlier
	 * protocols selectable. The barcode must be a decimal number that fits in a long; anything
	 * else is reported as invalid.
	 */
	private void loadDelivery(String barcode)
	{
		trafficListPanel.B8();
		listMap.clear();
		trafficListPanel.o();
		// A null value comes from an empty scan. An empty value comes from a one-character scan,
		// which has its only character removed. Both, and text that is not a number, are invalid.
		Long deliveryId = null;
		try
		{
			if (barcode != null)
				deliveryId = Long.valueOf(Long.parseLong(barcode.trim()));
		} catch (NumberFormatException ex)
		{
		}
		if (deliveryId == null)
		{

			MessageBox.show(MessageType.ERROR,
					DialogOptions.OK,
					"Código de barras inválido.");
			barcodeField.p8("");
			updateStartButton();
			return;
		}
		// The field shows the barcode as received, untrimmed, though the parsed ID came from the
		// trimmed text; for example, " 0042 " becomes ID 42.
		barcodeField.p8(barcode);
		barcodeField.o();

		Y9().Q7();

		RecordSet ds = queryDelivery(deliveryId);
		// A null result (query failure) and an empty one both end in the not-found message and an
		// empty list.
		if (ds != null && ds.records.size() > 0)
		{
			fillProtocols(ds);
		} else
		{
			MessageBox.show(MessageType.ERROR,
					DialogOptions.OK,
					"Código de lista de tráfego não encontrado.");
			trafficListPanel.B8();
			listMap.clear();
			trafficListPanel.o();
		}
		// Runs on every path past validation, so the start button and the warning always match the
		// listMap just rebuilt.
		updateStartButton();
	}

	/**
	 * Starts empty; fillProtocols appends one SelectableRow per protocol.
	 */
	private Panel createTrafficListPanel()
	{
		Panel ret = new Panel(
				BoxLayout.v());

		return ret;
	}

	/**
	 * Must run after createComponents, since it places barcodeField, idLabel and enterButton,
	 * which are null before.
	 */
	private Panel createBarcodeRow()
	{
		Button2 descLabel = new Button2(
				"Código de Barras ");
		Style descStyle = descLabel.l1();
		descStyle.K0(styles.Border.p());
		descStyle.G1((byte) 2);
		descStyle.w1(0, 0, 3, 0);
		descStyle.S0(Font.B(64, 1, 0));
		descStyle.Q0(ColorPalette.colorForestGreen);

		Component centerNode = BorderLayout.n(
				barcodeField, null, idLabel);
		centerNode
				.z6("Label");

		Panel thePanel = new Panel(
				new BorderLayout());
		thePanel.e7(
				"Center",
				centerNode);
		thePanel.e7(
				"East",
				enterButton);

		thePanel.z6("Label");

		Style titleStyle = centerNode.l1();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		titleStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(10)
				.V0(border));
		titleStyle.G1((byte) 2);
		titleStyle.w1(0, 0, 0, 0);
		titleStyle.n1((byte) 2);
		titleStyle.d1(2, 2, 1, 1);
		titleStyle.C0(ColorPalette.colorSteelBlue);
		titleStyle.Q0(ColorPalette.colorTeal);
		titleStyle.I0(30);

		return thePanel;
	}

	private Panel createListHeader()
	{
		Component descLabel = new Button2(
				"Lista de Trafego");

		Style descStyle = descLabel.l1();
		descStyle.K0(styles.Border.p());
		descStyle.G1((byte) 2);
		descStyle.w1(0, 0, 1, 1);
		descStyle.l0(4);
		descStyle.n1((byte) 2);
		descStyle.d1(1, 0, 1, 1);
		descStyle.S0(Font.B(64, 1, 0));
		descStyle
				.Q0(ColorPalette.colorForestGreen);

		Panel thePanel = new Panel(
				BoxLayout.v());
		thePanel.d7(descLabel);

		thePanel.z6("Label");

		Style titleStyle = thePanel.l1();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		titleStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(10)
				.V0(border));
		titleStyle.G1((byte) 2);
		titleStyle.w1(0, 0, 0, 2);
		titleStyle.n1((byte) 2);
		titleStyle.d1(1, 1, 1, 1);
		titleStyle.C0(ColorPalette.colorSteelBlue);
		titleStyle.Q0(ColorPalette.colorTeal);
		titleStyle.I0(30);

		return thePanel;
	}

	/**
	 * The returned panel is not placed here; updateStartButton adds it to headerPanel or removes
	 * it as listMap empties or fills.
	 */
	private Panel createEmptyWarning()
	{
		final TextArea label = new TextArea(
				"*Não há protocolos válidos para registrar o início do trafego");
		label.f8(false);
		Style labelStyle = label.l1();
		labelStyle.K0(styles.Border.p());
		labelStyle.G1((byte) 2);
		labelStyle.w1(0, 0, 1, 1);
		labelStyle.S0(Font.B(64, 1, 8));
		labelStyle.Q0(ColorPalette.colorRed);

		Panel thePanel = new Panel(
				BoxLayout.v());
		thePanel.d7(label);

		thePanel.z6("Label");

		Style titleStyle = thePanel.l1();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		titleStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(10)
				.V0(border));
		titleStyle.G1((byte) 2);
		titleStyle.w1(0, 0, 0, 2);
		titleStyle.n1((byte) 2);
		titleStyle.d1(1, 1, 1, 1);
		titleStyle.C0(ColorPalette.colorSteelBlue);
		titleStyle.Q0(ColorPalette.colorTeal);
		titleStyle.I0(30);

		return thePanel;
	}

	private Button2 createIdLabel()
	{
		Button2 idLabel = new Button2("ID: ");
		Style iconStyle = StyleFactory.j()
				.g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);
		iconStyle.Q0(ColorPalette.colorForestGreen);

		idLabel.i(IconFactory
				.m0('\ue00a', iconStyle));
		Style style = idLabel.l1();
		style.n1((byte) 2);
		style.d1(0, 0, 0, 1);
		style.Q0(ColorPalette.colorForestGreen);
		style.S0(Font.B(64, 1, 0));
		return idLabel;
	}

	private TextField createBarcodeField()
	{
		TextField ret = new TextField();
		Style inputStyle = ret.l1();
		inputStyle.K0(styles.Border.p());
		inputStyle.I0(0);
		inputStyle.G1((byte) 2);
		inputStyle.w1(3, 3, 1, 1);
		inputStyle.n1((byte) 2);
		inputStyle.d1(0, 0, 0, 0);
		inputStyle.S0(Font.B(64, 1, 0));
		inputStyle.C0(ColorPalette.colorSteelBlue);
		inputStyle.Q0(ColorPalette.colorTeal);
		ret.j8("Toque para ler um código...");
		final Style tfInnerStyle = ret.t7().l1();
		tfInnerStyle.S0(Font.B(64, 0, 0));
		ret.f8(false);

		// An action on the field starts the scanner instead of typing; errors are shown as given,
		// and results go to loadDelivery.
		ret.j0(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				ComponentFactory
						.scanBarcode(false,
								new TextCallback()
								{
									public void onError(
											String message)
									{
										MessageBox
												.show(MessageType.ERROR,
														DialogOptions.OK,
														message);
									}

									public void onResult(
											String result)
									{
										// remove o último caractere do resultado lido
										String value = result != null
												&& result
														.trim()
														.length() > 0 ? result
												.trim()
												.substring(
														0,
														result
																.trim()
																.length()
																- 1)
												: null;
										loadDelivery(value);
									}
								});
			}
		});

		ret.b7(new events.ChangeListener()
		{

			@Override
			public void a(int arg0, int arg1)
			{

			}
		});

		return ret;
	}

	/**
	 * Sets status to 0 before the Application navigation call, so getStatus shows the user left
	 * this screen after any earlier registration.
	 */
	private Button createBackButton()
	{
		StyledButton button = new StyledButton(
				"Voltar");
		Style btnStyle = button.l1();
		btnStyle.K0(RoundRectBorder.J0().W0(0)
				.X0(0).V0(null));
		btnStyle
				.C0(ColorPalette.colorTeal);
		btnStyle.Q0(graphics.Colors.d);
		btnStyle.I0(200);
		btnStyle.G1((byte) 2);
		btnStyle.w1(0, 0, 1, 1);
		btnStyle.n1((byte) 2);
		btnStyle.d1(1, 1, 1, 1);
		btnStyle.l0(4);
		btnStyle.S0(Font.B(64, 1, 0));

		button.C6(true);
		button.t(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				status = 0;
				Application
						.f0()
						.Q()
						.U9()
						.g(null);
			}
		});
		return button;
	}

	/**
	 * Returns -1 if nothing was done, 1 after a successful registration, 0 after back; the last
	 * action wins.
	 */
	public int getStatus()
	{
		return status;
	}

}
