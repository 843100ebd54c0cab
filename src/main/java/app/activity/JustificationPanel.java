/*
 * Screen for choosing a justification from an indexed list and, in its plain mode, typing text to
 * go with it. The constructor stores the flags, builds the list options through buildOptions, and
 * lays out the list on top, a text area or browser panel in the middle and the buttons at the
 * bottom. OK validates the selection and the text length before setting result to 1 and closing;
 * Cancel sets result back to noResult. Callers read getResult, getSelectedId and getJustification
 * once the screen has closed.
 */
package app.activity;

import app.admission.BaseScreen;
import api.Session2;
import api.Session2;
import com.iw.mobile.IwMobileApp;
import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import graphics.Colors;
import ui.Font;
import ui.Button;
import ui.Browser;
import ui.TextArea;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import java.util.HashMap;

public class JustificationPanel extends BaseScreen {

    private DialogFactory.MapSelectDialog justificationList;

    private final Button okButton, cancelButton;

    /**
     * Stays -1 (noResult) until OK passes validation and stores 1.
     */
    private int result = -1;

    public final int noResult = -1;

    private String customText;

    /**
     * When false, the text area is read-only and only the OK button is shown.
     */
    private boolean editable = true;

    private DialogFactory optionsStore = new DialogFactory();

    /**
     * Upper bound on the typed text length; zero or less turns the check off.
     */
    private int maxLength;

    private TextArea textArea;

    private Panel centerPanel;

    private ScriptedPanel customPanel;

    private Panel listPanel;

    /**
     * Picks the cached constant list when true, otherwise the built-in connection options.
     */
    private boolean gpsContingency = true;

    Session2 session;

    /**
     * When non-null, used as the list options as given, ahead of every other source.
     */
    private HashMap optionsMap;

    public Integer getSelectedId() {
        return justificationList.getIndex();
    }

    public int getResult() {
        return result;
    }

    public String getJustification() {
        if (useCustomText) {
            return customText;
        }
        // textArea exists only when useCustomText is false, which this branch guarantees.
        return textArea.getContent();
    }

    private boolean useCustomText = false;

    public JustificationPanel(String title, boolean editable, boolean useCustomText, int maxLength, boolean gpsContingency) {
        this(title, editable, useCustomText, maxLength, null, gpsContingency);
    }

    public JustificationPanel(String title, boolean editable, boolean useCustomText, int maxLength, HashMap optionsMap, boolean gpsContingency) {
        super();
        setTitle(title);
        // Created before buildOptions runs, since the cached-constants lookup needs it.
        session = new Session2(-1, "");
        this.editable = editable;
        this.useCustomText = useCustomText;
        this.maxLength = maxLength;
        this.optionsMap = optionsMap;
        this.gpsContingency = gpsContingency;
        okButton = createOkButton();
        cancelButton = createCancelButton();
        // Must follow the field assignments above, because buildOptions reads optionsMap,
        // gpsContingency and session.
        justificationList = optionsStore.createIndexedDialog("Justificativa", buildOptions(), true);
        Panel northPanel = new Panel(new BorderLayout());
        Style s = northPanel.getStyle();
        Border line = Border.line(1, Colors.lightGray);
        Border none = Border.empty();

        s.setSpacing(Border.compound(none, line, none, none));
        s.setAlignment((byte) 2);

        s.setPadding(1, 1, 3, 3);
        s.setVerticalAlignment((byte) 2);
        s.setMargin(3, 3, 1, 1);
        listPanel  = new Panel(BoxLayout.newLayout());
        listPanel.add(justificationList);
        northPanel.addToRegion("Center", listPanel);

        centerPanel = new Panel(new BorderLayout());
        centerPanel.setScrollable(true);

        // In custom-text mode textArea stays null, which is why the OK check tests it for null.
        if (useCustomText) {
            customPanel = new ScriptedPanel();
            centerPanel.addToRegion("Center", customPanel);
        } else {
            textArea = createTextArea();
            centerPanel.addToRegion("Center", textArea);
        }

        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
        Panel southPanel;
        // Cancel is still built in read-only mode but never added, so only OK can close the screen
        // from the buttons.
        if (editable) {
            southPanel = new Panel(new GridLayout(1, 2));
            southPanel.addComponent(okButton);
            southPanel.addComponent(cancelButton);
        } else {
            southPanel = new Panel(new BorderLayout());
            southPanel.addToRegion("Center", okButton);
        }
        setLayout(new BorderLayout());
        addToRegion("North", northPanel);
        addToRegion("Center", centerPanel);
        addToRegion("South", southPanel);
    }

    private TextArea createTextArea() {
        TextArea emptyComponent = new TextArea();
        emptyComponent.getStyle().setSpacing(Border.line(1, 0));
        emptyComponent.getStyle().setBorder(Font.newBorder(64, 0, 0));
        // Lets the area grow with its text inside the scrollable center panel.
        emptyComponent.setGrowByContent(true);
        emptyComponent.getStyle().setMargin(2, 2, 2, 2);
        emptyComponent.setEditable(editable);
        return emptyComponent;
    }

    private Button createCancelButton() {
        Button btCancel = new Button(translate("TT_Cancel"));
        btCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent createEnableSetting) {
                // Overwrites any earlier value so getResult reports -1 for a cancelled screen.
                result = noResult;
                close();
            }
        });
        return btCancel;
    }

    /**
     * Returns the caller's map if one was given; otherwise the cached constants when
     * gpsContingency is set, else three fixed entries keyed 0 to 2 in offline mode or only key 0
     * online. Any exception is shown in an error box and yields an empty map.
     */
    private HashMap buildOptions() {

        if (optionsMap != null) {
            return optionsMap;
        }

        try {
            if (gpsContingency) {
                return CacheManager.getConstants(session, "K_CAP_MOBILE_GPS_CONTIGENCY", true);
            } else {
                if (IwMobileApp.getInstance().isOfflineMode()) {
                    HashMap optionsMap = new HashMap();
                    optionsMap.put(0, "Erro de conexão com a internet");
                    optionsMap.put(1, "Não foi possível obter localização pelo GPS");
                    optionsMap.put(2, "Outro motivo...");
                    return optionsMap;
                } else {
                    HashMap optionsMap = new HashMap();
                    optionsMap.put(0, "Erro de conexão com a internet");
                    return optionsMap;
                }
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
            return new HashMap();
        }
    }

    private Button createOkButton() {
        Button btOK = new Button(translate("OK"));
        btOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent createEnableSetting) {
                // A null or empty selection text keeps the screen open with a prompt.
                if (justificationList.getText() == null || justificationList.getText().length() == 0)
                {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Você deve selecionar uma justificativa.");
                }
                else if (maxLength > 0 && textArea != null && textArea.getContent() != null && textArea.getContent().length() > maxLength) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Texto muito grande para o campo. " +
                            "O tamanho máximo do texto é de " + maxLength + " caracteres.");
                } else {
                    result = 1;
                    close();
                }
            }
        });
        return btOK;
    }

    // Turns auto resizing back on whenever content is set or a load listener is added.
    class ScriptedPanel extends Browser {

        public ScriptedPanel() {
            super();
        }

        @Override
        public void setContent(String script, String value) {
            super.setContent(script, value);
            // Called after the superclass call so the resize applies to the newly loaded content.
            setAutoResize(true);
        }

        @Override
        public void addEventListener(String event, ActionListener action) {
            super.addEventListener(event, action);
            // Other event names leave the resize setting unchanged.
            if (event.equals("onLoad")) {
                setAutoResize(true);
            }
        }
    }
}
