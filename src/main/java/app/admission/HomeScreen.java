/*
 * Builds the start screen: a header with logo, title and build text, a column of link buttons that
 * open external pages, and a footer with an exit button and, when allowed, a parameters button.
 * The constructor records the screen that is current at construction; if that is a LoginScreen,
 * the simple layout drops the link buttons and the parameters button. initComponents must run
 * before buildLayout, because buildLayout only places the fields that initComponents creates. The
 * static access$ methods carry out button actions, and showParameters opens a separate screen
 * listing configuration values and the screen size.
 */
package app.admission;

import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SpanLabel;

public class HomeScreen extends BaseScreen {

    private Button2 logo;
    private Button2 titleLabel = null;
    private Button2 buildLabel = null;
    private StyledButton homeButton = null;
    private StyledButton manualButton = null;
    private StyledButton educationButton = null;
    private StyledButton policyButton = null;
    private Button exitButton = null;
    private Button parametersButton = null;
    private Screen mainFrame;
    private boolean simpleLayout;

    public HomeScreen() {

        setTitle("");
        // Read during construction, so it is whatever screen was current at that moment; it may be
        // null.
        mainFrame = Application.getInstance().getCurrentScreen();
        // instanceof is already false for null, so a null mainFrame gives the full layout.
        simpleLayout = (mainFrame != null && (mainFrame instanceof LoginScreen));
        initComponents();
        buildLayout();
        initHook();

    }

    /**
     * Declared to throw Exception so that failures while building the list land in showParameters'
     * catch and appear as an error message box.
     */
    private Panel createParametersContent() throws Exception {

        return buildParametersPanel();

    }

    private Button createExitButton() {

        Button button = new Button("SAIR");
        button.addActionListener(CloseActionListener.create(this));
        return button;

    }

    private StyledButton createHomeButton() {

        StyledButton button = new StyledButton();
        button.getStyle().setBorderStyle((byte) 2);
        button.getStyle().setPadding(1, 1, 1, 1);
        button.setStyleName("Label");
        button.setText("Zeta Mobile Home Page");
        button.getNormalStyle().setForeground(ColorPalette.colorTeal);
        button.getNormalStyle().setFontSize(4);
        button.getFocusStyle().setForeground(ColorPalette.colorForestGreen);
        button.getFocusStyle().setFontSize(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {

                // Opened only when canOpenUrl returns Boolean.TRUE; a null or false reply leaves
                // the click with no effect.
                String url = IwMobileApp.getInstance().getServerUrl();

                Boolean canOpenUrl = Application.getInstance().canOpenUrl(url);

                if ((canOpenUrl != null) && canOpenUrl) {

                    Application.getInstance().openUrl(url);

                }

            }

        });

