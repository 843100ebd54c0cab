/*
 * Asks for a signature text, which is checked against the active user's password when
 * requiresPassword is set, with Confirm and Cancel buttons beneath. Confirm stays disabled until
 * the field holds text. Confirm sets result to 1, runs the password check when required and
 * closes, while Cancel sets result to 0 and closes. Callers read getResult, isValid, getMessage
 * and getSignature afterwards. A toolbar button beside the field toggles the on-screen keyboard.
 */
package app.admission;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.TextField;
import events.ActionEvent;
import events.ActionListener;
import events.ChangeListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import graphics.Colors;

public class SignatureDialog extends BaseScreen {

    TextField signatureField;
    Button2 toolbarButton;
    Button confirmButton;
    Button cancelButton;
    /**
     * Holds 0 after Cancel or before any button is pressed, and 1 after Confirm.
     */
    private int result = 0;
    /**
     * Set only by the password check, so it stays false after Confirm when requiresPassword is
     * false.
     */
    private boolean valid = false;
    /**
     * Stays "." unless the password check runs, which sets either "OK" or the mismatch text.
     */
    private String message = ".";
    boolean requiresPassword;

    /**
     * A null title falls back to the localized TT_Signature title, and a password is required.
     */
    public SignatureDialog() {
        this(null, true);
    }

    private Button createCancelButton() {
        Button button = new Button("Cancelar");
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                result = 0;
                close();
            }
        });
        return button;
    }

    private Button createConfirmButton() {
        Button button = new Button(localize("TT_Confirm"));
        button.addActionListener(new ActionListener() {

            private void checkPassword() {
                // Exact, case-sensitive String.equals against the active service user's password,
                // which must be non-null.
                if (IwMobileApp.getInstance().getActiveService().getUser().getPassword().equals(signatureField.getText())) {
                    message = "OK";
                    valid = true;
                } else {
                    message = "Senha não confere";
                    valid = false;
                }
            }

            @Override
            public void actionPerformed(ActionEvent event) {
                // The result is set to 1 before the check, so a wrong password still reports 1;
                // isValid tells the two outcomes apart.
                result = 1;
                if (requiresPassword) {
                    checkPassword();
                }
                close();
            }
        });
        // Starts disabled; the field's change listener enables it once text is present.
        button.setEnabled(false);
        return button;
    }

    private Button2 createToolbar() {
        Style template = StyleFactory.shared().forName("Button");
        template.setForeground(ColorPalette.colorForestGreen);
        template.setBackground(ColorPalette.colorForestGreen);
        template.setGap(4);
        Icon icon = IconFactory.iconFor('\ue8f4', template).toIcon(100);

        Button2 button = new Button2(icon);
        button.getStyle().setGap(4);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // A tap sets input type 0 and a long press sets 65536 before the keyboard is
                // toggled, so the field's input type follows the last gesture used.
                signatureField.setInputType(0);
                if (signatureField.isKeyboardVisible()) {
                    signatureField.hideKeyboard();
                    signatureField.dismiss();
                } else {
                    signatureField.getKeyboard().show();
                }
            }
        });
        button.addLongPressListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                signatureField.setInputType(65536);
                if (signatureField.isKeyboardVisible()) {
                    signatureField.hideKeyboard();
                    signatureField.dismiss();
                } else {
                    signatureField.getKeyboard().show();
                }
            }
        });

        return button;
    }

    private TextField createSignatureField() {
        final TextField field = new TextField();

        // Starts with the same input type that the long press sets.
        field.setInputType(65536);
        field.addChangeListener(new ChangeListener() {

            @Override
            public void a(int x, int y) {
                String fieldContent = field.getText();
                // Re-evaluated on every change: null or empty text disables Confirm, and anything
                // else enables it.
                if (fieldContent != null && !fieldContent.equals("")) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });

        return field;
    }

    /**
     * Requires initComponents to have run first, since it places the field, the toolbar and both
     * buttons.
     */
    private void buildLayout() {
        this.setLayout(new BoxLayout(2));
        Panel p = new Panel(new FlowLayout(4));
        p.addComponent(confirmButton);
        p.addComponent(cancelButton);

        Border lspacing = Border.line(1, Colors.lightGray);
        Border nspacing = Border.none();

        // The toolbar button is attached to the field inside one wrapper, and the Confirm/Cancel
        // row is added below it.
        Component sigPanel = BorderLayout.wrapWithButton(signatureField, toolbarButton, null);
        sigPanel.setName("TextField");

        signatureField.getStyle().setPadding(Border.none());
        sigPanel.getStyle().setPadding(Border.of(nspacing, lspacing, nspacing, nspacing));

        getContent().addComponent(sigPanel);
        getContent().addComponent(p);
    }

    private void finishInit() {
    }

    private void initComponents() {
        signatureField = createSignatureField();
        toolbarButton = createToolbar();
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();
    }

    public String getMessage() {
        return message;
    }

    public String getSignature() {
        return signatureField.getText();
    }

    public int getResult() {
        return result;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isSignatureEmpty() {
        String st = signatureField.getText();
        return ((st == null) || "".equals(st));
    }

    public SignatureDialog(String title, boolean requiresPassword) {
        super();
        this.requiresPassword = requiresPassword;
        if (title != null) {
            setTitle(title);
        } else {
            setTitle(localize("TT_Signature"));
        }
        initComponents();
        buildLayout();
        finishInit();
    }
}
