/*
 * Builds a justification form with three parts: a select field filled from a constants map, either
 * a plain text area or an embedded browser editor, and the confirm buttons. The constructor stores
 * all its arguments first, because loading the select options reads the stored map and session. It
 * then lays out the select at the top, the editor in the center and the buttons at the bottom. OK
 * validates the selection and the text length, sets the result code to 1 and runs the current
 * screen's back action. Cancel sets -1 and leaves the same way. Callers read the outcome through
 * getResult, getText and getJustificationIndex.
 */
package app.activity;

import java.util.HashMap;

import api.Session2;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Font;
import ui.Browser;
import ui.Button;
import ui.TextArea;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;

public class JustificationDialog extends StatusPanel {
    public final int defaultResult = -1;
    Session2 session;
    private DialogFactory justificationCatalog = new DialogFactory();
    private TextArea textArea;
    private boolean showButtons = true;
    private boolean useCustomEditor = false;
    private final Button okButton;
    private final Button cancelButton;
    private String textValue;
    private Integer defaultJustification;
    private DialogFactory.MapSelectDialog justificationField;
    private Panel justificationPanel;
    private Panel bodyPanel;
    private OnLoadEditor editor;
    /**
     * Stays -1 unless OK passes validation, and Cancel resets it to -1, so -1 means the form was
     * not confirmed.
     */
    private int resultCode = -1;
    /**
     * A value of zero or less turns off the length check in the OK handler.
     */
    private int maxLength;
    /**
     * When null, the select options come from the cached constants instead (see
     * loadContingencyMap).
     */
    private HashMap contingencyMap;

    private String initialValue;

    public JustificationDialog(String title, boolean showButtons, boolean useCustomEditor, int maxLength) {
        this(title, showButtons, useCustomEditor, maxLength, null, null, null);
    }

    public JustificationDialog(String title, boolean showButtons, boolean useCustomEditor, int maxLength, HashMap contingencyMap) {
        this(title, showButtons, useCustomEditor, maxLength, contingencyMap, null, null);
    }

    public JustificationDialog(String title, boolean showButtons, boolean useCustomEditor, int maxLength, HashMap contingencyMap, Integer defaultJustification, String initialValue) {
        super();
        setTitle(title);
        // Used only by loadContingencyMap, when no map was passed in.
        session = new Session2(-1L, "");
        this.showButtons = showButtons;
        this.useCustomEditor = useCustomEditor;
        this.maxLength = maxLength;
        // These fields must be assigned before the select field is created below, because
        // loadContingencyMap reads contingencyMap and session.
        this.contingencyMap = contingencyMap;
        this.defaultJustification = defaultJustification;
        this.initialValue = initialValue;

        okButton = createOkButton();
        cancelButton = createCancelButton();

        // The flag is true when there is no default or the default index is 0 or more, and false
        // for a default of -1 or lower. The same test decides which validation branch OK takes.
        justificationField = justificationCatalog.createSelectDialog("Justificativa ...", loadContingencyMap(), defaultJustification == null || defaultJustification > -1);

        Panel justificationContainer = new Panel(new BorderLayout());

        Style wStyle0 = justificationContainer.getStyle();
        Border line = Border.line(1, Colors.lightGray);
        Border none = Border.none();
        // Only one side gets a 1-unit light gray line; the other three sides stay borderless.
        wStyle0.setBorder(Border.combine(none, line, none, none));
        wStyle0.setMarginUnit((byte) 2);
        wStyle0.setMargin(1, 1, 3, 3);
        wStyle0.setPaddingUnit((byte) 2);
        wStyle0.setPadding(3, 3, 1, 1);

        justificationPanel = new Panel(BoxLayout.createRow());
        justificationPanel.add(justificationField);

        justificationContainer.addAt("Center", justificationPanel);

        bodyPanel = new Panel(new BorderLayout());
        bodyPanel.setScrollableY(false);
        bodyPanel.getStyle().setMarginUnit((byte) 2);

        // iOS devices get wider margins around the body than other platforms.
        if (IwMobileApp.getInstance().isIosDevice()) {
            bodyPanel.getStyle().setMargin(10, 16, 1, 1);
        } else {
            bodyPanel.getStyle().setMargin(2, 1, 1, 1);
        }

        // Exactly one of editor and textArea is created and the other stays null. getText and the
        // initial-value step below depend on which one exists.
        if (useCustomEditor) {
            editor = new OnLoadEditor();
            bodyPanel.addAt("Center", editor);
        } else {
            textArea = createTextArea();
            bodyPanel.addAt("Center", textArea);
        }

        Panel buttonContainer;

        okButton.setFocusable(true);
        cancelButton.setFocusable(true);

        // With buttons, OK and Cancel share a one-row, two-column grid. Without them, only OK is
        // placed, centered.
        if (showButtons) {
            buttonContainer = new Panel(new GridLayout(1, 2));
            buttonContainer.append(okButton);
            buttonContainer.append(cancelButton);
        } else {
            buttonContainer = new Panel(new BorderLayout());
            buttonContainer.addAt("Center", okButton);
        }

        setLayout(new BorderLayout());
        addAt("North", justificationContainer);
        addAt("Center", bodyPanel);
        addAt("South", buttonContainer);

        // A non-null default preselects that index in the select field.
        if (defaultJustification != null && defaultJustification != null) {
            justificationField.setIndex(defaultJustification);
        }

        // The initial value only reaches the plain text area. With the custom editor it is
        // ignored, and a null or empty value leaves the area blank.
        if (textArea != null && initialValue != null && !initialValue.isEmpty())
            textArea.setText(initialValue);
    }

