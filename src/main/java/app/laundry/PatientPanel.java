/*
 * Builds a patient screen with three parts: a header card showing the patient's photo, name and
 * attendance number, a grid of four action buttons, and a bottom bar for changing patient, help
 * and exit. The constructor assembles everything eagerly from the Record it receives, so the
 * record's ID, NAME, IDIMAGE and IDPERSONPATIENT fields are read during construction. Each grid
 * button is an inner ActionButton whose click handler comes from ScreenPresenter with a function
 * index. openLaundryService passes such an index to LaundryScreen2 together with the shared header
 * wrapper. Sub-screens opened here capture the screen that was current when they opened and return
 * to it through their back action.
 */
package app.laundry;

import api.ImageDownloader;
import api.Record;
import api.Session2;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ComponentHost;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import config.CommonTransitions;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import storage.LocalCache;

public class PatientPanel extends StatusPanel {
	private Panel contentPanel;
	/**
	 * Run by the exit button after the user confirms; it stays null until setExitHandler is
	 * called.
	 */
	private Action exitHandler;
	public final int defaultIndex = -1;
	private int selectedIndex = defaultIndex;
	/**
	 * Loaded on the first help request and reused afterwards; while it is null, the next help
	 * request fetches it again.
	 */
	private String helpText = null;
	Session2 parentWindow;
	private final Record patient;
	/**
	 * The header card is shown in this screen's north area and also handed to LaundryScreen2 by
	 * openLaundryService.
	 */
	private final ComponentHost contentWrapper;
	private Panel northPanel;
	private final StyledButton laundryButton;
	private final StyledButton residentButton;
	private final StyledButton locationButton;
	private final StyledButton occurrencesButton;
	private Panel buttonPanel;
	private final Button2 changePatientButton;
	private final Button2 exitButton;
	private final Button2 helpButton;

	public PatientPanel(Session2 window, String titleKey, Record patient) {
		super.setTitle(titleKey);
		super.setTransitionIn(CommonTransitions.defaultTransition());
		super.setTransitionOut(CommonTransitions.defaultTransition());
		parentWindow = window;
		this.patient = patient;
		// Must come after the patient assignment, because building the wrapper reads the record's
		// ID, NAME and image fields and may download the photo during construction.
		contentWrapper = this.getContentWrapper();
		northPanel = new Panel(new BorderLayout());
		northPanel.add("North", contentWrapper);
		northPanel.setScrollableY(false);
		northPanel.setScrollableX(false);
		// The last argument is the function index given to ScreenPresenter and, through
		// openLaundryService, to LaundryScreen2; it does not depend on the button's grid position.
		laundryButton = new ActionButton("Enviar à Lavanderia",
				'\uE54A', 0);
		residentButton = new ActionButton("Enviar ao Residente",
				'\uE7FF', 1);
		locationButton = new ActionButton("Alterar Localização",
				'\uE881', 2);
		occurrencesButton = new ActionButton("Exibir Ocorrências",
				'\uE001', 3);
		// Cells fill in the order components are added, so occurrences (index 3) is placed before
		// location (index 2).
		buttonPanel = new Panel(new GridLayout(2, 2));
		buttonPanel.setScrollableY(false);
		buttonPanel.setScrollableX(false);
		buttonPanel.getAllStyles().setMarginUnit((byte) 2);
		buttonPanel.getAllStyles().setMargin(0, 0, 1, 1);
		buttonPanel.getAllStyles().setPaddingUnit((byte) 2);
		buttonPanel.getAllStyles().setPadding(4, 4, 0, 0);
		buttonPanel.add(laundryButton);
		buttonPanel.add(residentButton);
		buttonPanel.add(occurrencesButton);
		buttonPanel.add(locationButton);
		changePatientButton = this.createChangePatientButton();
		exitButton = this.createExitButton();
		helpButton = this.createHelpButton();
		Border spacingLeftRightBottom = Border.createLine(2, Colors.lightGray);
		Border spacing4x = Border.createEmpty();
		Panel bottomBorderPanel = new Panel(new BorderLayout());
		// A compound border made from a light-gray line of thickness 2 and three empty borders
		// sets the bottom bar apart from the grid.
		bottomBorderPanel.getAllStyles().setBorder(Border.createCompound(spacingLeftRightBottom, spacing4x, spacing4x, spacing4x));
		bottomBorderPanel.getAllStyles().setPaddingUnit((byte) 2);
		bottomBorderPanel.getAllStyles().setPadding(1, 0, 0, 0);
		// One row of three cells holding change patient, help and exit, in that order.
		Panel buttonsPanelBottom = new Panel(new GridLayout(1, 3));
		buttonsPanelBottom.addComponent(changePatientButton);
		buttonsPanelBottom.addComponent(helpButton);
		buttonsPanelBottom.addComponent(exitButton);
		buttonsPanelBottom.getAllStyles().setPaddingUnit((byte) 2);
		buttonsPanelBottom.getAllStyles().setPadding(1, 1, 0, 0);
		bottomBorderPanel.addComponent("Center", buttonsPanelBottom);
		// The layout is set only after all parts exist: header in the north, action grid in the
		// center, bottom bar in the south.
		this.setLayout(new BorderLayout());
		this.addComponent("North", northPanel);
		this.addComponent("Center", buttonPanel);
		this.addComponent("South", bottomBorderPanel);
	}