        return button;

    }

    private StyledButton createEducationButton() {

        StyledButton button = new StyledButton("Zeta Educacional");
        button.getStyle().setBorderStyle((byte) 2);
        button.getStyle().setPadding(1, 1, 1, 1);
        button.setStyleName("Label");
        button.getNormalStyle().setForeground(ColorPalette.colorTeal);
        button.getNormalStyle().setFontSize(4);
        button.getFocusStyle().setForeground(ColorPalette.colorForestGreen);
        button.getFocusStyle().setFontSize(4);
        button.addActionListener(SharedClickListener.getInstance());
        return button;

    }

    private StyledButton createManualButton() {

        StyledButton button = new StyledButton("Manual Zeta Mobile");
        button.getStyle().setBorderStyle((byte) 2);
        button.getStyle().setPadding(1, 1, 1, 1);
        button.setStyleName("Label");
        button.getNormalStyle().setForeground(ColorPalette.colorTeal);
        button.getNormalStyle().setFontSize(4);
        button.getFocusStyle().setForeground(ColorPalette.colorForestGreen);
        button.getFocusStyle().setFontSize(4);
        button.addActionListener(SingletonActionListener.getInstance());
        return button;

    }

    private Button createParametersButton() {

        Button button = new Button("PARÂMETROS");
        button.addActionListener(CancelListener.create(this));
        return button;

    }

    private StyledButton createPolicyButton() {

        StyledButton button = new StyledButton("Política de Privacidade");
        button.getStyle().setBorderStyle((byte) 2);
        button.getStyle().setPadding(1, 1, 1, 1);
        button.setStyleName("Label");
        button.getNormalStyle().setForeground(ColorPalette.colorTeal);
        button.getNormalStyle().setFontSize(4);
        button.getFocusStyle().setForeground(ColorPalette.colorForestGreen);
        button.getFocusStyle().setFontSize(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {

                // Uses getServerPath, the same value the parameters panel lists under the
                // privacy-policy caption.
                String url = IwMobileApp.getInstance().getServerPath();

                Boolean canOpenUrl = Application.getInstance().canOpenUrl(url);

                if ((canOpenUrl != null) && canOpenUrl) {

                    Application.getInstance().openUrl(url);

                }

            }

        });

        return button;

    }

    private Panel buildParametersPanel() {

        IwMobileApp iwApp = IwMobileApp.getInstance();
        Panel result = new Panel(BoxLayout.createStackLayout());
        result.setOpaque(true);
        Style style = result.getStyle();
        Stroke border = new Stroke(2f, 2, 0, 1f);
        style.applyStyle(RoundRectBorder.create().withTop(0).withLeft(10).withBorder(border));
        style.setAlignment((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBorderStyle((byte) 2);
        style.setPadding(0, 0, 0, 0);
        style.setBackground(ColorPalette.colorSteelBlue);
        style.setForeground(ColorPalette.colorTeal);
        style.setHeight(30);
        // The heading depends on isSyncEnabled: true shows the defaults message, false the
        // parameters message.
        result.add(new HeaderLabel(iwApp.isSyncEnabled() ? "Usando Defaults" : "Usando Parâmetros Zeta"));
        result.add(new CaptionLabel("Base URL"));
        // Requires an active service; a null getActiveService throws NullPointerException here,
        // which showParameters catches and shows as an error box.
        result.add(new ValueLabel(iwApp.getActiveService().getBaseUrl()));
        result.add(new CaptionLabel("Tamanho Máx. de Soma das Imagens"));
        // Each value is joined with its unit, e.g. a cache limit of 500 becomes "500 KBytes".
        result.add(new ValueLabel(iwApp.getCacheLimit() + " KBytes"));
        result.add(new CaptionLabel("Redimensionamento das Imagens"));
        result.add(new ValueLabel(iwApp.getImageQuality() + " Pixels"));
        result.add(new CaptionLabel("Horizonte de Evoluções"));
        result.add(new ValueLabel(iwApp.getCacheTimeout() + " Dias"));
        result.add(new CaptionLabel("Página da Zeta Labs"));
        result.add(new ValueLabel(iwApp.getServerUrl()));
        result.add(new CaptionLabel("Página da Politica de Privacidade"));
        result.add(new ValueLabel(iwApp.getServerPath()));
        result.add(new CaptionLabel("Resolução do Dispositivo"));
        // Width comes first, then height, e.g. "1080 x 1920".
        result.add(new ValueLabel(Application.getInstance().getScreenWidth() + " x " + Application.getInstance().getScreenHeight()));

        return result;

    }

    private Button2 createLogo(Icon logoIcon) {

        Button2 button = new Button2();
        // The offset is half the icon's size, e.g. 96x96 gives 48,48; logoIcon must be non-null
        // because its getWidth is called here.
        button.setIcon(logoIcon.withOffsetCentered(logoIcon.getWidth() / 2, logoIcon.getHeight() / 2));
        return button;

    }

    private Button2 createTitleLabel() {

        Button2 button = new Button2("Zeta Mobile");
        button.getStyle().setForeground(ColorPalette.colorForestGreen);
        button.getStyle().setPadding(0, 1, 1, 1);
        return button;

    }

    private Button2 createBuildLabel() {

        Button2 button = new Button2("Versão: 11.6 And b.200");
        button.getStyle().setForeground(ColorPalette.colorForestGreen);
        button.getStyle().setPadding(1, 2, 1, 1);
        return button;

    }

    private void buildLayout() {

        Panel logoPanel = new Panel(BoxLayout.createLineLayout());
        logoPanel.add(logo);
        logoPanel.getStyle().setBorderStyle((byte) 2);
        logoPanel.getStyle().setPadding(1, 1, 0, 0);

        Panel titlePanel = new Panel(BoxLayout.createLineLayout());
        titlePanel.addComponent(titleLabel);

        Panel buildPanel = new Panel(BoxLayout.createLineLayout());
        buildPanel.addComponent(buildLabel);

        Panel headerPanel = new Panel(new BorderLayout());
        headerPanel.getStyle().setBorderStyle((byte) 2);
        headerPanel.getStyle().setPadding(1, 2, 1, 1);
        headerPanel.addAt("Center", logoPanel);
        headerPanel.addAt("South", Panel.createWithComponents(
            BoxLayout.createButtonLayout(),
            titlePanel, buildPanel));

        Panel buttonsPanel = new Panel(BoxLayout.createButtonLayout());
        buttonsPanel.setOpaque(false);
        // Spacers bracket the four link buttons within the column.
        buttonsPanel.add(ComponentFactory.createSpacer()).add(homeButton).add(manualButton).add(educationButton).add(policyButton).add(ComponentFactory.createSpacer());

        Panel footerPanel = new Panel(new FlowLayout(4));
        footerPanel.getStyle().setBorderStyle((byte) 2);
        footerPanel.getStyle().setPadding(2, 1, 0, 0);
        footerPanel.addComponent(new Button2(""));

        // False when there is no active service, so the parameters button cannot appear without
        // one.
        boolean serviceFeatures = IwMobileApp.getInstance().getActiveService() != null ? IwMobileApp.getInstance().getActiveService().getConfig().getFeatures().isEnabled() : false;

        // The parameters button appears only in the full layout with features enabled; otherwise
        // the exit button gets extra horizontal padding and stands alone after the empty label.
        if (!simpleLayout && serviceFeatures) {

            footerPanel.addComponent(parametersButton);

        } else {

            exitButton.getStyle().setPadding(0, 0, 15, 15);

        }

        footerPanel.add(exitButton);
        setLayout(new BorderLayout());
        addWithConstraint("North", headerPanel);

        // The simple layout leaves the center empty, so only the header and footer show.
        if (!simpleLayout) {

            addWithConstraint("Center", buttonsPanel);

        }
        addWithConstraint("South", footerPanel);

    }

    /**
     * Hides and closes this screen without recording any result.
     */
    static void access$300(HomeScreen screen, ActionEvent event) {

        screen.setVisible(false);
        screen.close();

    }

    /**
     * A null or whitespace-only channel URL, e.g. "  ", shows an information box instead of
     * opening anything; this link makes no canOpenUrl check before openUrl.
     */
    static void access$400(ActionEvent event) {

        String url = IwMobileApp.getInstance().getChannelUrl();

        if ((url != null) && (url.trim().length() > 0)) {

            Application.getInstance().openUrl(url);

        } else {

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço do canal não foi definido.");

        }

    }

    /**
     * Opens the manual only when canOpenUrl returns TRUE; a null reply counts as false.
     */
    static void access$500(ActionEvent event) {

        String url = IwMobileApp.getInstance().getManualUrl();

        Boolean canOpenUrl = Application.getInstance().canOpenUrl(url);

        if ((canOpenUrl != null) && canOpenUrl) {

            Application.getInstance().openUrl(url);

        }

    }

    /**
     * showParameters runs after close, so the screen it captures for the back action is the one
     * current after this screen has closed.
     */
    static void access$600(HomeScreen screen, ActionEvent event) {

        screen.setVisible(false);
        screen.close();
        screen.showParameters();

    }

    private void initHook() {

    }

    private void initComponents() {

        Icon logoIcon = null;

        try {

            // Load failures are swallowed, leaving logoIcon null when it reaches createLogo.
            logoIcon = IwMobileApp.getInstance().getResourceFor("iw02-icone_app-03.png");

        } catch (Exception e) {
        }

        logo = createLogo(logoIcon);
        titleLabel = createTitleLabel();
        buildLabel = createBuildLabel();
        homeButton = createHomeButton();
        manualButton = createManualButton();
        educationButton = createEducationButton();
        policyButton = createPolicyButton();
        exitButton = createExitButton();
        parametersButton = createParametersButton();

    }

    /**
     * Builds the parameter list inside a TextEditPanel, shows it, and then adds a back action that
     * calls goBack on the screen captured before the panel was created. Any exception, including
     * one from reading configuration, is shown in an error message box instead of propagating.
     */
    final void showParameters() {

        try {

            // Captured before the panel is created and shown, so the back action calls goBack on
            // the screen that was current then, not on the parameters panel.
            final Screen screen = Application.getInstance().getCurrentScreen();
            final Screen parametersDialog = new TextEditPanel(null, "Parâmetros Zeta", createParametersContent());
            parametersDialog.show();

            String title = translate("TT_Back");

            parametersDialog.addAction(new Action(title) {

                @Override
                public void actionPerformed(ActionEvent event) {

                    screen.goBack();

                }

            }
            );

        } catch (Exception e) {

            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());

        }

    }

    /**
     * Value row: navy selects the navy colour and passes 1 instead of 0 as the border's second
     * argument; the one-argument constructor that buildParametersPanel uses picks the green
     * variant.
     */
    class ValueLabel extends SpanLabel {

        public ValueLabel(String text) {

            this(text, false);

        }

        public ValueLabel(String text, boolean navy) {

            super(text);
            getStyle().setBorderStyle((byte) 2);
            getStyle().setPadding(0, 1, 1, 1);
            getTextStyle().setBorder(Font.createBorder(64, navy ? 1 : 0, 0));
            getTextStyle().setForeground(navy ? ColorPalette.colorNavy : ColorPalette.colorForestGreen);
            getTextStyle().setBackground(Colors.white);

        }

    }

    class CaptionLabel extends SpanLabel {

        public CaptionLabel(String text) {

            super(text);
            // The style returned for "Button" gets the same green as both background and
            // foreground before the caption icon is made from it; the icon is then offset by half
            // its width and height.
            Style btnStyle = StyleFactory.getInstance().get("Button");
            btnStyle.setBackground(ColorPalette.colorForestGreen);
            btnStyle.setForeground(ColorPalette.colorForestGreen);
            Icon icon = IconFactory.createIcon((char) 0xef4a, btnStyle);
            setIcon(icon.withOffset(icon.getWidth() / 2, icon.getHeight() / 2));
            getStyle().setBorderStyle((byte) 2);
            getStyle().setPadding(1, 0, 1, 1);
            getTextStyle().setBorder(Font.createBorder(64, 1, 0));
            getTextStyle().setForeground(ColorPalette.colorForestGreen);
            getTextStyle().setBackground(Colors.white);

        }

    }

    /**
     * Red heading at font size 4, used only for the defaults-or-parameters line at the top of the
     * list.
     */
    class HeaderLabel extends SpanLabel {

        public HeaderLabel(String text) {

            super(text);
            Font border = Font.createBorder(0, 1, 0);
            getTextStyle().setBorder(border);
            getTextStyle().setForeground(ColorPalette.colorRed);
            getTextStyle().setFontSize(4);

        }

    }

}
