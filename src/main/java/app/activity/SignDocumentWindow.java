/*
 * Builds a screen of action buttons for one document record and supplies the static handlers that
 * act on it: opening the original or signed PDF, signing it on the server, and uploading a signed
 * PDF file the user picks. The button set depends on LoginScreen.isCurrentServerLocked(), and only
 * the locked case adds the sign and help buttons. The handlers share the document record, whose
 * IDPDFORIG and IDPDFSIGNED values gate each action: download, sign and upload need an original
 * PDF id, and signPdf and uploadSignedPdf refuse once a signed id is set. Downloads are written
 * under the app home path and handed to Application.execute. uploadSignedPdf only opens a picker,
 * while onSignedPdfChosen takes a path from an event's source, checks its extension and sends it
 * through sendSignedPdf.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.MultipartRequest;
import api.Session2;
import app.admission.BaseScreen;
import app.admission.LoginScreen;
import app.caretaker.CaretakerSession;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.ComponentFactory;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.ServerConfig;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import filechooser.FileChooser;
import storage.FileStore;
import ui.Application;
import ui.Stroke;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import events.ActionEvent;
import events.ActionListener;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SignDocumentWindow extends BaseScreen {


	/**
	 * Only used to build the close control.
	 */
	private ComponentFactory2 buttonFactory = new ComponentFactory2();
	/**
	 * These four values are passed to setMargin in every ActionButton, in the order marginX,
	 * marginY, buttonWidth, buttonHeight.
	 */
	private final int buttonWidth = 80;
	private final int buttonHeight = 80;
	private final int marginX = 5;
	private final int marginY = 5;
	private final int rowHeight = 110;

	/**
	 * Set to true only by signPdf after the server returns a signed PDF id, and read through
	 * isSignedUploaded.
	 */
	boolean signedUploaded = false;

	private Session2 entity  = null;
	/**
	 * Record whose ID, IDPDFORIG and IDPDFSIGNED fields the handlers read; signPdf writes the new
	 * signed id back into IDPDFSIGNED so later checks see it.
	 */
	Record document = null;

	public SignDocumentWindow(Session2 entity, Record document) {
		super("Documento Assinado");

		this.entity = entity;
		this.document = document;

		// The 1 by 1 grid holds exactly one component, the button box added below.
		setLayout(new GridLayout(1,1));

		// When the current server is not locked, the sign and help buttons are left out; the other
		// three actions, a blank spacer and close keep the same order.
		if (!LoginScreen.isCurrentServerLocked()) {

			add(BoxLayout.enclose(
					createViewSignedButton(),   // 1. Visualizar PDF Assinado
					createDownloadButton(),     // 2. Baixar PDF para Assinar
					createLoadSignedButton(),   // 3. Carregar PDF Assinado
					new Button2(" "),  // espaçador
					createCloseButton()         // 5. Fechar
			));

		} else {

			// Here the sign button comes first and help sits just before the spacer, so the four
			// actions appear in the same order as the options described in showHelp's text.
			add(BoxLayout.enclose(
					createSignButton(),         // 0. Assinar PDF
					createViewSignedButton(),   // 1. Visualizar PDF Assinado
					createDownloadButton(),     // 2. Baixar PDF para Assinar
					createLoadSignedButton(),   // 3. Carregar PDF Assinado
					createHelpButton(),         // 4. Ajuda
				new Button2(" "),  // espaçador
					createCloseButton()         // 5. Fechar
			));
			
		}

	}

	// 2.2 - DOWNLOAD ORIGINAL BUTTON
	private ActionButton createDownloadButton () {

		// configura a cor do icone do botão
		Style style = StyleFactory.getInstance().getStyle("Button");
		// The text and icon colour are set before the icon is built from this style.
		style.setColor(ColorPalette.colorDarkGreenAlt);
		style.setIconColor(ColorPalette.colorDarkGreenAlt);

		DownloadPdfButton button = new DownloadPdfButton(
			this, "Baixar PDF para Assinar", 
			IconFactory.createIcon('\ue873', style));
		button.addActionListener(ChangeClickListener.create(this));
		// performAction is called once here while the screen is being built, before the button is
		// added to the layout.
		button.performAction();

		return button;

	}


	// criar botão de ajuda
	private ActionButton createHelpButton () {

		// configura a cor do icone do botão
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setColor(ColorPalette.colorDarkGreenAlt);
		style.setIconColor(ColorPalette.colorDarkGreenAlt);

		HelpButton button = new HelpButton(
			this, "Ajuda", 
			IconFactory.createIcon('\ue887', style));
		// Unlike every other button on this screen, this listener is obtained without passing this
		// window.
		button.addActionListener(DefaultListener.getInstance());
		button.performAction();

		return button;

	}



	// 1.3 - SIGN PDF BUTTON
	private ActionButton createSignButton () {

		// configura a cor do icone do botão
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setColor(ColorPalette.colorDarkGreenAlt);
		style.setIconColor(ColorPalette.colorDarkGreenAlt);

		SignPdfButton button = new SignPdfButton(
			this, "Assinar PDF", 
			IconFactory.createIcon('\ue90d', style));
		// This button is created only in the locked-server layout.
		button.addActionListener(SimpleActionForwarder.create(this));
		button.performAction();

		return button;

	}

	// 3 - LOAD SIGNED BUTTON
	private ActionButton createLoadSignedButton () {

		// configura a cor do icone do botão
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setColor(ColorPalette.colorDarkGreenAlt);
		style.setIconColor(ColorPalette.colorDarkGreenAlt);

		// Uses the same icon glyph as the download and view buttons, so only the label tells these
		// three apart.
		LoadSignedPdfButton button = new LoadSignedPdfButton(
			this, "Carregar PDF Assinado", 
			IconFactory.createIcon('\ue873', style));
		button.addActionListener(DelegatingListener.create(this));
		button.performAction();

		return button;

	}

	// 2.1 - VIEW SIGNED BUTTON
	private ActionButton createViewSignedButton () {

		// configura a cor do icone do botão
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setColor(ColorPalette.colorDarkGreenAlt);
		style.setIconColor(ColorPalette.colorDarkGreenAlt);

		ViewSignedPdfButton button = new ViewSignedPdfButton(
			this, "Visualizar PDF Assinado", 
			IconFactory.createIcon('\ue873', style));
		button.addActionListener(RefreshClickListener.create(this));
		button.performAction();

		return button;

	}

	// 5 - CLOSE BUTTON
	private Button createCloseButton () {

		// The close control comes from buttonFactory with a translated label, so it gets none of
		// ActionButton's padding, icon scaling or rounded border.
		Button button = buttonFactory.createLabel(translate("TT_Close"));
		button.addActionListener(ForwardingListener.create(this));

		return button;

	}

	// baixa o PDF original e abre no visualizador do dispositivo
	static void downloadOriginalPdf (SignDocumentWindow window, ActionEvent event) {

		// ID is used only to name the local file, while IDPDFORIG is the server file id that gets
		// downloaded.
		Long id = (Long) window.document.getField("ID").getValue();
		Long idPdf = (Long) window.document.getField("IDPDFORIG").getValue();

		if (idPdf == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento PDF original ainda n\u00e3o foi carregado.");
			return;
		}

		try {
			// A null download opens nothing and shows no message. Any exception here is shown in
			// an error message.
			byte[] data = IwMobileApp.getInstance().getActiveService().downloadFile(idPdf);
			if (data != null) {
				FileStore store = FileStore.getInstance();
				// For ID 42 this gives the app home path followed by IwDocument_42_pdforig.pdf, so
				// each document has one local copy of its original.
				String path = store.getAppHomePath() + "IwDocument_" + id + "_pdforig.pdf";
				// Removes a copy left by an earlier download, so the path written below starts
				// from no file.
				if (store.exists(path)) {
					store.delete(path);
				}
				OutputStream stream = store.openOutputStream(path);
				stream.write(data);
				stream.flush();
				stream.close();
				// Opening comes only after the stream is closed, so the written file is complete
				// when execute receives the path.
				Application.getInstance().execute(path);
			}
		} catch (Exception ex) {
			// falhas ao baixar ou abrir o arquivo são exibidas ao usuário
			ex.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao baixar PDF\n\n(" + ex.getMessage() + ")");
		}

	}

	/**
	 * Shows one information box describing the sign, view, download and load options; it reads no
	 * window or document state.
	 */
	static void showHelp (ActionEvent event) {

		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
				"Assinar PDF: \n\nUtilize essa op\u00e7\u00e3o para efetivar a assinatura do PDF utilizando o seu usu\u00e1rio no CuidarNet. Seu usu\u00e1rio e senha no CuidarNet s\u00e3o pessoais e sigilosos. Lembrando que no seu primeiro acesso ao CuidarNet voc\u00ea alterou a sua senha. A sua senha \u00e9 criptografada e segura e somente voc\u00ea tem acesso a essa informa\u00e7\u00e3o. \n\n\nVisualizar PDF Assinado: \n\nUtilize essa op\u00e7\u00e3o para baixar e visualizar o PDF assinado por voc\u00ea. Voc\u00ea poder\u00e1, a seu crit\u00e9rio, compartilhar e armazenar seus documentos assinados em um arquivo pessoal. Nota: As c\u00f3pias de seus documentos assinados permanecem armazenados no CuidarNet e voc\u00ea poder\u00e1 consult\u00e1-los a qualquer momento.\n\n\nBaixar PDF para Assinar: \n\nCaso voc\u00ea tenha um certificado digital pr\u00f3prio e deseje assinar os documentos utilizando o seu certificado voc\u00ea poder\u00e1 utilizar essa op\u00e7\u00e3o para baixar o PDF a ser assinado, compartilhar o PDF para o dispositivo no qual voc\u00ea tem o seu certificado digital instalado, assinar digitalmente o PDF e posteriormente utilizar a op\u00e7\u00e3o \u201cCarregar PDF Assinado\u201d para transmitir o PDF ao servidor do CuidarNet.\n\n\nCarregar PDF Assinado: \n\nCaso voc\u00ea tenha um certificado digital pr\u00f3prio e deseje assinar os documentos utilizando o seu certificado, ap\u00f3s efetivar a baixa e assinatura do PDF voc\u00ea dever\u00e1 utilizar essa op\u00e7\u00e3o para transmitir o PDF assinado para o servidor do CuidarNet");

	}

	// assina o PDF no servidor com os dados do usuário logado
	static void signPdf (SignDocumentWindow window, ActionEvent event) {

		Long id = (Long) window.document.getField("ID").getValue();

		// Signing needs an original PDF and is refused once IDPDFSIGNED holds a value, so a record
		// is signed at most once from this screen.
		if ((Long) window.document.getField("IDPDFORIG").getValue() == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento PDF original ainda n\u00e3o foi carregado.");
			return;
		}

		if (window.document.getField("IDPDFSIGNED").getValue() != null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O PDF do documento assinado j\u00e1 foi carregado.");
			return;
		}

		try {
			// Caretaker data supplies the signer's name and id number; a missing key gives a null
			// field value rather than an error.
			HashMap<String, Object> caretaker = CaretakerSession.getCaretakerData();
			// The request is a one-record RecordSet carrying the document's own ID, IDPDFORIG and
			// IDPDFSIGNED field objects plus two new String fields.
			RecordSet input = new RecordSet();
			Record record = new Record();
			input.addRecord(record);
			record.addField(window.document.getField("ID"));
			record.addField(window.document.getField("IDPDFORIG"));
			record.addField(window.document.getField("IDPDFSIGNED"));
			record.addField(new DataField("NAME", "String", caretaker.get("CARETAKERNAME")));
			record.addField(new DataField("IDNUMBER1", "String", caretaker.get("KINSHIPIDNUMBER1")));

			Map<String, Object> params = new HashMap<>();
			params.put("rsInput", input);

			// Calls concatDocumentPdfSignedPage on the remote service with the input under
			// rsInput, and reads the rsResult entry of the reply as a RecordSet.
			RecordSet result = (RecordSet) IwMobileApp.getInstance().getRemoteService()
					.invoke("BOSetJavaExec", "BOSetPdfDocument", "concatDocumentPdfSignedPage", params).get("rsResult");

			// The first result record's ID becomes the document's signed PDF id; a null result
			// throws here and is reported by the generic Exception catch.
			window.document.getField("IDPDFSIGNED").setValue(result.records.get(0).getField("ID").getValue());
			// Only this path sets signedUploaded; the upload through onSignedPdfChosen leaves it
			// unchanged.
			window.signedUploaded = true;

			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"PDF ASSINADO gravado com sucesso, para conferir selecione Visualizar PDF assinado");

		} catch (ServiceException ex) {
			// Service failures show the formatted ServiceError, and any other exception shows its
			// message, which prints as null when absent.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao ASSINAR\n\n(" + ComponentFactory.format(ex.getError()) + ")");
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao ASSINAR\n\n(" + ex.getMessage() + ")");
		}

	}

	/**
	 * Delegates to uploadSignedPdf, which does the checks and opens the file picker.
	 */
	static void onLoadSigned (SignDocumentWindow window, ActionEvent event) {
		window.uploadSignedPdf();
	}

	// baixa o PDF assinado e abre no visualizador do dispositivo
	static void viewSignedPdf (SignDocumentWindow window, ActionEvent event) {

		Long id = (Long) window.document.getField("ID").getValue();
		// Same steps as downloadOriginalPdf but for IDPDFSIGNED, saved as
		// IwDocument_<id>_pdfsigned.pdf so it never replaces the original's local copy.
		Long idPdf = (Long) window.document.getField("IDPDFSIGNED").getValue();

		if (idPdf == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento PDF assinado ainda n\u00e3o foi carregado.");
			return;
		}

		try {
			byte[] data = IwMobileApp.getInstance().getActiveService().downloadFile(idPdf);
			if (data != null) {
				FileStore store = FileStore.getInstance();
				String path = store.getAppHomePath() + "IwDocument_" + id + "_pdfsigned.pdf";
				if (store.exists(path)) {
					store.delete(path);
				}
				OutputStream stream = store.openOutputStream(path);
				stream.write(data);
				stream.flush();
				stream.close();
				Application.getInstance().execute(path);
			}
		} catch (Exception ex) {
			// falhas ao baixar ou abrir o arquivo são exibidas ao usuário
			ex.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao visualizar PDF assinado\n\n(" + ex.getMessage() + ")");
		}

	}

	static void onClose (SignDocumentWindow window, ActionEvent event) {
		window.dispose();
	}

	// recebe o arquivo escolhido pelo usuário e envia como PDF assinado
	static void onSignedPdfChosen (SignDocumentWindow window, Record record, ActionEvent event) {

		// The chosen file arrives as the event's source, cast to a String path; a null event or
		// null source does nothing.
		if (event != null && event.getSource() != null) {
			String path = (String) event.getSource();
			// A path that trims to a single dot is treated as no selection and ignored.
			if (path != null && !".".equals(path.trim())) {
				try {
					// The extension is everything after the last dot, in lower case:
					// /docs/Termo.PDF gives pdf and passes, while report.pdf.txt gives txt and is
					// rejected.
					String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
					if (!extension.equals("pdf")) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento n\u00e3o \u00e9 um arquivo PDF v\u00e1lido.");
						return;
					}
					Long id = (Long) record.getField("ID").getValue();
					// IDPDFSIGNED is read only when the field exists; a null id means
					// sendSignedPdf adds no IDPDFSIGNED parameter.
					Long idPdf = record.getField("IDPDFSIGNED") != null ? (Long) record.getField("IDPDFSIGNED").getValue() : null;
					// The upload name is iw_pdf_signed_<ID>.<extension>, for example
					// iw_pdf_signed_42.pdf for ID 42.
					Long newId = window.sendSignedPdf(path, "iw_pdf_signed_" + id + "." + extension, id, idPdf);
					// The returned server id is stored in this record, so later IDPDFSIGNED checks
					// on it see the upload.
					record.getField("IDPDFSIGNED").setValue(newId);
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento salvo!");
				} catch (Exception ex) {
					// Any failure, including the ServiceException that sendSignedPdf throws, shows
					// only the exception's message.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
				}
			}
		}

	}


	/**
	 * Inner class, so every subclass must be constructed through a window instance with
	 * window.super(...), and it reads the margin fields of that window.
	 */
	class ActionButton extends StyledButton {

		public ActionButton (String label, Icon icon) {

			// Pads the label with two spaces on each side and scales the icon with 110 before
			// passing both to StyledButton.
			super("  "+label+"  ", icon.scaled(110));
			getAllStyles().setAlignment(1);
			getAllStyles().setMargin(marginX, marginY, buttonWidth, buttonHeight);

			Style style = getAllStyles();
			// The border is a rectangular RoundBorder with fill 0xFFFFFF, stroke colour 0, stroke
			// opacity 0x78 and the Stroke built here.
			Stroke border = new Stroke(2f, 1, 1, 1.0F);
			style.setBorder(styles.RoundBorder.create().setRectangle(true)
				.setColor(0xFFFFFF).setStrokeColor(0).setStrokeOpacity(0x78).setStroke(border));

		}

		/**
		 * Empty default; each create method calls it once on its new button.
		 */
		public void performAction () {

		}

		@Override
		public void setText(String newLabel) {
			// Keeps the two-space padding when the label is changed later, matching the
			// constructor.
			super.setText("  "+newLabel+"  ");
		}

	}

	 /**
	  * Checks, in order, that a document is set, has an original PDF id and has no signed PDF id,
	  * then opens a file picker; it uploads nothing itself.
	  */
	 final void uploadSignedPdf () {

		try {

			// avisar para usuário selecionar os arquivos
			if (document == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um documento para adicionar PDF do documento assinado");
				return;
			}

			// obtém o ID do PDF do documento original
			Long idPdf = null;
			// A missing IDPDFORIG field is treated like a null id.
			if (document.getField("IDPDFORIG") != null)
				idPdf = (Long) document.getField("IDPDFORIG").getValue();

			// antes de anexar um pdf assinado é preciso existir o pdf original
			if (idPdf == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O PDF do documento original ainda não foi gerado.");
				return;
			}

			// verifica se já possui um arquivo pdf carregado
			if (document.getField("IDPDFSIGNED").getValue() != null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O PDF do documento assinado já foi carregado.");
				return;
			}

			// cria o handler para carregar o pdf
			ActionListener handler = RowActionForwarder.create(this, document);

			// inicia carregamento do arquivo
			if (FileChooser.isAvailable()) {
				FileChooser.showOpenDialog(".pdf,application/pdf", handler);
			} else {
				Application.getInstance().openGallery(handler, 0);
			}

		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, 
				DialogOptions.OK, "Erro ao tentar enviar documento PDF assinado\n\n("+ex.getMessage()+")");	

		}

	}


	/**
	 * Uploads the file at originalPath as a multipart request and returns the new server id from
	 * the result; failures during the request are rethrown as ServiceException.
	 */
	final Long sendSignedPdf (String originalPath, String fileName, Long idMedicalRecord, Long idPdf) throws Exception {

        String profile = IwMobileApp.getInstance().getActiveService().getServerConfig().getProfile();
        ServerConfig sc = IwMobileApp.getInstance().getActiveService().getServerConfig();
		Map params = new HashMap();
		Map conProperties = new HashMap();
        // IwCareIdle from the active service goes in the property map passed to submit, not in the
        // form fields.
        conProperties.put("IwCareIdle", IwMobileApp.getInstance().getActiveService().getCareIdle() );
        
        try {
            MultipartRequest request = new MultipartRequest();
            request.addParameter("PROFILE", profile);
            request.addParameter("ID", idMedicalRecord+"");

			// IDPDFSIGNED is sent only when a previous signed id is known; otherwise the form
			// carries just PROFILE, ID and the file.
			if (idPdf != null)
            	request.addParameter("IDPDFSIGNED", idPdf+"");

			FileStore.getInstance().getAppHomePath();
			// The file is attached twice, as a file argument named fileName and as application/pdf
			// data named data_ plus fileName, both pointing at originalPath.
			request.addFileArgument(fileName, originalPath);
			FileStore.getInstance().getLength(originalPath);
			request.addData("data_"+fileName, originalPath, "application/pdf");

            // Posts to the uploadDocSignedPdf path on the URL built by the server config, and
            // reads the rsResult entry as a RecordSet.
            RecordSet result = (RecordSet)request.submit(sc.buildUrl("/IwRestAPI/ws/medicalRecord/documents/uploadDocSignedPdf",false), conProperties, 300000).get("rsResult");
           
             // Both throws below happen inside the try, so the catch rewraps them: a null result
             // keeps its -10 error, and a null ID becomes a -10 error with the message Erro ao
             // carregar o arquivo.
             if (result == null) {
                throw new ServiceException(new ServiceError(-10, 0, "Error Saving PDF.", "Erro ao salvar PDF."));
            }
   
            else {
            
               Map attrs = new HashMap();
               Long newId = (Long)result.records.get(0).getField("ID").getValue();
               if (newId == null) {
                  throw new Exception("Erro ao carregar o arquivo");
               }
               else {
                 return newId;
               }
            } 

		} catch (Exception ex) {
            // Service errors keep their ServiceError. Any other exception becomes a ServiceError
            // carrying its message, or an empty one when it has no message.
            if (ex instanceof ServiceException) {
                throw new ServiceException(((ServiceException)ex).getError());
            }
            else if (ex.getMessage() == null) {
                 throw new ServiceException(new ServiceError());
            }
            else {
                 throw new ServiceException(new ServiceError(-10, 0, ex.getMessage(), ex.getMessage()));
            }
		}

	}


    /**
     * Reports the flag that signPdf sets after a successful server signing.
     */
    public boolean isSignedUploaded () {
        return signedUploaded;
    }



}
