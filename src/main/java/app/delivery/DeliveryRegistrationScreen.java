/*
 * Builds and drives a form that registers the delivery of protocol volumes for the admission held
 * in the session. The user scans or types a protocol barcode and enters a volume count, validates
 * both against the server, then fills in the recipient, write-off date, an optional temperature
 * and a divergence justification, attaches PDF files, and saves. The constructor must run
 * initComponents before buildLayout, because the layout places the components that initComponents
 * creates and itself creates the date panel that both save paths read. validateProtocol sets the
 * flags protocolValid, divergent, freezeControl and offlineMode, and any edit to the barcode or
 * the volume count clears protocolValid. saveDelivery checks these flags, then either uploads the
 * PDFs and sends one record to the server or stores the delivery in the offline cache.
 */
package app.delivery;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import api.TextCallback;

import app.admission.MessageDialog;
import app.admission.StatusPanel;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DeliveryItem;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.DateTimePanel;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import ui.TextField;

import events.ActionEvent;
import events.ActionListener;
import events.ChangeListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import filechooser.FileChooser;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tela de registro de entrega
 */
public class DeliveryRegistrationScreen extends StatusPanel
{

	// Componentes
	private Button2 helpButton, attachPdfButton, idLabel, volumesLabel, temperatureLabel,
			recipientLabel, divergenceLabel;
	/**
	 * Opens the traffic start screen; built by buildProtocolsButton and placed beside the title of
	 * the protocols row.
	 */
	private Button protocolsButton;
	/**
	 * typeButtonPanel opens the typed-barcode dialog and manualEntryPanel opens the divergence
	 * dialog; validateButton runs validateProtocol, and its icon colour shows the current
	 * validation state.
	 */
	private Button2 typeButtonPanel, manualEntryPanel, validateButton, settingsButton;
	/**
	 * Supplies the command that the settings button forwards its click to; it is created in
	 * initComponents after that button, which works because the button's listener reads this field
	 * only when clicked.
	 */
	private SettingsHandler settingsScreen;
	/**
	 * pdfPanel holds one row per attached PDF; temperaturePanel starts hidden, and
	 * validateProtocol shows it when the protocol record carries a FreezeControl field.
	 */
	private Panel pdfPanel, temperaturePanel;

	// Arquivos PDF anexados
	private LinkedHashMap<String, String> pdfFiles;

	// Campos
	private TextField barcodeField, volumesField, temperatureField, recipientField;
	/**
	 * Created in buildDateRow rather than initComponents, so saveOffline and saveDelivery rely on
	 * buildLayout having run; it starts at the date and time the screen was built.
	 */
	private DateTimePanel writeOffDate;
	/**
	 * Typing into it is disabled; its text comes only from the classification text the divergence
	 * dialog returns, and saveDelivery requires it to be non-blank when divergent is set.
	 */
	private TextField justificationField;

	// Componentes
	private Button2 saveButton;

	// Controles
	private boolean protocolValid = false;
	/**
	 * Set by validateProtocol when the protocol lookup fell back to a synthetic OFFLINE record;
	 * saveDelivery then stores the delivery in the offline cache instead of calling the server.
	 */
	private boolean offlineMode = false;
	/**
	 * True only when the protocol record has FreezeControl equal to 1; saveDelivery then asks for
	 * confirmation before saving without a temperature.
	 */
	private boolean freezeControl = false;
	/**
	 * True only after the user accepts a volume count that differs from the protocol's Packages;
	 * it gives the validate icon the warning colour and makes the justification mandatory on save.
	 */
	private boolean divergent = false;

	// Controles | Parametros customizados
	private Integer imageSizeLimit = null;
	/**
	 * Set by loadDefaultPdfRequirement during construction, always to a number, so saveDelivery
	 * can unbox it: 0 means at least one PDF must be attached, and any other value lets the save
	 * go on without one.
	 */
	private Integer pdfRequired = null;

	// Dados da divergencia
	private Integer claimCode = null;
	/**
	 * claimCode and claimDescription are filled from the divergence dialog and sent as
	 * ClaimRegister and ClaimDescription; both stay null until the dialog returns a result other
	 * than -1.
	 */
	private String claimDescription = null;

	/**
	 * Stays -1 until an online save succeeds, when it becomes 1; an offline save leaves it
	 * unchanged, and getSaveResult exposes it to callers.
	 */
	private int saveResult = -1;
	/**
	 * Sentinel equal to the initial value of saveResult.
	 */
	public final int noValue = -1;

	// Sessao
	Session2 session;

	/**
	 * Initialisation order matters: the debug menu is registered first, initComponents then
	 * creates every button, label, field and the PDF panel, buildLayout places them and creates
	 * the date panel, and the PDF requirement is read last.
	 */
	public DeliveryRegistrationScreen(Session2 session, String tittle)
	{
		super();
		this.setTitle(tittle);
		this.session = session;

		// Mostra o menu debug
		IwMobileApp.getInstance().showDebugMenu(this, 1);

		initComponents();
		buildLayout();
		loadDefaultPdfRequirement();
	}

	/**
	 * Uploads each attached file in insertion order and names page n as trunkName followed by n,
	 * counting from 1; a trunk ending in "_Image_" with two files gives names ending in "_Image_1"
	 * and "_Image_2". The first upload that fails stops the loop and leaves as a ServiceException,
	 * which saveDelivery turns into an offer to save offline.
	 */
	private void uploadPdfPages(LinkedHashMap<String, String> filesPath, Long idProtocol,
			Long referenceId, String trunkName) throws Exception
	{
		// The session token is read once and reused for every page.
		String token = IwMobileApp.getInstance().getActiveService().getAuth().getToken();
		int currentPage = 0;

		for (Map.Entry<String, String> entry : filesPath.entrySet())
		{
			String current = entry.getValue();
			// Incremented before the upload so that page numbering starts at 1.
			currentPage++;
			try
			{
				Map<String, Long> result = IwMobileApp.getInstance().getActiveService()
						.uploadFile(token, idProtocol, referenceId, trunkName + currentPage, current);

				Long uploadId = null;

				// The upload answer is a map, and only the value seen last during iteration is
				// kept as the upload id; an empty map leaves it null, which counts as a failure.
				for (Map.Entry<String, Long> item : result.entrySet())
				{
					uploadId = item.getValue();
				}

				if (uploadId == null)
				{
					// This is caught by the handler below, so it leaves the method as a
					// ServiceException built from this message.
					throw new Exception("Erro ao carregar o arquivo");
				}

			} catch (Exception e)
			{
				// Every branch rethrows as ServiceException. The original message of a non-service
				// exception is kept when it has one.
				if (e instanceof ServiceException)
				{
					throw new ServiceException(((ServiceException) e).getError());
				} else if (e.getMessage() != null)
				{
					throw new ServiceException(new ServiceError(-10, 0, e.getMessage(), e.getMessage()));
				} else
				{
					throw new ServiceException(new ServiceError());
				}
			}
		}
	}

	// /////////////////
	// Metodos diversos
	// /////////////////

	// Passa o valor lido do codigo de barras para o campo e foca o campo de volumes
	private void onBarcodeScanned(String barcodeValue)
	{
		// Error
		if (barcodeValue == null || barcodeValue.length() == 0)
		{
			// A null or empty value stops here and leaves the barcode field untouched; a
			// one-character scan reaches this case after the scanner callback trims it.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "C\u00f3digo de barras inv\u00e1lido.");
			return;
		}

		barcodeField.setText(barcodeValue);
		barcodeField.refresh();
		getContentPane().forceRevalidate();
		// Moves the focus to the volume count, which is the other value validation needs.
		volumesField.requestFocus();
	}

	// Valida o protocolo
	private void validateProtocol()
	{
		Integer volumes, packages;
		RecordSet rs;

		// All three flags start cleared so that a result from an earlier validation cannot carry
		// over; each early return below also leaves protocolValid false.
		freezeControl = false;
		divergent = false;
		offlineMode = false;

		// Valida se o numero do protocolo e o campo Nro Volumes nao estao em branco
		if (barcodeField.getText() == null || barcodeField.getText().trim().length() == 0
				|| volumesField.getText() == null || volumesField.getText().trim().length() == 0)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Fa\u00e7a a leitura do c\u00f3digo de barras do protocolo e preencha o campo N\u00ba de volumes.");
			// The gray icon marks the not-yet-validated state.
			validateButton.setIcon(validateIcon());
			protocolValid = false;
			return;
		}

		// Solicita o protocolo
		rs = requestProtocol();