	/**
	 * The exit button asks a YES/NO question and only on YES runs exitHandler with a null event,
	 * so the handler must accept a null event.
	 */
	private Button2 createExitButton() {
		Style estilo = StyleFactory.getInstance().getComponentStyle("Button");
		estilo.setBgColor(ColorPalette.colorForestGreen);
		estilo.setFgColor(ColorPalette.colorForestGreen);
		estilo.setAlignment(4);
		// The factory style only colors the glyph icon; the button's own normal and focus styles
		// are set separately below.
		Icon iconMore = IconFactory.fromGlyph('\uE879', estilo).toIcon(100);
		Button2 btn = new Button2("Sair", iconMore);
		btn.getAllStyles().setAlignment(4);
		btn.setTextPosition(2);
		Style estiloButton = btn.getNormalStyle();
		estiloButton.setFont(Font.create(64, 0, 8));
		estiloButton.setFgColor(ColorPalette.colorForestGreen);
		estiloButton.setBgColor(Colors.white);
		Style estiloFocus = btn.getFocusStyle();
		estiloFocus.setFont(Font.create(64, 0, 8));
		estiloFocus.setFgColor(Colors.lightGray);
		estiloFocus.setBgColor(Colors.lightGray);
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja realmente sair para tela de início ?")) {
					PatientPanel.this.exitHandler.actionPerformed(null);
				}
			}
		});
		return btn;
	}

	/**
	 * Same look as the exit button; clicking opens the help screen through showHelp, with no
	 * confirmation.
	 */
	private Button2 createHelpButton() {
		Style estilo = StyleFactory.getInstance().getComponentStyle("Button");
		estilo.setBgColor(ColorPalette.colorForestGreen);
		estilo.setFgColor(ColorPalette.colorForestGreen);
		estilo.setAlignment(4);
		Icon iconMore = IconFactory.fromGlyph('\uE8FD', estilo).toIcon(100);
		Button2 btn = new Button2("Ajuda", iconMore);
		btn.getAllStyles().setAlignment(4);
		btn.setTextPosition(2);
		Style estiloButton = btn.getNormalStyle();
		estiloButton.setFont(Font.create(64, 0, 8));
		estiloButton.setFgColor(ColorPalette.colorForestGreen);
		estiloButton.setBgColor(Colors.white);
		Style estiloFocus = btn.getFocusStyle();
		estiloFocus.setFont(Font.create(64, 0, 8));
		estiloFocus.setFgColor(Colors.lightGray);
		estiloFocus.setBgColor(Colors.lightGray);
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				PatientPanel.this.showHelp();
			}
		});
		return btn;
	}

	/**
	 * Unlike exit and help, this button also styles its pressed state and zeroes its padding;
	 * clicking runs the screen's back action directly, with a null event.
	 */
	private Button2 createChangePatientButton() {
		Style estilo = StyleFactory.getInstance().getComponentStyle("Button");
		estilo.setBgColor(ColorPalette.colorForestGreen);
		estilo.setFgColor(ColorPalette.colorForestGreen);
		estilo.setAlignment(4);
		Icon iconMore = IconFactory.fromGlyph('\uE9ED', estilo).toIcon(100);
		Button2 btn = new Button2("Trocar Paciente", iconMore);
		btn.setTextPosition(2);
		btn.getAllStyles().setAlignment(4);
		Style estiloButton = btn.getNormalStyle();
		estiloButton.setFont(Font.create(64, 0, 8));
		estiloButton.setFgColor(ColorPalette.colorForestGreen);
		estiloButton.setBgColor(Colors.white);
		Style estiloFocus = btn.getFocusStyle();
		estiloFocus.setFont(Font.create(64, 0, 8));
		estiloFocus.setFgColor(Colors.lightGray);
		estiloFocus.setBgColor(Colors.lightGray);
		Style estiloPressed = btn.getPressedStyle();
		estiloPressed.setFont(Font.create(64, 0, 8));
		estiloPressed.setFgColor(Colors.lightGray);
		estiloPressed.setBgColor(Colors.lightGray);
		btn.getAllStyles().setPaddingUnit((byte) 2);
		btn.getAllStyles().setPadding(0, 0, 0, 0);
		btn.getAllStyles().setAlignment(4);
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				PatientPanel.this.getBackAction().actionPerformed(null);
			}
		});
		return btn;
	}

	/**
	 * Builds the header card: the photo button plus a vertical box with the patient name and "Nrº
	 * Atend.:" followed by the ID. The local contentPanel shadows the field, and the styled
	 * composite is what getContentWrapper caches.
	 */
	private Panel buildContentPanel() {
		Panel contentPanel = new Panel(new BorderLayout());
		contentPanel.add("Center", this.createPhotoPanel());
		// Nothing here catches exceptions, so a null ID makes the toString call below throw out of
		// construction.
		Long patientId = (Long) patient.getField("ID").getValue();
		String patienName = patient.getField("NAME").getString();
		Panel contentInf = new Panel(
				BoxLayout.create());
		SpanLabel lbName = new SpanLabel(patienName);
		lbName.getAllStyles().setPaddingUnit((byte) 2);
		lbName.getAllStyles().setPadding(1, 0, 1, 1);
		lbName.getTextStyle().setFont(Font.create(64, 1, 0));
		lbName.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
		lbName.getTextStyle().setBgColor(Colors.white);
		contentInf.add(lbName);
		SpanLabel lbId = new SpanLabel("Nrº Atend.: " + patientId.toString());
		lbId.getAllStyles().setPaddingUnit((byte) 2);
		lbId.getAllStyles().setPadding(0, 0, 1, 1);
		lbId.getTextStyle().setFont(Font.create(64, 1, 0));
		lbId.getTextStyle().setFgColor(ColorPalette.colorNavy);
		lbId.getTextStyle().setBgColor(Colors.white);
		contentInf.add(lbId);
		Panel cont = BorderLayout.compose(contentInf, null, contentPanel);
		Style st = cont.getAllStyles();
		st.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(
				new Stroke(2f, 2, 0, 1f)));
		st.setBgColor(ColorPalette.colorSteelBlue);
		st.setFgColor(ColorPalette.colorTeal);
		st.setBgTransparency(30);
		return cont;
	}

	/**
	 * Builds the content card only once and caches it in the field, but wraps it in a new padded
	 * ComponentHost on every call.
	 */
	private ComponentHost getContentWrapper() {
		if (contentPanel == null) {
			contentPanel = this.buildContentPanel();
		}
		ComponentHost contentWrapper = new ComponentHost(contentPanel);
		Style style = contentWrapper.getAllStyles();
		style.setPaddingUnit((byte) 2);
		style.setPadding(1, 2, 1, 1);
		return contentWrapper;
	}

	/**
	 * Captures the current screen before showing help, so the back action returns to it. The text
	 * for help ID 7104 is fetched on first use only; a null result shows empty text and triggers a
	 * new fetch next time. Any exception is reported in an error message box instead of being
	 * propagated.
	 */
	private void showHelp() {
		try {
			final Screen parent = Application.getInstance().getCurrentScreen();
			if (this.helpText == null) {
				this.helpText = ComponentFactory.getHelpText(parentWindow, 7104L);
			}
			TextEditPanel helpPanel = new TextEditPanel(this.parentWindow, "Ajuda [ID " + 7104 + "]");
			helpPanel.setText(this.helpText != null ? this.helpText : "");
			helpPanel.show();
			// The back action is attached after show(), on the help panel that is already visible.
			helpPanel.setBackAction(new Action(translate("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent event) {
					parent.showBack();
				}
			});
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Starts with the bundled placeholder icon and replaces it only when an image ID exists and
	 * the image can be read from the local cache. If the cache lacks the image, it is downloaded
	 * first.
	 */
	public Button2 createPhotoPanel() {
		Button2 photo;
		photo = new Button2();
		photo.getAllStyles().setPaddingUnit((byte) 2);
		photo.getAllStyles().setPadding(1, 1, 1, 1);
		photo.setIcon(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
		photo.getAllStyles().setAlignment(4);
		Long idImage;
		Long idAtd;
		Long idPerson;
		try {
			try {
				idImage = (Long) patient.getField("IDIMAGE").getValue();
				idAtd = (Long) patient.getField("ID").getValue();
				idPerson = (Long) patient.getField("IDPERSONPATIENT").getValue();
				// With no image ID, the placeholder is kept and no lookup or download happens.
				if (idImage == null) {
					return photo;
				}
				// A null attendance ID or person ID throws here and lands in the inner catch,
				// which restores the placeholder.
				String imageName = IwMobileApp.getInstance().imageName(idAtd.toString(), idPerson.toString(), idImage.toString());
				// On a cache hit, control falls straight through to the read; otherwise the image
				// is downloaded under imageName before the read.
				if (imageName != null && LocalCache.getInstance().exists(imageName)) {

				} else {
					// download e salva
					ImageDownloader down = new ImageDownloader();
					down.download(
						 IwMobileApp.getInstance().getActiveService().getSettings().getServer().getAddress(),
						 IwMobileApp.getInstance().buildEvaluationUrl(idImage),
						 imageName,
						 true
					 );
				}
				try {
					// Scaled to half size using integer division: 128x128 becomes 64x64, and a
					// width of 201 becomes 100.
					Icon ico = Icon.Image(LocalCache.getInstance().read(imageName));
					photo.setIcon(ico.scaled(ico.getWidth() / 2, ico.getHeight() / 2));
				} catch (Exception e) {
					// Any read or decode failure is rethrown, so the inner catch resets the
					// placeholder icon.
					throw new Exception("");
				}
			} catch (Exception e) {
				photo.setIcon(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
			}
		} catch (Throwable t) {
			// any other failure keeps the icon already set
		}
		return photo;
	}

	/**
	 * Sets the action that the exit button's confirmation runs.
	 */
	public void setExitHandler(Action exitHandler) {
		this.exitHandler = exitHandler;
	}

	/**
	 * A grid button carrying a function index: configure gives it a rounded border, translucent
	 * colors and a glyph icon, and its click handler comes from ScreenPresenter.create with that
	 * index.
	 */
	class ActionButton extends StyledButton {

		public ActionButton(String label, char iconCode, int function) {
			this.configure(label, iconCode);
			this.setOnClick(ScreenPresenter.create(this, function));
		}

		private void configure(String label, char iconCode) {
			Style estilo;
			estilo = this.getAllStyles();
			estilo.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(
					new Stroke(2f, 2, 0, 1f)));
			estilo.setFgColor(ColorPalette.colorForestGreen);
			estilo.setBgColor(Colors.green);
			estilo.setBgTransparency(30);
			estilo.setMarginUnit((byte) 2);
			estilo.setMargin(1, 1, 1, 1);
			estilo.setPaddingUnit((byte) 2);
			estilo.setPadding(1, 1, 1, 1);
			estilo.setAlignment(4);
			estilo.setFont(Font.create(64, 1, 0));
			Style estiloIcon = StyleFactory.getInstance().getComponentStyle("Button");
			estiloIcon.setBgColor(ColorPalette.colorTeal);
			estiloIcon.setFgColor(ColorPalette.colorTeal);
			estiloIcon.setAlignment(4);
			// The glyph icon is drawn with its own teal factory style, separate from the button's
			// text styles set below.
			Icon iconMore = IconFactory.fromGlyph(iconCode, estiloIcon).toIcon(220);
			this.setLabel(label);
			this.setIcon(iconMore);
			this.setTextPosition(2);
			Style estiloButton = this.getNormalStyle();
			estiloButton.setFont(Font.create(64, 1, 0));
			estiloButton.setFgColor(ColorPalette.colorTeal);
			estiloButton.setBgColor(ColorPalette.colorSteelBlue);
			estiloButton.setBgTransparency(15);
			Style estiloFocus = this.getFocusStyle();
			estiloFocus.setFont(Font.create(64, 1, 0));
			estiloFocus.setFgColor(ColorPalette.colorTeal);
			estiloFocus.setBgColor(Colors.lightGray);
			Style estiloPressed = this.getPressedStyle();
			// Unlike the normal and focus styles, the pressed style uses a different font argument
			// and light gray for both text and background.
			estiloPressed.setFont(Font.create(64, 0, 0));
			estiloPressed.setFgColor(Colors.lightGray);
			estiloPressed.setBgColor(Colors.lightGray);
		}

		/**
		 * Opens LaundryScreen2 for this patient's ID with the given function index and the shared
		 * header wrapper. The screen that was current beforehand is captured first so that going
		 * back returns to it.
		 */
		final void openLaundryService(int function) {

			final Screen parent = Application.getInstance().getCurrentScreen();
			LaundryScreen2 screen = new LaundryScreen2(parentWindow, "Serviços de Lavanderia", contentWrapper, (Long) patient.getField("ID").getValue(), function);
			screen.show();
			// The back action is attached after show() and returns to the captured parent screen.
			screen.setBackAction(new Action(PatientPanel.this.translate("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent event) {
					parent.showBack();
				}
			});
		}

	}
}
