/*
 * Builds the detail screen for one patient record: a header with photo, name and attendance number
 * on top, a 2x2 grid of four action buttons in the centre, and a bottom row with change-patient,
 * help and exit buttons. Each action button carries an index from 0 to 3 and, through
 * SendListAction, opens a BelongingsScreen for that index, sharing this screen's header and the
 * record's ID. Exit runs the action given to setExitAction after a yes/no confirmation, and
 * change-patient runs the form's back command, so the caller must install both before they are
 * used.
 */
package app.belongings;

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
import storage.LocalCache;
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
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import widgets.SpanLabel;
import config.CommonTransitions;

public class PatientDetailForm extends StatusPanel {
    /**
     * Session used to load the help text and handed to each TextEditPanel and BelongingsScreen
     * opened from here.
     */
    Session2 owner;
    /**
     * Header host reused by openSendList, which passes this same instance to every
     * BelongingsScreen it creates.
     */
    private final ComponentHost northPanel;
    private Panel northContainer;
    private Panel centerPanel;
    private Panel headerPanel;
    private final StyledButton sendFamilyButton;
    private final StyledButton sendResidentButton;
    private final StyledButton changeLocationButton;
    private final StyledButton viewOccurrencesButton;
    private final Button2 changePatientButton;
    private final Button2 exitButton;
    private final Button2 helpButton;
    /**
     * Source of the ID, NAME, IDIMAGE and IDPERSONPATIENT fields read by the header and the photo.
     */
    private final Record patientRecord;
    /**
     * Null until setExitAction runs; the exit button calls it with a null event after the user
     * confirms.
     */
    private Action exitAction;
    public final int status;
    private int lastStatus;

    public PatientDetailForm(final Session2 session, final String title, final Record record) {
        this.status = -1;
        this.lastStatus = -1;
        this.helpText = null;
        this.setTitle(title);
        this.setTransitionIn(CommonTransitions.empty());
        this.setTransitionOut(CommonTransitions.empty());
        this.owner = session;
        // The record must be stored before createNorthPanel runs, since building the header reads
        // its fields.
        this.patientRecord = record;
        this.northPanel = this.createNorthPanel();
        (this.northContainer = new Panel(new BorderLayout())).addComponentAt("North", this.northPanel);
        this.northContainer.setScrollableX(false);
        this.northContainer.setScrollableY(false);
        // The third argument becomes the index handed to BelongingsScreen: 0 family, 1 resident, 2
        // location, 3 occurrences.
        this.sendFamilyButton = new ActionButton("Enviar \u00e0 Fam\u00edlia", '\uf1a2', 0);
        this.sendResidentButton = new ActionButton("Enviar ao Residente", '\ue7fd', 1);
        this.changeLocationButton = new ActionButton("Alterar Localiza\u00e7\u00e3o", '\ue881', 2);
        this.viewOccurrencesButton = new ActionButton("Exibir Ocorr\u00eancias", '\ue001', 3);
        (this.centerPanel = new Panel(new GridLayout(2, 2))).setScrollableX(false);
        this.centerPanel.setScrollableY(false);
        this.centerPanel.getAllStyles().setPaddingUnit((byte) 2);
        this.centerPanel.getAllStyles().setPadding(0, 0, 1, 1);
        this.centerPanel.getAllStyles().setMarginUnit((byte) 2);
        this.centerPanel.getAllStyles().setMargin(4, 4, 0, 0);
        this.centerPanel.addComponent(this.sendFamilyButton);
        this.centerPanel.addComponent(this.sendResidentButton);
        // Occurrences is added before location, so placement in the grid follows the order of
        // adding rather than the index order.
        this.centerPanel.addComponent(this.viewOccurrencesButton);
        this.centerPanel.addComponent(this.changeLocationButton);
        this.changePatientButton = this.createChangePatientButton();
        this.exitButton = this.createExitButton();
        this.helpButton = this.createHelpButton();
        // The south panel's compound border pairs this light gray line with three empty borders,
        // so only one of its four parts is drawn.
        final Border spacingTop = Border.line(2, Colors.lightGray);
        final Border spacingAll = Border.empty();
        final Panel southPanel = new Panel(new BorderLayout());
        southPanel.getAllStyles().setBorder(Border.compound(spacingTop, spacingAll, spacingAll, spacingAll));
        southPanel.getAllStyles().setMarginUnit((byte) 2);
        southPanel.getAllStyles().setMargin(1, 0, 0, 0);
        // One row of three equal cells holds change-patient, help and exit, in that order.
        final Panel buttonRowPanel = new Panel(new GridLayout(1, 3));
        buttonRowPanel.add(this.changePatientButton);
        buttonRowPanel.add(this.helpButton);
        buttonRowPanel.add(this.exitButton);
        buttonRowPanel.getAllStyles().setMarginUnit((byte) 2);
        buttonRowPanel.getAllStyles().setMargin(1, 1, 0, 0);
        southPanel.addAt("Center", buttonRowPanel);
        this.setLayout(new BorderLayout());
        this.addAt("North", this.northContainer);
        this.addAt("Center", this.centerPanel);
        this.addAt("South", southPanel);
    }

