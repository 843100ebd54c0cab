package app.admission;

import api.ApiClient;
import api.ImageDownloader;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

/**
 * Shows one patient photo. The new and delete buttons are always created, but they appear only
 * when the user profile can edit photos.
 */
public class PatientPhotoScreen extends BaseScreen {

	private ui.Button2 deleteButton;
	private ui.Button2 newButton;

	String photoId;
	String photoOwner;
	private PhotoPanel photoPanel;

	public PatientPhotoScreen(String photoId, String fileName, String owner) {
		// Assegura o titulo da tela
		this.Bb("Foto: " + fileName + "[" + photoId + "]");
		IwMobileApp.getInstance().showDebugMenu(this, 1);

		this.photoId = photoId;
		this.photoOwner = owner;

		// Must run before buildLayout, which adds photoPanel, newButton and deleteButton to the
		// screen and would get nulls otherwise.
		this.initComponents();

		this.buildLayout();

		// Exibe a foto salva do paciente, se houver uma
		this.showPhoto();
	}

	private ui.Button2 createDeleteButton() {
		// Define o estilo do botão de apagar
		styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorForestGreen);
		buttonStyle.Q0(ColorPalette.colorForestGreen);

		buttonStyle.l0(4);

		ui.Icon buttonIcon = ui.IconFactory.m0('\uf1a8', buttonStyle).c0(100);

		// Cria o botão de apagar
		ui.Button2 deleteButton = new ui.Button2("Apagar Foto", buttonIcon);

		// Define a posição do texto em relação ao ícone
		deleteButton.K7(2);
		deleteButton.l1().l0(4);

		// Ajusta o estilo do botão para a sua representação padrão
		styles.Style buttonAsStyle = deleteButton.A2();
		buttonAsStyle.S0(ui.Font.B(64, 0, 8));
		buttonAsStyle.Q0(ColorPalette.colorForestGreen);
		buttonAsStyle.C0(graphics.Colors.d);

		styles.Style buttonAsFocus = deleteButton.f2();
		buttonAsFocus.S0(ui.Font.B(64, 0, 8));
		buttonAsFocus.Q0(graphics.Colors.a);
		buttonAsFocus.C0(graphics.Colors.a);

		// Define o estilo do botão quando pressionado
		styles.Style buttonAsPress = deleteButton.v1();
		buttonAsPress.S0(ui.Font.B(64, 0, 8));
		buttonAsPress.Q0(graphics.Colors.a);
		buttonAsPress.C0(graphics.Colors.a);

		// Define o posicionamento do botão dentro do seu container
		deleteButton.l1().n1((byte) 2);
		deleteButton.l1().d1(0, 0, 0, 0);
		deleteButton.l1().l0(4);