		// Erro ao validar o protocolo
		if (rs == null)
		{
			// A null set means the lookup failed and the offline offer was declined or never made;
			// for example, a barcode that is not a number makes Long.parseLong fail inside
			// requestProtocol.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					"Erro ao validar o protocolo. Tente novamente em alguns segundos.");
			validateButton.setIcon(validateIcon());
			protocolValid = false;
			return;
		}

		// Nao retornou o protocolo
		if (rs.records.size() == 0)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"N\u00ba de Protocolo inv\u00e1lido, ou N\u00ba do Protocolo n\u00e3o confere com o protocolo do paciente selecionado, ou N\u00ba de Volumes informado n\u00e3o corresponde ao N\u00ba de volumes do protocolo.");
			// An empty set comes from a lookup that returned no match or no rsResult; this case
			// and a rejected divergence both use the red icon from buildValidateIcon.
			validateButton.setIcon(buildValidateIcon());
			protocolValid = false;
			return;
		}

		// Retornou o protocolo
		if (rs.records.size() > 0)
		{
			// Numero de volumes informado
			volumes = Integer.parseInt(volumesField.getText());

			// Numero de volumes cadastrados
			packages = (Integer) rs.records.get(0).get("Packages").getValue();

			// The temperature row is shown whenever the FreezeControl field is present, even when
			// its value is 0 or null; freezeControl is true only for the value 1.
			if (rs.records.get(0).get("FreezeControl") != null)
			{
				freezeControl = rs.records.get(0).get("FreezeControl").getValue() != null
						&& ((Integer) rs.records.get(0).get("FreezeControl").getValue()).intValue() == 1;

				// Exibe o campo para a insercao da temperatura
				temperaturePanel.setVisible(true);
			}

			// Numero de volumes divergente do cadastrado
			if (packages != null && packages.intValue() != volumes.intValue())
			{
				// A null Packages, as in the synthetic offline record, skips this comparison. For
				// example, a protocol with 3 packages and 2 typed volumes asks the user: Yes sets
				// divergent before validateIconColored runs, so the icon takes the warning colour,
				// and No clears the count.
				if (!MessageBox
						.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
								"O n\u00ba de Volumes informado n\u00e3o corresponde ao n\u00ba de volumes do protocolo.\n\nDeseja continuar o registro de entrega mesmo com n\u00ba de volumes divergente ? (s/n)"))
				{
					// Responde NAO
					protocolValid = false;
					divergent = false;
					validateButton.setIcon(buildValidateIcon());
					// Clearing the count makes the user enter it again before the next validation.
					volumesField.setText(null);

				} else
				{
					// Responde SIM
					protocolValid = true;
					divergent = true;
					validateButton.setIcon(validateIconColored());
				}
			} else
			{
				// Only the one-row synthetic answer from requestProtocol carries OFFLINE, and that
				// switches saving to the offline cache; any other answer makes the protocol valid
				// for an online save.
				if (rs.records.size() == 1 && rs.records.get(0).get("OFFLINE") != null)
				{
					offlineMode = true;
					protocolValid = true;
					validateButton.setIcon(validateIconColored());
				} else
				{
					offlineMode = false;
					protocolValid = true;
					validateButton.setIcon(validateIconColored());
				}
			}
		}
	}

	// Busca um arquivo PDF
	private void pickPdfFile()
	{
		ActionListener action = null;
		// The same listener serves both the file chooser and the gallery; the chosen path arrives
		// as the event source, and a path of "." is ignored.
		action = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// O caminho do arquivo escolhido vem na origem do evento
				if (event != null && event.getSource() != null)
				{
					String path = (String) event.getSource();

					if (path != null && !".".equals(path.trim()))
					{
						try
						{
							// Errors from addPdfItem are shown to the user instead of propagating
							// out of the event.
							addPdfItem(path);
						} catch (Exception e)
						{
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
						}
					}
				}
			}
		};
		// When the platform has a file chooser it is opened with a filter on the PDF extension and
		// MIME type; otherwise the gallery picker is opened with the same listener.
		if (FileChooser.isAvailable())
		{
			FileChooser.showOpenDialog(".pdf,application/pdf", action);
		} else
		{
			Application.getInstance().openGallery(action, 0);
		}
	}

	// ////////////////////////////////////////////
	// Montagem do layout estatico das telas
	// ////////////////////////////////////////////

	// Cria a linha de um PDF anexado
	private Panel buildBarcodePanel()
	{
		// Used by addPdfItem as the container for one PDF row, with the open link in the centre
		// and the delete button to the east.
		Panel panel = new Panel(new BorderLayout());
		Style style = panel.getAllStyles();

		Stroke border = new Stroke(2.0F, 2, 0, 1.0F);

		style.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(border));
		style.setPaddingUnit((byte) 2);
		style.setPadding(1, 1, 1, 1);
		style.setFont(Font.create(64, 1, 8));
		style.setBgColor(ColorPalette.SECONDARY);
		style.setFgColor(ColorPalette.PRIMARY);
		style.setBgTransparency(30);
		style.setElevation(40);

		return panel;
	}

	// Monta a linha de preenchimento do numero do protocolo, com label e text fields
	private Panel buildBarcodeRow()
	{
		// Nests the barcode field and the ID label in a bordered panel, then puts the
		// typed-barcode button to the east outside that panel, so only the field area gets the
		// rounded frame.
		Panel mainPanel = null;
		Panel sub = null;
		Style s = null;

		Button2 label = new Button2("C\u00f3digo de Barras ");

		label.getAllStyles().setBorder(Border.createEmpty());
		label.getAllStyles().setPaddingUnit((byte) 2);
		label.getAllStyles().setPadding(0, 0, 3, 0);
		label.getAllStyles().setFont(Font.create(64, 1, 0));
		label.getAllStyles().setFgColor(ColorPalette.ACCENT);

		mainPanel = BorderLayout.centerEastWest(barcodeField, null, idLabel);
		mainPanel.setUIID("Label");

		sub = new Panel(new BorderLayout());

		sub.add("Center", mainPanel);
		sub.add("East", typeButtonPanel);
		sub.setUIID("Label");

		s = mainPanel.getAllStyles();

		Stroke p = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(p));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 0);
		s.setMarginUnit((byte) 2);
		s.setMargin(2, 2, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return sub;
	}

	// Monta a linha da justificativa da divergencia
	private Panel buildDivergenceRow()
	{
		// Same structure as the barcode row: the justification field and the divergence label sit
		// inside the bordered panel, and the button that opens the divergence dialog sits to the
		// east outside it.
		Panel mainPanel = null;
		Style s = null;

		Style divergentLabelStyle = StyleFactory.getInstance().getComponentStyle("Button");
		divergentLabelStyle.setBgColor(ColorPalette.ACCENT);
		divergentLabelStyle.setFgColor(ColorPalette.ACCENT);

		IconFactory.createMaterial('\uE85E', divergentLabelStyle);

		Button2 label = new Button2("Diverg\u00eancia");

		label.getAllStyles().setBorder(Border.createEmpty());
		label.getAllStyles().setPaddingUnit((byte) 2);
		label.getAllStyles().setPadding(0, 0, 3, 0);
		label.getAllStyles().setFont(Font.create(64, 1, 0));
		label.getAllStyles().setFgColor(ColorPalette.ACCENT);

		mainPanel = BorderLayout.centerEastWest(justificationField, null, divergenceLabel);
		mainPanel.setUIID("Label");

		Panel sub = new Panel(new BorderLayout());

		sub.add("Center", mainPanel);
		sub.add("East", manualEntryPanel);
		sub.setUIID("Label");

		s = mainPanel.getAllStyles();

		Stroke m = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(m));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 0);
		s.setMarginUnit((byte) 2);
		s.setMargin(2, 2, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return sub;
	}

	// Gera a linha da entrada de numero de volumes com label e input field
	private Panel buildVolumesRow()
	{
		Panel mainPanel = null;
		Panel sub = null;
		Style s = null;

		// Needs the validateButton built by initComponents; its icon is reset to the gray
		// not-yet-validated state before the button is placed.
		validateButton.setIcon(validateIcon());

		Button2 label = new Button2("Nro de Volumes");

		label.getAllStyles().setBorder(Border.createEmpty());
		label.getAllStyles().setPaddingUnit((byte) 2);
		label.getAllStyles().setPadding(0, 0, 3, 0);
		label.getAllStyles().setFont(Font.create(64, 1, 0));
		label.getAllStyles().setFgColor(ColorPalette.ACCENT);

		mainPanel = BorderLayout.centerEastWest(volumesField, null, volumesLabel);
		mainPanel.setUIID("Label");

		sub = new Panel(new BorderLayout());

		sub.add("Center", mainPanel);
		sub.add("East", validateButton);
		sub.setUIID("Label");

		s = mainPanel.getAllStyles();

		Stroke m = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(m));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 2);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return sub;
	}

	// Gera a linha da entrada de protocolos
	private Panel buildProtocolsRow()
	{
		// A vertical box that holds only the title and the traffic-start button; the rounded
		// border is applied to the outer box.
		Panel headerPanel = null;
		Panel row2 = null;
		Button2 protocolTitle = null;
		Style s = null;

		protocolTitle = new Button2("Protocolos & Volumes");
		s = protocolTitle.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 1, 1);
		s.setAlignment(4);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 0, 1, 1);
		s.setFont(Font.create(64, 1, 0));
		s.setFgColor(ColorPalette.ACCENT);

		headerPanel = new Panel(new BorderLayout());
		headerPanel.add("Center", protocolTitle);
		// the button that opens the traffic start (built in initComponents, placed beside its title)
		headerPanel.add("East", protocolsButton);

		row2 = new Panel(BoxLayout.vertical());
		row2.add(headerPanel);
		row2.setUIID("Label");

		s = row2.getAllStyles();
		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 2);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return row2;
	}

	// Gera a linha da entrada do nome do recebedor
	private Panel buildRecipientRow()
	{
		// The recipient field and its label share one bordered panel with no side button;
		// saveDelivery requires its text to be non-blank.
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		IconFactory.createMaterial('\uE85E', defaultButtonStyle);

		Button2 label = new Button2("Nome do Recebedor");

		label.getAllStyles().setBorder(Border.createEmpty());
		label.getAllStyles().setPaddingUnit((byte) 2);
		label.getAllStyles().setPadding(0, 0, 3, 0);
		label.getAllStyles().setFont(Font.create(64, 1, 0));
		label.getAllStyles().setFgColor(ColorPalette.ACCENT);

		Panel r2 = BorderLayout.centerEastWest(recipientField, null, recipientLabel);
		r2.setUIID("Label");

		Style s = r2.getAllStyles();
		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 2);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return r2;
	}

	// Gera a linha da entrada de temperatura
	private Panel buildTemperatureRow()
	{
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		IconFactory.createMaterial('\uf076', defaultButtonStyle);

		Button2 label = new Button2("Temperatura");

		label.getAllStyles().setBorder(Border.createEmpty());
		label.getAllStyles().setPaddingUnit((byte) 2);
		label.getAllStyles().setPadding(0, 0, 3, 0);
		label.getAllStyles().setFont(Font.create(64, 1, 0));
		label.getAllStyles().setFgColor(ColorPalette.ACCENT);

		Panel r2 = BorderLayout.centerEastWest(temperatureField, null, temperatureLabel);
		r2.setUIID("Label");
		// Hidden until validateProtocol finds a FreezeControl field; buildLayout keeps this panel
		// in temperaturePanel so that it can be shown later.
		r2.setVisible(false);

		Style s = r2.getAllStyles();
		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 2);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return r2;
	}

	// Gera a linha da entrada da data da baixa
	private Panel buildDateRow()
	{
		Panel r2 = null;
		Date d = null;

		// Builds writeOffDate starting at the current date and time; both save paths read it, and
		// saveDelivery refuses to save when its date is null.
		d = new Date();

		Style icoStyle = StyleFactory.getInstance().getComponentStyle("Button");
		icoStyle.setBgColor(ColorPalette.ACCENT);
		icoStyle.setFgColor(ColorPalette.ACCENT);
		Icon calendarIco = IconFactory.createMaterial('\uE916', icoStyle);

		Button2 dateLabel = new Button2("Data da Baixa: ");
		dateLabel.setIcon(calendarIco);

		Style labelStyle = dateLabel.getAllStyles();
		labelStyle.setBorder(Border.createEmpty());
		labelStyle.setPaddingUnit((byte) 2);
		labelStyle.setPadding(0, 0, 0, 1);
		labelStyle.setFont(Font.create(64, 1, 0));
		labelStyle.setFgColor(ColorPalette.ACCENT);

		writeOffDate = new DateTimePanel(d, 0, false, false, false, true);

		r2 = BorderLayout.centerEastWest(writeOffDate, null, dateLabel);
		r2.setUIID("Label");

		Style s = r2.getAllStyles();
		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return r2;
	}

	private Button2 buildIdLabel()
	{
		// Builds the icon label shown beside the barcode field.
		Button2 idLabel = new Button2("ID: ");
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		Icon icon = IconFactory.createMaterial('\uE00A', defaultButtonStyle);

		idLabel.setIcon(icon);

		Style s = idLabel.getAllStyles();
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 1);
		s.setFgColor(ColorPalette.ACCENT);
		s.setFont(Font.create(64, 1, 0));
		idLabel.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
			}
		});

		return idLabel;
	}

	private Button2 buildDivergenceLabel()
	{
		// Builds the icon label shown beside the justification field.
		Button2 divergenceLabel = new Button2("Diverg\u00eancia: ");
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		Icon icon = IconFactory.createMaterial('\uF083', defaultButtonStyle);

		divergenceLabel.setIcon(icon);

		Style s = divergenceLabel.getAllStyles();
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 1);
		s.setFgColor(ColorPalette.ACCENT);
		s.setFont(Font.create(64, 1, 0));
		divergenceLabel.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
			}
		});

		return divergenceLabel;
	}

	// Cria o label para o numero de volumes
	private Button2 buildVolumesLabel()
	{
		Button2 volumesLabel = new Button2("N\u00ba Volumes: ");
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		Icon icon = IconFactory.createMaterial('\uF045', defaultButtonStyle);

		volumesLabel.setIcon(icon);

		Style s = volumesLabel.getAllStyles();
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 1);
		s.setFgColor(ColorPalette.ACCENT);
		s.setFont(Font.create(64, 1, 0));

		return volumesLabel;
	}

	// Cria o label do recebedor
	private Button2 buildRecipientLabel()
	{
		Button2 recipientLabel = new Button2("Recebedor: ");
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		Icon icon = IconFactory.createMaterial('\uE85E', defaultButtonStyle);

		recipientLabel.setIcon(icon);

		Style s = recipientLabel.getAllStyles();
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 1);
		s.setFgColor(ColorPalette.ACCENT);
		s.setFont(Font.create(64, 1, 0));
		recipientLabel.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
			}
		});

		return recipientLabel;
	}

	// Cria o label da temperatura
	private Button2 buildTemperatureLabel()
	{
		Button2 temperatureLabel = new Button2("Temp \u00baC: ");
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);

		Icon icon = IconFactory.createMaterial('\uF045', defaultButtonStyle);

		temperatureLabel.setIcon(icon);

		Style s = temperatureLabel.getAllStyles();
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 1);
		s.setFgColor(ColorPalette.ACCENT);
		s.setFont(Font.create(64, 1, 0));

		return temperatureLabel;
	}

	// Cria o link que abre o PDF anexado
	private Button2 buildPdfLink(Icon icon, final String path)
	{
		// A null icon gives a button with neither icon nor text. Releasing the button passes the
		// stored path to Application.execute to open the file.
		Button2 btn = null;

		if (icon == null)
		{
			btn = new Button2();

		} else
		{
			btn = new Button2(icon);
		}

		btn.addReleaseListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent action)
			{
				Application.getInstance().execute(path);
			}
		});

		return btn;
	}

	private Panel buildPdfPanel()
	{
		// Creates the grid and also stores it in pdfPanel; rows from addPdfItem are added to this
		// grid and removed again by their delete buttons.
		pdfPanel = new Panel(new GridLayout(3, 3));

		pdfPanel.setUIID("Label");
		Style s = pdfPanel.getAllStyles();

		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 0);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		return pdfPanel;
	}

	// Cria a formatacao do campo de texto barcode
	private TextField buildBarcodeField()
	{
		Style s = null;
		TextField barcodeInputField = null;

		barcodeInputField = new TextField();

		s = barcodeInputField.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(3, 3, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);

		barcodeInputField.setHint("Toque para ler um c\u00f3digo...");

		s = barcodeInputField.getHintLabel().getAllStyles();
		s.setFont(Font.create(64, 0, 0));

		// Typing is disabled, so the value comes only from the scanner or the typed-barcode
		// dialog, and both of them go through onBarcodeScanned.
		barcodeInputField.setEditable(false);

		barcodeInputField.addReleaseListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// The scanned value is trimmed and loses its last character before it is passed
				// on, so "12345X" becomes "12345"; a blank or null scan becomes null and a
				// one-character scan becomes empty, and onBarcodeScanned rejects both.
				ComponentFactory.scanBarcode(false, new TextCallback()
				{
					public void onError(String message)
					{
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, message);
					}

					public void onSuccess(String value)
					{
						// Remove o ultimo caractere do valor lido
						value = (value != null && value.trim().length() > 0) ? value.trim()
								.substring(0, value.trim().length() - 1) : null;

						onBarcodeScanned(value);
					}
				});
			}
		});

		// Any change to the barcode text cancels an earlier validation, so saveDelivery asks for a
		// new one after the barcode changes.
		barcodeInputField.addDataChangedListener(new ChangeListener()
		{
			@Override
			public void a(int o, int n)
			{
				validateButton.setIcon(validateIcon());
				protocolValid = false;
			}
		});

		return barcodeInputField;
	}

	// Cria a formatacao do campo de texto justificativa
	private TextField buildJustificationField()
	{
		Style s = null;
		TextField justificationField = null;

		justificationField = new TextField();

		s = justificationField.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(3, 3, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);

		justificationField.setHint("Toque para editar...");

		s = justificationField.getHintLabel().getAllStyles();
		s.setFont(Font.create(64, 0, 0));

		// Typing into the field is disabled; tapping it opens the same divergence dialog as the
		// button beside it.
		justificationField.setEditable(false);

		justificationField.addReleaseListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				openDivergenceDialog();
			}
		});

		return justificationField;
	}

	// Cria o campo de texto para o numero de volumes
	private TextField buildVolumesField()
	{
		Style s = null;
		TextField volumesInputField = null;

		volumesInputField = new TextField("", "", 1, 2);
		s = volumesInputField.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(3, 3, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);

		// Changing the volume count also clears the validation, because validateProtocol compared
		// the count with the protocol's Packages.
		volumesInputField.addDataChangedListener(new ChangeListener()
		{
			@Override
			public void a(int o, int n)
			{
				validateButton.setIcon(validateIcon());
				protocolValid = false;
			}
		});

		return volumesInputField;
	}

	// Cria o campo de texto para recebedor
	private TextField buildRecipientField()
	{
		Style s = null;
		TextField recipientField = null;

		recipientField = new TextField();
		s = recipientField.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(3, 3, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);

		return recipientField;
	}

	// Cria o campo de texto para a temperatura
	private TextField buildTemperatureField()
	{
		Style s = null;
		TextField temperatureField = null;

		// Read by saveDelivery, which parses it as a double when it is non-blank; "4.5" is sent as
		// 4.5 in TempAfter.
		temperatureField = new TextField("", "", 1, 2);
		s = temperatureField.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(3, 3, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);

		return temperatureField;
	}

	// Cria o icone do botao para remover o PDF
	private Icon buildRemoveButton()
	{
		// Icon for the delete button on each PDF row, drawn in the danger colour.
		Icon icon = null;

		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.DANGER);
		style.setFgColor(ColorPalette.DANGER);

		icon = IconFactory.createMaterial('\ue15d', style);

		return icon;
	}

	// Cria o botao para anexar PDF
	private Button2 buildAttachPdfButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon attachIcon = IconFactory.createMaterial('\uE415', defaultButtonStyle);

		// Redimenciona o icone
		attachIcon = attachIcon.scaled(100);

		// Cria o botao
		Button2 btnAttach = new Button2("Anexar PDF", attachIcon);
		btnAttach.getAllStyles().setAlignment(4);
		btnAttach.setTextPosition(2);

		Style nativeStyle = btnAttach.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.white);

		Style pressedStyle = btnAttach.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(Colors.lightGray);
		pressedStyle.setBgColor(Colors.lightGray);

		btnAttach.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnAttach.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Starts the file or gallery pick that ends in addPdfItem.
				pickPdfFile();
			}
		});

		return btnAttach;
	}

	// Botao help
	private Button2 buildHelpButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon helpIcon = IconFactory.createMaterial('\uE8FD', defaultButtonStyle);

		// Redimenciona o icone
		helpIcon = helpIcon.scaled(100);

		// Cria o botao
		Button2 btnHelp = new Button2("Ajuda", helpIcon);
		btnHelp.getAllStyles().setAlignment(4);
		btnHelp.setTextPosition(2);

		Style nativeStyle = btnHelp.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.white);

		Style pressedStyle = btnHelp.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(Colors.lightGray);
		pressedStyle.setBgColor(Colors.lightGray);

		btnHelp.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnHelp.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				showHelp();
			}
		});

		return btnHelp;
	}

	// Cria o botao de protocolos
	private Button buildProtocolsButton()
	{
		// Cria o botao que abre a tela de inicio de trafego
		StyledButton button = new StyledButton("Protocolos");

		Style s = null;
		s = button.getAllStyles();

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(0).stroke(null));

		s.setBgColor(ColorPalette.PRIMARY);
		s.setFgColor(Colors.white);
		s.setBgTransparency(200);
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setAlignment(4);
		s.setFont(Font.create(64, 1, 0));

		// Adiciona o evento a chamada
		button.addClickListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Opens the traffic start screen on top of the current one.
				showTrafficStart();
			}
		});

		return button;
	}

	private Button2 buildSaveButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon saveIcon = IconFactory.createMaterial('\uE161', defaultButtonStyle);

		// Redimenciona o icone
		saveIcon = saveIcon.scaled(100);

		// Cria o botao
		Button2 btnSave = new Button2("Salvar", saveIcon);
		btnSave.getAllStyles().setAlignment(4);
		btnSave.setTextPosition(2);

		Style nativeStyle = btnSave.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.white);

		Style pressedStyle = btnSave.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(Colors.lightGray);
		pressedStyle.setBgColor(Colors.lightGray);

		btnSave.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnSave.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Runs the whole validation-and-save sequence described at saveDelivery.
				saveDelivery();
			}
		});

		return btnSave;
	}

	// Cria o botao para ver a lista de configuracoes
	private Button2 buildSettingsButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon settingsIcon = IconFactory.createMaterial('\ue8b8', defaultButtonStyle);
		settingsIcon = settingsIcon.scaled(100);

		// Cria o botao
		Button2 btnSettings = new Button2("Ajustes", settingsIcon);
		btnSettings.setTextPosition(2);

		Style nativeStyle = btnSettings.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.lightGray);

		Style pressedStyle = btnSettings.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(Colors.lightGray);
		pressedStyle.setBgColor(Colors.lightGray);

		btnSettings.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnSettings.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Forwards the click to the settings handler's own command with the same event;
				// settingsScreen must exist by the first click, which initComponents ensures.
				settingsScreen.getCommand().actionPerformed(evt);
			}
		});

		return btnSettings;
	}

	// Cria o botao para digitar o codigo de barras
	private Button2 buildBarcodeEntryButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon barcodeIcon = IconFactory.createMaterial('\uE312', defaultButtonStyle);

		// Redimenciona o icone
		barcodeIcon = barcodeIcon.scaled(100);

		// Cria o botao
		Button2 btnScan = new Button2("Digitar", barcodeIcon);
		btnScan.getAllStyles().setAlignment(4);
		btnScan.setTextPosition(2);

		Style nativeStyle = btnScan.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.white);

		Style pressedStyle = btnScan.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(Colors.lightGray);
		pressedStyle.setBgColor(Colors.lightGray);

		btnScan.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnScan.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Opens a dialog where the barcode can be typed instead of scanned.
				openBarcodeDialog();
			}
		});

		return btnScan;
	}

	// Cria o o botao para inserir a justificativa da divergencia
	private Button2 buildManualEntryButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setFgColor(ColorPalette.ACCENT);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon manualIcon = IconFactory.createMaterial('\uE312', defaultButtonStyle);

		// Redimenciona o icone
		manualIcon = manualIcon.scaled(100);

		// Cria o botao
		Button2 btnScan = new Button2("Digitar", manualIcon);
		btnScan.getAllStyles().setAlignment(4);
		btnScan.setTextPosition(2);

		Style nativeStyle = btnScan.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.white);

		Style pressedStyle = btnScan.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(Colors.lightGray);
		pressedStyle.setBgColor(Colors.lightGray);

		btnScan.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnScan.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				openDivergenceDialog();
			}
		});

		return btnScan;
	}

	private Button2 buildValidateButton()
	{
		// Define um estilo para o componente
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		// The button starts with the gray icon; validateProtocol later switches to the gray, red,
		// secondary or warning variants as results change.
		defaultButtonStyle.setBgColor(Colors.gray);
		defaultButtonStyle.setFgColor(Colors.gray);
		defaultButtonStyle.setAlignment(4);

		// Cria/define um icone
		Icon validate = IconFactory.createMaterial('\uEF76', defaultButtonStyle);

		// Redimenciona o icone
		validate = validate.scaled(100);

		// Cria o botao
		Button2 btnValidate = new Button2("Validar", validate);
		btnValidate.getAllStyles().setAlignment(4);
		btnValidate.setTextPosition(2);

		Style nativeStyle = btnValidate.getSelectedStyle();
		nativeStyle.setFont(Font.create(64, 0, 8));
		nativeStyle.setFgColor(ColorPalette.ACCENT);
		nativeStyle.setBgColor(Colors.white);

		Style pressedStyle = btnValidate.getPressedStyle();
		pressedStyle.setFont(Font.create(64, 0, 8));
		pressedStyle.setFgColor(ColorPalette.ACCENT);
		pressedStyle.setBgColor(ColorPalette.ACCENT);

		btnValidate.getAllStyles().setAlignment(4);

		// Roteia o evento de click
		btnValidate.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				validateProtocol();
			}
		});

		return btnValidate;
	}

	private Panel buildHeaderPanel()
	{
		Button2 btnOpenTable = null;
		Panel headerPanel = null;
		Style s = null;

		// Cria o cabecalho com a admissao
		btnOpenTable = ComponentFactory.createButton(true, "[ " + this.session.getAdmissionId() + " ] "
				+ this.session.getPatientName(), ColorPalette.PRIMARY);

		// The header shows the admission id in brackets before the patient name, so admission 42
		// gives "[ 42 ] " followed by the name from the session.
		headerPanel = new Panel(BoxLayout.horizontal());

		s = headerPanel.getAllStyles();

		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 1, 1);
		s.setFont(Font.create(64, 1, 8));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);
		s.setElevation(10);

		headerPanel.add(btnOpenTable);

		return headerPanel;
	}

	// ////////////////////////////
	// Iconografia
	// ////////////////////////////

	// Icone do botao validar para protocolo invalido
	private Icon buildValidateIcon()
	{
		// Danger-coloured variant of the validate icon, used when the lookup returned no protocol
		// or the user rejected a divergent count.
		Icon validateIcon = null;

		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(ColorPalette.DANGER);
		defaultButtonStyle.setFgColor(ColorPalette.DANGER);
		defaultButtonStyle.setAlignment(4);

		validateIcon = IconFactory.createMaterial('\uEF76', defaultButtonStyle);
		validateIcon = validateIcon.scaled(100);

		return validateIcon;
	}

	// Busca o protocolo informado para a admissao
	private RecordSet requestProtocol()
	{
		// Looks up the protocol in MatPrintProtocol. Returns null when the call fails and no
		// offline record is made, and an empty set when nothing matches or the answer holds no
		// rsResult. Returns the server rows on success, or one synthetic row with OFFLINE=1 and a
		// null Packages when the user accepts the offline offer.
		RecordSet rsResult = null;
		RecordSet rs = null;

		try
		{
			// A barcode that is not a number throws here; that exception carries a message, so the
			// catch returns null without offering offline mode.
			Long protocolID = Long.parseLong(barcodeField.getText());
			Long admissionID = new Long(session.getAdmissionId());

			rs = new RecordSet();
			Record r = new Record();
			r.add(new DataField("ID", "Long", protocolID));
			r.add(new DataField("IDAdmission", "Long", admissionID));
			rs.add(r);

			HashMap<String, Object> params = null;

			params = new HashMap<String, Object>();
			// Sends an empty input set and a one-row filter that carries both the scanned protocol
			// ID and the session's admission ID.
			params.put("rsInput", new RecordSet());
			params.put("rsFilter", rs);
			params.put("TableName", "MatPrintProtocol");
			params.put("OrderBy", "ID");
			params.put("Security", "0");

			Map<String, RecordSet> result = IwMobileApp
					.getInstance()
					.getActiveService()
					.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);

			// A null answer is turned into a service error so that it gets the same offline offer
			// as a failed call.
			if (result == null)
			{
				throw new ServiceException(new ServiceError());
			}

			// Only the rsResult entry of the answer is used.
			rsResult = (RecordSet) result.get("rsResult");

		} catch (Exception e)
		{
			// Only non-service exceptions with a message skip the offline offer; service errors
			// and exceptions without a message fall through to it.
			if (!(e instanceof ServiceException) && e.getMessage() != null)
			{
				// Returns before the null-to-empty conversion further down, so validateProtocol
				// sees null and reports a failed validation.
				return rsResult;
			}

			String strError = "";

			if (e instanceof ServiceException)
			{
				ServiceException serviceException = (ServiceException) e;

				if (serviceException.getError() != null)
				{
					// A single message is shown as it is; several are joined one per line, leaving
					// out any that contains "bad request" in any letter case; an empty list gives
					// the unknown-error text.
					ArrayList<String> errorList = IwMobileApp.getInstance().getErrorMessages(serviceException);

					if (errorList.size() == 1)
					{
						strError = errorList.get(0);

					} else if (errorList.size() > 1)
					{
						StringBuilder sb = new StringBuilder();
						for (String error : errorList)
						{
							if (error.toLowerCase().indexOf("bad request") == -1)
							{
								sb.append(error + "\n");
							}
						}
						strError = sb.toString();
					} else
					{
						strError = "Erro desconhecido.";
					}

				} else
				{
					strError = "Erro desconhecido.";
				}
			}

			if (strError != null && strError.length() > 0)
			{
				// The error text gets a leading line break, and the offline question follows it
				// directly.
				strError = "\n" + strError;
			}

			if (!MessageBox
					.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
							strError
									+ "Pode haver um problema com a conex\u00e3o de internet. Deseja salvar o registro de protocolo off-line para posterior sincronismo ?"))
			{
				// Declining the offer returns the result still null, which validateProtocol
				// reports as a failed validation.
				return rsResult;
			}

			// The OFFLINE field is what validateProtocol looks for to switch to offline saving.
			DataField idField = new DataField("OFFLINE", "Integer", Integer.valueOf(1));
			Record r = new Record();
			r.add(idField);
			// no volume count to compare: validateProtocol reads Packages before it looks for OFFLINE
			r.add(new DataField("Packages", "Integer", null));
			rsResult = new RecordSet();
			rsResult.add(r);
		}

		// Null here only after a normal call whose answer had no rsResult; an empty set makes
		// validateProtocol report an invalid protocol rather than a failure.
		if (rsResult == null)
		{
			rsResult = new RecordSet();
		}

		return rsResult;
	}

	// Icone do botao validar no estado inicial
	private Icon validateIcon()
	{
		// Gray variant for the not-yet-validated state, used by the field listeners, the barcode
		// dialog and the early failures in validateProtocol.
		Icon validateIcon = null;

		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");
		defaultButtonStyle.setBgColor(Colors.gray);
		defaultButtonStyle.setFgColor(Colors.gray);
		defaultButtonStyle.setAlignment(4);

		validateIcon = IconFactory.createMaterial('\uEF76', defaultButtonStyle);
		validateIcon = validateIcon.scaled(100);

		return validateIcon;
	}

	// Icone do botao validar para protocolo validado
	private Icon validateIconColored()
	{
		Icon validateIcon = null;

		// Reads divergent at the time of the call, so callers must set it first: the warning
		// colour is used for an accepted divergence, and the secondary colour for a normal or
		// offline validation.
		Style defaultButtonStyle = StyleFactory.getInstance().getComponentStyle("Button");

		// Alerta de divergencia
		if (divergent)
		{
			defaultButtonStyle.setBgColor(ColorPalette.WARNING);
			defaultButtonStyle.setFgColor(ColorPalette.WARNING);

		} else
		{
			defaultButtonStyle.setBgColor(ColorPalette.SECONDARY);
			defaultButtonStyle.setFgColor(ColorPalette.SECONDARY);
		}

		defaultButtonStyle.setAlignment(4);

		validateIcon = IconFactory.createMaterial('\uEF76', defaultButtonStyle);
		validateIcon = validateIcon.scaled(100);

		return validateIcon;
	}

	// /////////////////////////////////////
	// Montagem do layout das telas
	// /////////////////////////////////////

	private void buildLayout()
	{
		Panel content = null;
		Panel panel1 = null;
		Panel row1 = null;
		Panel row2 = null;
		Panel row3 = null;
		Panel row4 = null;
		Panel row6 = null;
		Panel row7 = null;
		Panel row8 = null;
		Panel footer = null;

		// Needs every component from initComponents; it also creates temperaturePanel and, through
		// buildDateRow, writeOffDate.
		this.setLayout(new BorderLayout());

		// Monta o painel central
		content = new Panel(BoxLayout.verticalFlow());
		// The content box scrolls horizontally and not vertically, and the screen below is set the
		// same way.
		content.setScrollableX(true);
		content.setScrollableY(false);

		panel1 = new Panel(BoxLayout.vertical());

		// Monta as linhas
		row1 = buildHeaderPanel();
		row2 = buildBarcodeRow();
		row3 = new Panel(new BorderLayout());
		row3.add("Center", buildVolumesRow());
		row4 = buildRecipientRow();
		temperaturePanel = buildTemperatureRow();
		row6 = buildDateRow();
		row7 = buildDivergenceRow();
		row8 = buildProtocolsRow();

		// Monta o layout
		panel1.add(row1).add(row2).add(row3).add(row4).add(temperaturePanel).add(row6).add(row7).add(row8);

		// Adiciona o painel de formulario
		content.add(panel1);

		// Habilita a rolagem do painel de PDFs
		pdfPanel.setScrollableX(true);
		pdfPanel.setScrollableY(true);

		// A second vertical box, held in the same variable, places the PDF panel below the form
		// rows.
		panel1 = new Panel(BoxLayout.vertical());
		panel1.add(pdfPanel);

		content.add(panel1);

		// Adiciona os botoes
		footer = new Panel(new BorderLayout());
		Border spaceBottom = Border.createLine(1, Colors.lightGray);
		Border spaceOther = Border.createEmpty();

		Border spaceFooter = Border.createCompound(spaceBottom, spaceOther, spaceOther, spaceOther);

		footer.getAllStyles().setBorder(spaceFooter);
		footer.getAllStyles().setMarginUnit((byte) 2);
		footer.getAllStyles().setMargin(0, 0, 3, 3);

		// Monta a barra de botoes
		Panel buttonBar = new Panel(new GridLayout(1, 4));
		Style s = buttonBar.getAllStyles();
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 1, 3, 3);

		// Footer buttons from left to right in the one-row grid: attach PDF, save, help, settings.
		buttonBar.addComponent(attachPdfButton);
		buttonBar.addComponent(saveButton);
		buttonBar.addComponent(helpButton);
		buttonBar.addComponent(settingsButton);

		// Abas de botoes
		footer.addComponent("Center", buttonBar);

		// Adiciona a area central e rodape
		addComponent("Center", content);
		addComponent("South", footer);

		// Rolagem
		setScrollableX(true);
		setScrollableY(false);
	}

	// Adiciona um PDF na lista de anexos
	final void addPdfItem(final String path) throws Exception
	{
		// Adds a row with an open link and a delete button to pdfPanel, and records the path in
		// pdfFiles. pdfFiles is created on first use and keeps insertion order for upload page
		// numbering. Key and value are both the path, so adding the same path again adds a second
		// row but keeps one map entry, and deleting either row removes that entry.
		Style style = null;

		style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.DANGER);
		style.setFgColor(ColorPalette.DANGER);

		Button2 item = buildPdfLink(IconFactory.createMaterial('\uE415', style).scaled(96), path);

		if (item != null)
		{
			if (pdfFiles == null)
			{
				pdfFiles = new LinkedHashMap<String, String>();
			}

			// Adiciona o link
			final Panel row = buildBarcodePanel();

			Icon deleteButton = buildRemoveButton();

			// Botao para remover o arquivo
			Button2 btnDelete = ComponentFactory.createButton(true, "", ColorPalette.PRIMARY);
			btnDelete.setIcon(deleteButton);
			btnDelete.addReleaseListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent event)
				{
					// After confirmation both the map entry and the row are removed, and the panel
					// is revalidated so the gap closes.
					if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
							"Deseja remover este arquivo ?"))
					{
						pdfFiles.remove(path);
						pdfPanel.removeComponent(row);
						pdfPanel.revalidate();
					}
				}
			});

			row.add("East", btnDelete);
			row.add("Center", item);

			// Adiciona os componentes
			pdfPanel.add(row);
			pdfPanel.revalidate();

			// Adiciona na lista de PDFs
			pdfFiles.put(path, path);
		}
	}

	/**
	 * Carrega o parametro customizado com o flag de obrigatoriedade de ter algum documento pdf
	 * anexado
	 */
	private void loadDefaultPdfRequirement()
	{
		try
		{
			// Reads the system parameter with a default of "0"; a value that does not parse, or
			// any lookup error, also gives 0, which makes saveDelivery require a PDF. A value of
			// "1" gives 1 and lets a save go on with no attachment.
			this.pdfRequired = Integer.parseInt(CacheManager.getSystemParameter(this.session,
					"IWMOBILE_CTRPROTOC_PDF_NOTREQ", "0"));

		} catch (Exception e)
		{
			this.pdfRequired = 0;
		}

		System.gc();
	}

	private void initComponents()
	{
		// The builders here touch other fields only inside listeners, so their order among
		// themselves is free; buildLayout, which reads the fields directly, must come after them.
		attachPdfButton = buildAttachPdfButton();
		saveButton = buildSaveButton();
		helpButton = buildHelpButton();

		settingsButton = buildSettingsButton();

		settingsScreen = new SettingsHandler();
		protocolsButton = buildProtocolsButton();

		typeButtonPanel = buildBarcodeEntryButton();
		manualEntryPanel = buildManualEntryButton();
		validateButton = buildValidateButton();

		idLabel = buildIdLabel();
		volumesLabel = buildVolumesLabel();
		temperatureLabel = buildTemperatureLabel();
		recipientLabel = buildRecipientLabel();
		divergenceLabel = buildDivergenceLabel();

		barcodeField = buildBarcodeField();
		volumesField = buildVolumesField();
		temperatureField = buildTemperatureField();
		recipientField = buildRecipientField();
		justificationField = buildJustificationField();

		pdfPanel = buildPdfPanel();

		// The parameter query runs during construction, before the screen is shown.
		loadPdfSizeParameter();
	}

	/**
	 * Carrega o parametro customizado que define o limite de tamanho da imagem do protocolo. Em
	 * caso de erro na consulta, o limite padrao de 1024 e usado
	 */
	private void loadPdfSizeParameter()
	{
		// Filtro
		RecordSet rs = new RecordSet();
		// Filters IFRPARAMETER by NAME. Each matching row whose value is not null, "." or "0"
		// overwrites imageSizeLimit, so the last such row wins, and without one the limit stays
		// null. Any exception, including a non-numeric value, sets 1024 instead: "2048" gives 2048
		// and "abc" gives 1024.
		DataField name = new DataField("NAME", "String", "SYS_MOBILE_IMAGE_PROTOCOL_SIZE");
		Record r = new Record();
		r.add(name);
		rs.add(r);

		Map<String, Object> params = null;
		params = new HashMap<String, Object>();
		params.put("TableName", "IFRPARAMETER");
		params.put("rsFilter", rs);
		params.put("rsInput", new RecordSet());
		params.put("OrderBy", "NAME");
		params.put("Security", 0);

		String context = "BOGetDpcExec";
		String central = "MtsGetExeDpcTable";
		String operation = "GetRecord";

		try
		{
			// The call goes through the session rather than the active service used elsewhere in
			// this screen.
			RecordSet resultSet = (RecordSet) this.session.call(context, central, operation, params)
					.get("rsResult");

			if (resultSet != null && !resultSet.records.isEmpty())
			{
				Iterator<Record> it = resultSet.records.iterator();

				while (it.hasNext())
				{
					Record record = it.next();
					String paramValue = record.get("PARAMVALUE").getString();

					if (record.get("NAME").getString().equalsIgnoreCase(
							"SYS_MOBILE_IMAGE_PROTOCOL_SIZE") && paramValue != null
							&& !paramValue.equals(".") && !paramValue.equals("0"))
					{
						this.imageSizeLimit = new Integer(Integer.parseInt(paramValue));
					}
				}
			}

		} catch (Exception e)
		{
			// Media padrao limite de tamanho
			this.imageSizeLimit = new Integer(1024);
		}
	}

	/**
	 * Stores the current form in the offline cache and returns the cache item. It returns null on
	 * any exception, such as a non-numeric barcode or volume count or a failure inside
	 * addDelivery, and callers then show an error. The patient protocol id is passed as -1, a
	 * missing claim code also becomes -1, and the write-off date goes in milliseconds.
	 */
	private DeliveryItem saveOffline()
	{
		DeliveryItem item = null;

		try
		{
			// Instancia do cache
			OfflineCache cache = OfflineCache.getInstance();

			String pdfName;

			// Lista de nomes dos arquivos
			HashMap<String, String> pdfNames = new HashMap<String, String>();

			// Each PDF path goes in as both key and value, so the cache receives the same paths
			// the online upload would use.
			if (pdfFiles != null)
			for (Map.Entry<String, String> entry : pdfFiles.entrySet())
			{
				pdfName = entry.getValue();
				pdfNames.put(pdfName, pdfName);
			}

			int claim = (this.claimCode == null) ? -1 : this.claimCode.intValue();

			// Id da admissao
			String idAdmission = new Long(this.session.getAdmissionId()).toString();

			// Id do profissional
			String idProfessional = new Long(this.session.getProfessionalId()).toString();

			// Protocolo
			Long idProtocol = Long.parseLong(barcodeField.getText());
			long date = writeOffDate.getDate().getTime();
			long idPatientProtocol = -1;
			int volumeCount = Integer.parseInt(volumesField.getText());
			String recipientName = recipientField.getText();

			item = cache.addDelivery(idPatientProtocol, idProtocol.longValue(), date, volumeCount,
					claim, idAdmission, idProfessional, recipientName, this.claimDescription,
					pdfNames);

		} catch (Exception e)
		{
			item = null;
		}

		return item;
	}

	// //////////////////////////
	// Dialogs
	// //////////////////////////

	/**
	 * Exibe a tela de ajuda
	 */
	private void showHelp()
	{
		// Shows fixed instructions in a message dialog; the back command is set after the dialog
		// is shown and returns to the screen that was current before it.
		try
		{
			final Screen current = Application.getInstance().getCurrent();

			final MessageDialog dialog = new MessageDialog(this.session, "Ajuda");
			dialog.setText("Voc\u00ea dever\u00e1 instalar um aplicativo de escaneamento de documentos em "
					+ "PDF no seu dispositivo (Ex.: Scan PDF).\n"
					+ "Utilize esse aplicativo para escanear as imagens dos volumes sendo "
					+ "entregues antes da abertura dos mesmos.\n"
					+ "Ap\u00f3s a abertura e poss\u00edvel confer\u00eancia pelo respons\u00e1vel no "
					+ "domic\u00edlio o mesmo dever\u00e1 assinar / rubricar todas as p\u00e1ginas do "
					+ "'Protocolo Impresso'.\n"
					+ "Utilize novamente o aplicativo de escaneamento de documentos para PDF "
					+ "para gravar as imagens de todas as p\u00e1ginas do protocolo assinado.\n"
					+ "Utilize o bot\u00e3o Anexar PDF para lan\u00e7ar os PDF's escaneados na \u00e1rea de "
					+ "trabalho e toque no bot\u00e3o 'Salvar'.");
			dialog.show();

			String backButtonName = translate("TT_Back");
			dialog.setBackCommand(new Action(backButtonName)
			{
				public void actionPerformed(ActionEvent e)
				{
					current.showBack();
				}
			});

		} catch (Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Exibe a tela de inicio de trafego
	 */
	private void showTrafficStart()
	{
		// The previous screen is captured before the new one is shown, so both the back command
		// and the error path can return to it; a failure to build or show the screen is printed
		// and sends the user back.
		final Screen current = Application.getInstance().getCurrent();
		String backButtonName = translate("TT_Back");

		Action backAction = new Action(backButtonName)
		{
			public void actionPerformed(ActionEvent e)
			{
				current.showBack();
			}
		};

		try
		{
			Screen ts = new TrafficStartPanel(session, "In\u00edcio de Tr\u00e1fego");
			ts.setBackCommand(backAction);
			ts.show();

		} catch (Exception e)
		{
			e.printStackTrace();
			current.showBack();
		}
	}

	/**
	 * Exibe o dialogo de divergencia
	 */
	private void openDivergenceDialog()
	{
		final Screen current = Application.getInstance().getCurrent();

		// The dialog is seeded with the current claim code and text, so reopening it edits the
		// earlier choice.
		final ClassificationDialog dialog = new ClassificationDialog(this.session, "Registrar diverg\u00eancia", this.claimCode, this.claimDescription);
		dialog.show();

		String backButtonName = IwMobileApp.getInstance().localize("TT_Back");
		dialog.setBackCommand(new Action(backButtonName)
		{
			public void actionPerformed(ActionEvent e)
			{
				// A result of -1 leaves the stored claim untouched. Any other result copies the
				// classification id and the free text even when the classification text is empty,
				// and in that case the justification field keeps its previous text.
				if (dialog.getResult() != -1)
				{
					claimCode = dialog.getClassificationId();
					claimDescription = dialog.getText();

					if (dialog.getClassificationText() != null
							&& dialog.getClassificationText().length() > 0)
					{
						justificationField.setText(dialog.getClassificationText());
					}
				}

				current.showBack();
			}
		});
	}

	/**
	 * Dialogo para digitacao do codigo de barras
	 */
	private void openBarcodeDialog()
	{
		// Lets the barcode be typed; unlike the scanner path, the typed text reaches
		// onBarcodeScanned untrimmed and keeps its last character.
		final Dialogs dialog = new Dialogs(BoxLayout.vertical());

		final TextField barcodeScan = new TextField();
		Style s = barcodeScan.getAllStyles();

		s.setBorder(Border.createEmpty());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);

		barcodeScan.setHint("Digite o c\u00f3digo de barras...");
		s = barcodeScan.getHintLabel().getAllStyles();
		s.setFont(Font.create(64, 0, 0));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 1, 1);
		barcodeScan.setEditable(true);

		final StyledButton ok = new StyledButton("Ok");
		s = ok.getAllStyles();

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(0).stroke(null));

		s.setBgColor(ColorPalette.PRIMARY);
		s.setFgColor(Colors.white);
		s.setBgTransparency(200);
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setAlignment(4);
		s.setFont(Font.create(64, 1, 0));

		final StyledButton cancel = new StyledButton("Voltar");

		s = cancel.getAllStyles();
		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(0).stroke(null));

		s.setBgColor(ColorPalette.PRIMARY);
		s.setFgColor(Colors.white);
		s.setBgTransparency(200);
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 1, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setAlignment(4);
		s.setFont(Font.create(64, 1, 0));

		cancel.setBackButton(true);

		ok.addClickListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Ok on a blank entry clears the barcode and the validation instead of showing an
				// error; in either case the dialog closes.
				if (barcodeScan.getText() == null || barcodeScan.getText().trim().length() <= 0)
				{
					barcodeField.setText("");
					validateButton.setIcon(validateIcon());
					protocolValid = false;
					dialog.dispose();
				} else
				{
					onBarcodeScanned(barcodeScan.getText());
					dialog.dispose();
				}

			}
		});

		cancel.addClickListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				dialog.dispose();
			}
		});

		Panel row = new Panel(BoxLayout.horizontal());
		row.setUIID("Label");

		s = row.getAllStyles();
		Stroke bo = new Stroke(2.0F, 2, 0, 1.0F);

		s.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(bo));
		s.setPaddingUnit((byte) 2);
		s.setPadding(0, 0, 0, 0);
		s.setMarginUnit((byte) 2);
		s.setMargin(1, 1, 1, 1);
		s.setBgColor(ColorPalette.SECONDARY);
		s.setFgColor(ColorPalette.PRIMARY);
		s.setBgTransparency(30);

		row.add(barcodeScan);

		Panel row2 = new Panel(new BorderLayout());

		Panel group = new Panel(new GridLayout(1, 2));

		group.addComponent(ok);
		group.addComponent(cancel);

		row2.addComponent("Center", group);

		dialog.add(row);

		dialog.add(row2);

		// The dialog is shown only after both rows and all listeners are in place.
		dialog.show();
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure with a message: validation
	 * done, justification for a divergence, required fields, the PDF requirement, and then an
	 * optional temperature confirmation. It then saves offline when validation fell back to
	 * offline, or uploads the PDFs and sends one UpdPrintProtocol record; a service error in the
	 * online path leads to an offer to save offline.
	 */
	private void saveDelivery()
	{
		Long idProtocol = null;

		try
		{
			// /////////////////////
			// Fase 1 - Validacao //
			// /////////////////////

			// Protocolo nao eh valido para gravacao
			if (!protocolValid)
			{
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"Fa\u00e7a a valida\u00e7\u00e3o do protocolo antes de continuar.");
				return;
			}

			// Protocolo possui divergencia mas a justificativa nao foi informada
			if (divergent && (justificationField.getText().trim().length() == 0))
			{
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"Informe a justificativa para a diverg\u00eancia antes de continuar.");
				return;
			}

			// Protocolo nao pode ficar em branco
			if (barcodeField.getText() == null || barcodeField.getText().trim().length() == 0
					|| volumesField.getText() == null || volumesField.getText().trim().length() == 0
					|| recipientField.getText() == null || recipientField.getText().trim().length() == 0
					|| writeOffDate.getDate() == null)
			{
				MessageBox
						.show(MessageType.INFORMATION, DialogOptions.OK,
								"Fa\u00e7a a leitura do c\u00f3digo de barras do protocolo e preencha os campos N\u00ba de volumes, Nome do recebedor e Data da baixa.");
				return;
			}

			// Registro de conferencia sem nenhum documento
			if ((pdfFiles == null || pdfFiles.size() == 0) && this.pdfRequired.intValue() == 0)
			{
				MessageBox
						.show(MessageType.INFORMATION, DialogOptions.OK,
								"Para continuar, \u00e9 obrigat\u00f3rio anexar pelo menos um documento de protocolo.");
				return;
			}

			// Controle de temperatura e temperatura nao informada
			if (freezeControl && temperatureField.getText().trim().length() == 0)
			{
				if (!MessageBox
						.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
								"Existem materiais sendo entregues que exigem controle de temperatura. Informe a temperatura no momento da entrega.\n\nDeseja continuar sem informar a temperatura ? (s/n)"))
				{
					// Nao salva pois a temperatura nao foi informada
					return;
				}
			}

			// ///////////////////
			// Fase 2 - Salvar //
			// ///////////////////

			// Id do protocolo
			idProtocol = Long.parseLong(barcodeField.getText());

			// Modo offline
			if (offlineMode)
			{
				// On success it leaves through the current screen's back command, called with a
				// null event.
				DeliveryItem deliveryResult = saveOffline();

				// Deu erro
				if (deliveryResult == null)
				{
					MessageBox
							.show(MessageType.ERROR, DialogOptions.OK,
									"N\u00e3o foi poss\u00edvel salvar realizar o registro off-line. Verifique se este protocolo j\u00e1 existe na lista de protocolos off-line e efetue o sincronismo.");
					return;

				} else
				{
					MessageBox
							.show(MessageType.INFORMATION, DialogOptions.OK,
									"Protocolo salvo em mem\u00f3ria com sucesso. Fa\u00e7a o sincronismo off-line posteriormente para efetivar o registro.");
					Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
					return;
				}
			}

			// Gera o resultset do material
			RecordSet rsResult = new RecordSet();

			// Envia os PDF's para o servidor
			if (pdfFiles != null)
			{
				// Upload names follow MatDeliveryCtr_IDProtocol_<id>_Image_<page>, so protocol 123
				// with two PDFs gives ..._123_Image_1 and ..._123_Image_2. The PDFs go up before
				// the record, so a failed upload stops the save before any record is sent.
				String trunkCode = "MatDeliveryCtr_IDProtocol_" + idProtocol + "_Image_";

				// PDF
				uploadPdfPages(pdfFiles, idProtocol, new Long(20), trunkCode);
			}

			///////////////////////////////////////////////////////////////
			// Monta o result set //
			///////////////////////////////////////////////////////////////
			DataField f0 = new DataField("ID", "Long", idProtocol);

			// Parses the volume count again; the checks above made sure it is not blank.
			DataField f1 = new DataField("PackagesDelivered", "Integer",
					Integer.valueOf(Integer.parseInt(volumesField.getText())));

			DataField f2 = new DataField("WriteOff", "Integer", new Integer(1));

			DataField f3 = new DataField("WriteOffDate", "Date", writeOffDate.getDate());

			DataField f4 = new DataField("IDProfWriteoff", "Long", new Long(session.getProfessionalId()));

			DataField f5 = new DataField("ReceivedName", "String", recipientField.getText());

			// When no divergence was recorded, the claim fields carry null values.
			DataField f6 = new DataField("ClaimRegister", "Integer", this.claimCode);

			DataField f7 = new DataField("ClaimDescription", "String", this.claimDescription);

			DataField f8 = new DataField("IWMobile", "Integer", new Integer(1));

			// Monta o record
			Record record = new Record();

			record.add(f0);
			record.add(f1);
			record.add(f2);
			record.add(f3);
			record.add(f4);
			record.add(f5);
			record.add(f6);
			record.add(f7);
			record.add(f8);

			// Temperatura informada
			if (temperatureField.getText().trim().length() > 0)
			{
				// Parsed only when non-blank; text that is not a valid double throws a non-service
				// exception and ends in the generic error message, without the offline offer.
				DataField f9 = new DataField("TempAfter", "Double",
						Double.valueOf(Double.parseDouble(temperatureField.getText())));
				record.add(f9);
			}

			rsResult.add(record);

			// The record travels as rsInput, the only parameter of the update call.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("rsInput", rsResult);

			Map<String, RecordSet> result = IwMobileApp
					.getInstance()
					.getActiveService()
					.execute("BOSetMatExec", "MtsSetExeMaterial", "UpdPrintProtocol", params);
			// A null answer is reported as a failure without the offline offer, unlike a thrown
			// service error.
			if (result == null)
			{
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						"N\u00e3o foi poss\u00edvel salvar o protocolo. Tente novamente.");
				return;
			}

			// An answer without rsResult, or with an empty one, counts as success; only the first
			// row is checked for an ERROR field.
			if (result.containsKey("rsResult"))
			{
				RecordSet rs = (RecordSet) result.get("rsResult");

				if (rs != null && rs.records.size() > 0)
				{
					if (rs.records.get(0).get("ERROR") != null)
					{
						MessageBox.show(MessageType.ERROR, DialogOptions.OK,
								"N\u00e3o foi poss\u00edvel salvar o protocolo. Tente novamente.");
						return;
					}
				}
			}

			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Protocolo salvo com sucesso.");

			// Set only here, so an offline save never marks the result.
			this.saveResult = 1;

			// Leaves this screen through the current screen's back command.
			Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);

		} catch (Exception e)
		{
			// Service errors, including rethrown upload failures, get the same message building as
			// in requestProtocol, followed by the offer to save offline.
			if (e instanceof ServiceException)
			{
				ServiceException serviceException = (ServiceException) e;

				// Stays the unknown-error text when there is no error object or the message list
				// is empty.
				String strError = "Erro desconhecido.";

				if (serviceException.getError() != null)
				{
					ArrayList<String> errorList = IwMobileApp.getInstance().getErrorMessages(serviceException);

					if (errorList.size() == 1)
					{
						strError = errorList.get(0);

					} else if (errorList.size() > 1)
					{
						StringBuilder sb = new StringBuilder();
						for (String error : errorList)
						{
							if (error.toLowerCase().indexOf("bad request") == -1)
							{
								sb.append(error + "\n");
							}
						}
						strError = sb.toString();
					}
				}

				if (strError != null && strError.length() > 0)
				{
					strError = "\n" + strError;
				}

				if (!MessageBox
						.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
								strError
										+ "Pode haver um problema com a conex\u00e3o de internet. Deseja salvar o registro de protocolo off-line para posterior sincronismo ?"))
				{
					return;
				}

				// Falls back to the offline path with the form as it stands, including all
				// attached PDF paths.
				DeliveryItem deliveryResult = saveOffline();

				// Deu erro
				if (deliveryResult == null)
				{
					MessageBox
							.show(MessageType.ERROR, DialogOptions.OK,
									"N\u00e3o foi poss\u00edvel salvar realizar o registro off-line. Verifique se este protocolo j\u00e1 existe na lista de protocolos off-line e efetue o sincronismo.");

				} else
				{
					MessageBox
							.show(MessageType.INFORMATION, DialogOptions.OK,
									"Protocolo salvo em mem\u00f3ria com sucesso. Fa\u00e7a o sincronismo off-line posteriormente para efetivar o registro.");
					Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				}

			} else
			{
				// Other exceptions, such as a bad number in a field, show their own message in
				// brackets.
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						"N\u00e3o foi poss\u00edvel salvar o protocolo. \n\n[" + e.getMessage() + "]");
			}
		}
	}

	// Valor retornado do status
	public int getSaveResult()
	{
		// Returns 1 after a successful online save and -1 otherwise.
		return this.saveResult;
	}
}