    private Button2 createExitButton() {
        final Style contentStyle = StyleFactory.getInstance().getComponentStyle("Button");
        contentStyle.setFgColor(ColorPalette.colorForestGreen);
        contentStyle.setBgColor(ColorPalette.colorForestGreen);
        contentStyle.setAlignment(4);
        final Icon icon = IconFactory.create('\ue879', contentStyle).scaledWidth(100);
        final Button2 btn = new Button2("Sair", icon);
        btn.getAllStyles().setAlignment(4);
        btn.setTextPosition(2);
        final Style t = btn.getUnselectedStyle();
        t.setFont(Font.createFont(64, 0, 8));
        t.setBgColor(ColorPalette.colorForestGreen);
        t.setFgColor(Colors.white);
        final Style p = btn.getPressedStyle();
        p.setFont(Font.createFont(64, 0, 8));
        p.setBgColor(Colors.lightGray);
        p.setFgColor(Colors.lightGray);
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                // Only a yes answer runs exitAction; the event passed is null, so that action must
                // not read it.
                if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja realmente sair para tela de in\u00edcio ?")) {
                    PatientDetailForm.this.exitAction.actionPerformed(null);
                }
            }
        });
        return btn;
    }

    private Button2 createHelpButton() {
        final Style contentStyle = StyleFactory.getInstance().getComponentStyle("Button");
        contentStyle.setFgColor(ColorPalette.colorForestGreen);
        contentStyle.setBgColor(ColorPalette.colorForestGreen);
        contentStyle.setAlignment(4);
        final Icon icon = IconFactory.create('\ue8fd', contentStyle).scaledWidth(100);
        final Button2 btn = new Button2("Ajuda", icon);
        btn.getAllStyles().setAlignment(4);
        btn.setTextPosition(2);
        final Style t = btn.getUnselectedStyle();
        t.setFont(Font.createFont(64, 0, 8));
        t.setBgColor(ColorPalette.colorForestGreen);
        t.setFgColor(Colors.white);
        final Style p = btn.getPressedStyle();
        p.setFont(Font.createFont(64, 0, 8));
        p.setBgColor(Colors.lightGray);
        p.setFgColor(Colors.lightGray);
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                PatientDetailForm.this.openHelp();
            }
        });
        return btn;
    }

    private Button2 createChangePatientButton() {
        final Style contentStyle = StyleFactory.getInstance().getComponentStyle("Button");
        contentStyle.setFgColor(ColorPalette.colorForestGreen);
        contentStyle.setBgColor(ColorPalette.colorForestGreen);
        contentStyle.setAlignment(4);
        final Icon fontImage = IconFactory.create('\ue9ed', contentStyle).scaledWidth(100);
        final Button2 btn = new Button2("Trocar Paciente", fontImage);
        btn.setTextPosition(2);
        btn.getAllStyles().setAlignment(4);
        final Style t = btn.getUnselectedStyle();
        t.setFont(Font.createFont(64, 0, 8));
        t.setBgColor(ColorPalette.colorForestGreen);
        t.setFgColor(Colors.white);
        final Style p = btn.getPressedStyle();
        p.setFont(Font.createFont(64, 0, 8));
        p.setBgColor(Colors.lightGray);
        p.setFgColor(Colors.lightGray);
        // This bottom button is the only one here with a disabled style, which matches its pressed
        // look.
        final Style d = btn.getDisabledStyle();
        d.setFont(Font.createFont(64, 0, 8));
        d.setBgColor(Colors.lightGray);
        d.setFgColor(Colors.lightGray);
        btn.getAllStyles().setMarginUnit((byte) 2);
        btn.getAllStyles().setMargin(0, 0, 0, 0);
        btn.getAllStyles().setAlignment(4);
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                // Delegates to whatever back command was set on this form, passing a null event,
                // so one must be installed before the button is used.
                PatientDetailForm.this.getBackCommand().actionPerformed(null);
            }
        });
        return btn;
    }

    /**
     * Lays out photo and text: the name on a green label and "Nrº Atend.: " plus the ID on a navy
     * one, so ID 4521 gives "Nrº Atend.: 4521". Following the centre, east, west order of the
     * call's name, the text fills the centre, east stays empty and the photo panel goes west.
     */
    private Panel createHeader() {
        final Panel mainPanel = new Panel(new BorderLayout());
        mainPanel.addComponentAt("Center", this.createPatientPhoto());
        // The ID field must hold a non-null Long, since toString is called on it below.
        final Long recordId = (Long) this.patientRecord.getField("ID").getValue();
        final String recordName = this.patientRecord.getField("NAME").getText();
        final Panel textPanel = new Panel(BoxLayout.vertical());
        final SpanLabel patientNameLabel = new SpanLabel(recordName);
        patientNameLabel.getAllStyles().setMarginUnit((byte) 2);
        patientNameLabel.getAllStyles().setMargin(1, 0, 1, 1);
        patientNameLabel.getTextStyle().setFont(Font.createFont(64, 1, 0));
        patientNameLabel.getTextStyle().setBgColor(ColorPalette.colorForestGreen);
        patientNameLabel.getTextStyle().setFgColor(Colors.white);
        textPanel.addComponent(patientNameLabel);
        final SpanLabel idLabel = new SpanLabel("Nr\u00ba Atend.: " + recordId.toString());
        idLabel.getAllStyles().setMarginUnit((byte) 2);
        idLabel.getAllStyles().setMargin(0, 0, 1, 1);
        idLabel.getTextStyle().setFont(Font.createFont(64, 1, 0));
        idLabel.getTextStyle().setBgColor(ColorPalette.colorNavy);
        idLabel.getTextStyle().setFgColor(Colors.white);
        textPanel.addComponent(idLabel);
        final Panel borderPanel = BorderLayout.centerEastWest(textPanel, null, mainPanel);
        final Style toolbarStyle = borderPanel.getAllStyles();
        final Stroke test = new Stroke(2.0f, 2, 0, 1.0f);
        toolbarStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(test));
        toolbarStyle.setFgColor(ColorPalette.colorSteelBlue);
        toolbarStyle.setBgColor(ColorPalette.colorTeal);
        toolbarStyle.setBgTransparency(30);
        return borderPanel;
    }

    private ComponentHost createNorthPanel() {
        // The constructor calls this while headerPanel is still null, so the header is built
        // there; a later call would wrap the same header again.
        if (this.headerPanel == null) {
            this.headerPanel = this.createHeader();
        }
        // Wrapping the header in a ComponentHost lets the outer margins live in a style separate
        // from the header's own rounded border.
        final ComponentHost ch = new ComponentHost(this.headerPanel);
        final Style toolbarStyle = ch.getAllStyles();
        toolbarStyle.setMarginUnit((byte) 2);
        toolbarStyle.setMargin(1, 2, 1, 1);
        return ch;
    }

    /**
     * Shows the text for help ID 7115 in a TextEditPanel and makes its back command return to the
     * screen that was current when help was opened.
     */
    private void openHelp() {
        try {
            // Captured before helpView is shown, so the back target is the screen the user came
            // from.
            final Screen previous = Application.getInstance().getCurrentScreen();
            // the help text is loaded once and cached
            if (this.helpText == null) {
                // Only a non-null result is kept; a null load leaves helpText null, so an empty
                // text is shown and the next click tries the load again.
                this.helpText = ComponentFactory.loadText(this.owner, 7115L);
            }
            final TextEditPanel helpView = new TextEditPanel(this.owner, "Ajuda [ID 7115]");
            helpView.setText((this.helpText != null) ? this.helpText : "");
            helpView.show();
            final String C = this.translate("TT_Back");
            final Screen screen = previous;
            // The back command is installed after show; screen is the final copy of previous that
            // the anonymous action captures.
            helpView.setBackCommand(new Action(C) {
                @Override
                public void actionPerformed(final ActionEvent actionEvent) {
                    screen.showBack();
                }
            });
        } catch (final Exception ex) {
            // Any failure while loading or showing help is reported in an error box carrying the
            // exception's message.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }

    private String helpText;


    /**
     * Returns a button whose icon is the patient photo at half its size, falling back to the
     * bundled default image.
     */
    public Button2 createPatientPhoto() {
        final Button2 button = new Button2();
        button.getAllStyles().setMarginUnit((byte) 2);
        button.getAllStyles().setMargin(1, 1, 1, 1);
        // The default icon is set first, so the button has an image when IDIMAGE is null or any
        // later step fails.
        button.setIcon(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
        button.getAllStyles().setAlignment(4);
        try {
            try {
                final Long idImage = (Long) this.patientRecord.getField("IDIMAGE").getValue();
                final Long idPatient = (Long) this.patientRecord.getField("ID").getValue();
                final Long idPerson = (Long) this.patientRecord.getField("IDPERSONPATIENT").getValue();
                // With no image ID, the default icon stays and nothing is downloaded.
                if (idImage != null) {
                    final String imageName = IwMobileApp.getInstance().imageName(idPatient.toString(), idPerson.toString(), idImage.toString());
                    // download the photo only when it is not cached yet
                    if (imageName == null || !LocalCache.getInstance().exists(imageName)) {
                        // Reached when the name is null or not yet in the local cache; the file is
                        // downloaded under that name before it is opened.
                        final ImageDownloader downloader = new ImageDownloader();
                        downloader.download(IwMobileApp.getInstance().getActiveService().getContext().getSession().getServerUrl(), IwMobileApp.getInstance().buildEvaluationUrl(idImage), imageName, true);
                    }
                    try {
                        final Icon image = Icon.Image(LocalCache.getInstance().open(imageName));
                        // Integer halving, for example a 257x200 photo is scaled to 128x100.
                        final int width = image.getWidth() / 2;
                        final int height = image.getHeight() / 2;
                        final Icon resizedImage = image.scaled(width, height);
                        button.setIcon(resizedImage);
                    } catch (final Exception e3) {
                        // Turns any failure in opening or scaling into one exception for the outer
                        // catch, which resets the default icon.
                        throw new Exception("");
                    }
                }
            } catch (final Exception e1) {
                // Also reached when reading the three ID fields fails, for example on a field that
                // is not a Long, and when the download fails.
                button.setIcon(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
            }
        } catch (final Throwable ignored) {
            // any other failure keeps the default photo
        }
        return button;
    }

    public void setExitAction(final Action action) {
        this.exitAction = action;
    }

    /**
     * Styled centre button whose click goes through SendListAction back into openSendList with the
     * index given here.
     */
    class ActionButton extends StyledButton {
        public ActionButton(final String text, final char code, final int index) {
            this.styleButton(text, code);
            this.onClick(SendListAction.create(this, index));
        }

        private void styleButton(final String text, final char code) {
            final Style toolbarStyle = this.getAllStyles();
            final Stroke test = new Stroke(2.0f, 2, 0, 1.0f);
            toolbarStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(test));
            toolbarStyle.setBgColor(ColorPalette.colorForestGreen);
            toolbarStyle.setFgColor(Colors.green);
            toolbarStyle.setBgTransparency(30);
            toolbarStyle.setPaddingUnit((byte) 2);
            toolbarStyle.setPadding(1, 1, 1, 1);
            toolbarStyle.setMarginUnit((byte) 2);
            toolbarStyle.setMargin(1, 1, 1, 1);
            toolbarStyle.setAlignment(4);
            toolbarStyle.setFont(Font.createFont(64, 1, 0));
            final Style contentStyle = StyleFactory.getInstance().getComponentStyle("Button");
            contentStyle.setFgColor(ColorPalette.colorTeal);
            contentStyle.setBgColor(ColorPalette.colorTeal);
            contentStyle.setAlignment(4);
            // The glyph icon is scaled to width 220 and set on the button together with the
            // caption text.
            final Icon icon = IconFactory.create(code, contentStyle).scaledWidth(220);
            this.setCaption(text);
            this.setIcon(icon);
            this.setTextPosition(2);
            final Style t = this.getUnselectedStyle();
            t.setFont(Font.createFont(64, 1, 0));
            t.setBgColor(ColorPalette.colorTeal);
            t.setFgColor(ColorPalette.colorSteelBlue);
            t.setBgTransparency(15);
            final Style p = this.getPressedStyle();
            p.setFont(Font.createFont(64, 1, 0));
            p.setBgColor(ColorPalette.colorTeal);
            p.setFgColor(Colors.lightGray);
            final Style d = this.getDisabledStyle();
            d.setFont(Font.createFont(64, 0, 0));
            d.setBgColor(Colors.lightGray);
            d.setFgColor(Colors.lightGray);
        }

        /**
         * Opens the "Envios" send list for this patient's ID and the button's index, reusing the
         * shared header, and sets its back command to return to the screen that was current
         * before.
         */
        final void openSendList(final int index) {
            // Captured before the new screen is shown, so back returns to this detail form rather
            // than to the send list itself.
            final Screen currentScreen = Application.getInstance().getCurrentScreen();
            final Screen sendListScreen = new BelongingsScreen(PatientDetailForm.this.owner, "Envios", PatientDetailForm.this.northPanel, (Long) PatientDetailForm.this.patientRecord.getField("ID").getValue(), index);
            sendListScreen.show();
            final String C = PatientDetailForm.this.translate("TT_Back");
            sendListScreen.setBackCommand(new Action(C) {
                @Override
                public void actionPerformed(final ActionEvent actionEvent) {
                    currentScreen.showBack();
                }
            });
        }
    }
}