		// Define a ação a ser tomada quando o botão é clicado
		deleteButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent AE) {
				try {
					// The panel falls back to the placeholder only after countItems returns. If it
					// throws, the error dialog shows and the current photo stays.
					if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja realmente apagar a foto ?")) {
						deletePhoto();
						photoPanel.clearPhoto();
					}
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao remover a foto.\n" + e.getMessage());
				}
			}

			private void deletePhoto() throws Exception {
				IwMobileApp.getInstance().getActiveService().countItems(photoId);
			}
		});

		return deleteButton;

	}

	private ui.Button2 createNewButton() {
		// Define o estilo do botão de nova foto
		styles.Style buttonStyle = styles.StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorForestGreen);
		buttonStyle.Q0(ColorPalette.colorForestGreen);

		buttonStyle.l0(4);

		ui.Icon buttonIcon = ui.IconFactory.m0('\ue439', buttonStyle).c0(100);

		// Cria o botão de nova foto
		ui.Button2 newButton = new ui.Button2("Nova Foto", buttonIcon);

		// Define a posição do texto em relação ao ícone
		newButton.K7(2);
		newButton.l1().l0(4);

		// Ajusta o estilo do botão para a sua representação padrão
		styles.Style buttonAsStyle = newButton.A2();
		buttonAsStyle.S0(ui.Font.B(64, 0, 8));
		buttonAsStyle.Q0(ColorPalette.colorForestGreen);
		buttonAsStyle.C0(graphics.Colors.d);

		styles.Style buttonAsFocus = newButton.f2();
		buttonAsFocus.S0(ui.Font.B(64, 0, 8));
		buttonAsFocus.Q0(graphics.Colors.a);
		buttonAsFocus.C0(graphics.Colors.a);

		// Define o estilo do botão quando pressionado
		styles.Style buttonAsPress = newButton.v1();
		buttonAsPress.S0(ui.Font.B(64, 0, 8));
		buttonAsPress.Q0(graphics.Colors.a);
		buttonAsPress.C0(graphics.Colors.a);

		// Define o posicionamento do botão dentro do seu container
		newButton.l1().n1((byte) 2);
		newButton.l1().d1(0, 0, 0, 0);
		newButton.l1().l0(4);

		// Define a ação a ser tomada quando o botão é clicado
		newButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent AE) {

				OriginSelectDialog originSelector = new OriginSelectDialog(false);
				originSelector.Ib();
				int photoOrigin = originSelector.getSelection();

				// Origin 0 takes the name from media.Camera.a(480, -1). Origin 1 hands a callback to
				// ui.Application.f0().f1 and gets the name later. Any other selection does nothing.
				if (photoOrigin == 0) {
					String fileName = media.Camera.a(480, -1);

					// A null name, or one that trims to ".", counts as no selection and nothing is
					// saved.
					if ((fileName != null) && (!".".equals(fileName.trim()))) {
						try {
							Long photoId = savePhoto(fileName);
							// The returned Long is unboxed into setPhotoId(long). A null id throws
							// here and lands in the catch as an error dialog.
							photoPanel.setPhotoId(photoId);
						} catch (Exception e) {
							ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
						}
					}
				} else if (photoOrigin == 1) {
					events.ActionListener photoProcessor = new events.ActionListener() {

						@Override
						public void actionPerformed(events.ActionEvent event) {
							// A null event ends the callback without saving.
							if (event == null) {
								return;
							}

							String fileName = (String) event.g();

							if ((fileName != null) && (!".".equals(fileName.trim()))) {
								try {
									Long photoId = savePhoto(fileName);
									photoPanel.setPhotoId(photoId);
								} catch (Exception e) {
									ui.Dialogs.Kc("Erro", e.getMessage(), "OK", null);
								}
							}
						}

					};
					ui.Application.f0().f1(photoProcessor, 0);
				}
			}

			// Here photoId is the screen's String field, not the local Long above. The value
			// returned becomes the panel's selected id.
			private Long savePhoto(String filename) throws Exception {
				ApiClient api = IwMobileApp.getInstance().getActiveService();
				return api.countByStatus(photoId, photoOwner, filename);
			}
		});

		return newButton;

	}

	private PhotoPanel createPhotoPanel() {
		PhotoPanel photo = new PhotoPanel();
		photo.l1().n1((byte) 2);
		photo.l1().d1(1, 1, 0, 0);
		return photo;
	}

	/**
	 * this.photoId must be a decimal long; Long.parseLong throws NumberFormatException otherwise,
	 * and that leaves the constructor through showPhoto.
	 */
	private Long findPhotoRecord() {
		Long photoId = null;

		long servicesetcode;

		servicesetcode = Long.parseLong(this.photoId);
		photoId = IwMobileApp.getInstance().getActiveService()
				.getLastUpdated(servicesetcode);

		return photoId;
	}

	private void buildLayout() {
		// Define o layout do painel principal
		ui.Panel mainPanel = new ui.Panel(new layouts.BorderLayout());

		// ----------------------------------------------------------------------

		// Define o layout do painel que contem os botões de nova/apagar foto
		ui.Panel buttonPanel = new ui.Panel(new layouts.GridLayout(1, 4));
		buttonPanel.l1().G1((byte) 2);
		buttonPanel.l1().w1(1, 1, 0, 0);

		styles.Border border = styles.Border.E(1, graphics.Colors.a);
		styles.Border padding = styles.Border.p();
		styles.Border mainPadding = styles.Border.i(border, padding, padding, padding);
		mainPanel.l1().K0(mainPadding);
		mainPanel.l1().n1((byte) 2);
		mainPanel.l1().d1(1, 1, 0, 0);

		buttonPanel.i7(new ui.Button2(""));
		buttonPanel.i7(this.newButton);
		buttonPanel.i7(this.deleteButton);
		buttonPanel.i7(new ui.Button2(""));

		// ----------------------------------------------------------------------
		mainPanel.j7("Center", buttonPanel);

		// Seta o layout da tela
		ui.Panel content = Y9();
		content.V8(new layouts.BorderLayout());

		// Aloca o panel que sera apresentado
		content.j7("Center", this.photoPanel);

		// Without canEditPhotos() the screen shows only the photo.
		if (IwMobileApp.getInstance().getActiveService().getUserProfile().canEditPhotos())
			content.j7("South", mainPanel);
	}

	private void showPhoto() {
		// Atribui a identificação da foto armazenada no servidor
		this.photoPanel.setPhotoId(findPhotoRecord());
	}

	private void initComponents() {
		this.photoPanel = this.createPhotoPanel();
		this.newButton = this.createNewButton();
		this.deleteButton = this.createDeleteButton();
	}

	// ----------------------------------------------------------------------
	// Classes adicionais
	// ----------------------------------------------------------------------
	class PhotoPanel extends ui.Button2 {

		public PhotoPanel() {
			super();
			this.v2().l0(4);

			this.i(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
		}

		/**
		 * -1 means no photo, and refreshPhoto shows the bundled placeholder instead of loading.
		 */
		private long selectedId = -1;

		private void loadPhotoFile(String id) {
			IwMobileApp app = IwMobileApp.getInstance();
			String expectedImageName = app.imageName(photoId, photoOwner, id);

			// Downloads only when storage.LocalCache.h().e(name) is false. The local name is built from the
			// screen id, owner and photo id, so each combination is cached separately.
			if (!storage.LocalCache.h().e(expectedImageName)) {
				ImageDownloader downloader = new ImageDownloader();
				downloader.download(app.getActiveService().getUserProfile().getServer().getAddress(),
						app.buildEvaluationUrl(Long.parseLong(id)), expectedImageName, true);
			}

			// Any failure reading or applying the image is swallowed and the previous image stays.
			try {
				ui.Icon photoIcon = ui.Icon.h(storage.LocalCache.h().a(expectedImageName));
				// Applied directly when C0() is true; otherwise wrapped in a Runnable and passed
				// to v0.
				if (ui.Application.f0().C0()) {
					this.i(photoIcon);
				} else {
					Runnable changeIconInMainThread = new Runnable() {
						@Override
						public void run() {
							PhotoPanel.this.i(photoIcon);
						}
					};
					ui.Application.f0().v0(changeIconInMainThread);
				}
			} catch (Exception e) {
			}
		}

		private void refreshPhoto() {
			if (this.selectedId == -1) {
				this.i(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
			} else {
				// The id goes to text and back, e.g. 42 becomes "42", which Long.parseLong turns
				// into the URL argument.
				String expectedFileId = "" + this.selectedId;
				this.loadPhotoFile(expectedFileId);
			}
		}

		public void clearPhoto() {
			this.selectedId = -1;
			this.refreshPhoto();
		}

		public void setPhotoId(long photoId) {
			this.selectedId = photoId;
			this.refreshPhoto();
		}
	}
}