    private Button createCancelButton() {
        Button cancelButton = new Button(translate("TT_Cancel"));
        cancelButton.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Marks the form as cancelled before leaving through the current screen's back
                // action, which is given a null event.
                resultCode = -1;
                Application.getInstance().getCurrent().getBackAction().actionPerformed(null);
            }
        });
        return cancelButton;
    }

    private Button createOkButton() {
        Button okButton = new Button(translate("OK"));
        okButton.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Before we record any value, check if we have one.
                boolean dirty = false;

                // A null or empty select text counts as no justification chosen.
                if (justificationField.getText() == null || justificationField.getText().length() == 0) {
                    dirty = true;
                }

                // With no default or a non-negative default, an empty selection is rejected.
                // Example: default null and nothing picked shows the message, and the result code
                // stays where it was.
                if (dirty && (defaultJustification == null || defaultJustification > -1)) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                        "Você deve selecionar uma justificativa.");
                    return;
                } else if (dirty && defaultJustification != null && defaultJustification == -1) {
                    if (justificationField.getText() == null || justificationField.getText().isEmpty()) {
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                                "Você deve selecionar uma justificativa.");
                        return;
                    }
                } else {
                    // The length check runs only on the else path, and only for the plain text
                    // area. Example: maxLength 200 and 201 typed characters shows the message and
                    // keeps the form open.
                    if (maxLength > 0 && textArea != null && textArea.getText() != null && textArea.getText().length() > maxLength) {
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                                "Texto muito grande para o campo. O tamanho máximo do texto é de " + maxLength + " caracteres.");
                        return;
                    }
                }

                // Reached only after validation; 1 marks a confirmed result before navigating
                // back.
                resultCode = 1;
                Application.getInstance().getCurrent().getBackAction().actionPerformed(null);
            }
        });
        return okButton;
    }

    private TextArea createTextArea() {
        TextArea textArea = new TextArea();

        textArea.getStyle().setBorder(Border.line(1, 0));
        textArea.getStyle().setFontStyle(Font.create(64, 0, 0));
        textArea.setAutoGrow(false);
        textArea.getStyle().setPadding(2, 2, 2, 2);
        // The text can be edited only when the OK/Cancel pair is shown.
        textArea.setEditable(showButtons);
        return textArea;
    }

    /**
     * Returns the map passed to the constructor if there is one, otherwise the cached constants
     * for the key below. If that lookup throws, the error is shown and an empty map is returned,
     * so the select field can still be built.
     */
    private HashMap loadContingencyMap() {
        if (contingencyMap != null)
            return contingencyMap;
        try {
            return CacheManager.getConstants(session, "K_CAP_MOBILE_QRCODE_CONTIGENCY", true);
        } catch(Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }

        return new HashMap();
    }

    /**
     * Returns textValue when the custom editor is in use, otherwise the text area's current
     * content.
     */
    public String getText() {
        if (useCustomEditor) {
            return textValue;
        } else {
            return textArea.getText();
        }
    }

    public Integer getJustificationIndex() {
        return new Integer(justificationField.getIndex());
    }

    public int getResult() {
        return resultCode;
    }

    /**
     * Browser subclass that calls setReady(true) whenever a property is set and whenever an onLoad
     * listener is registered, each time after the superclass call.
     */
    class OnLoadEditor extends Browser {
        public OnLoadEditor() {
            super();
        }

        @Override
        public void setProperty(String property, String newValue) {
            super.setProperty(property, newValue);
            setReady(true);
        }

        @Override
        public void addEventListener(String eventType, ActionListener action) {
            super.addEventListener(eventType, action);

            // Only the onLoad event type triggers setReady; other listeners are just registered.
            if (eventType.equals("onLoad")) {
                setReady(true);
            }
        }
    }
}
