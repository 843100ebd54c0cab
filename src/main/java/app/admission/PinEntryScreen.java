/*
 * Builds a PIN prompt dialog with an optional styled description, a PIN text field and a row
 * holding confirm and cancel buttons. Confirm gets B5(false) when created, and a change listener
 * on the field calls B5 with false while its text is null or empty and true otherwise. Confirming
 * sets pinMode to 1 and, when the GLB_DIGITAL_SIGN_SESSION_PIN parameter is "1", copies the field
 * text into the static pin read through getPin; cancelling, in PinCancelListener, sets pinMode to
 * 0. Callers read the outcome from getPinMode.
 */
package app.admission;

import app.model.CacheManager;
import com.iw.mobile.ColorPalette;

public class PinEntryScreen extends BaseScreen {

    ui.TextField pinField;
    widgets.SpanLabel descriptionField;
    ui.Button confirmButton;
    ui.Button cancelButton;

    /**
     * Static, so one value is shared by every instance and stays after the dialog is gone until
     * setPin or clearPin changes it.
     */
    static String pin;

    private String prompt;

    // Constructors

    /**
     * Construtor
     */
    public PinEntryScreen() {
        // A null prompt makes createDescriptionField return an empty label and buildLayout leave
        // the description out.
        this(null);
    }

    public static void clearPin() {
        pin = null;
    }

    private ui.Button createCancelButton() {
        ui.Button button = new ui.Button("Cancelar");

        button.t(PinCancelListener.create(this));

        return button;
    }

    private ui.Button createConfirmButton() {
        ui.Button button = new ui.Button(translate("TT_Confirm"));

        button.t(ActionForwarder.of(this));

        button.B5(false);
        return button;
    }

    private widgets.SpanLabel createDescriptionField() {
        if (prompt == null) {
            return new widgets.SpanLabel("");
        }

        widgets.SpanLabel label = new widgets.SpanLabel(prompt);
        label.l9().S0(ui.Font.B(64, 1, 8));
        label.l9().Q0(ColorPalette.colorForestGreen);

        styles.Style desc_Style = label.l1();
        ui.Stroke desc_Style_S0 = new ui.Stroke(2.0F, 2, 0, 1.0F);
        desc_Style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(desc_Style_S0));
        desc_Style.G1((byte) 2);
        desc_Style.w1(1, 1, 1, 1);
        desc_Style.C0(ColorPalette.colorSteelBlue);
        desc_Style.I0(30);

        label.l1().n1((byte) 2);
        label.l1().d1(1, 1, 1, 1);
        return label;
    }
    
    private ui.TextField createPinField() {
        final ui.TextField field = new ui.TextField();

        styles.Style pinfield_Style = field.l1();
        ui.Stroke pinfield_Style_S0 = new ui.Stroke(2.0F, 2, 0, 1.0F);
        pinfield_Style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(pinfield_Style_S0));
        pinfield_Style.G1((byte) 2);
        pinfield_Style.w1(1, 1, 1, 1);
        pinfield_Style.S0(ui.Font.B(64, 1, 16));
        pinfield_Style.C0(ColorPalette.colorSteelBlue);
        pinfield_Style.Q0(ColorPalette.colorTeal);
        pinfield_Style.I0(30);

        field.j8("PIN");
        styles.Style descriptionLabelStyle = field.t7().l1();
        descriptionLabelStyle.G1((byte) 2);
        descriptionLabelStyle.w1(1, 1, 1, 1);
        descriptionLabelStyle.S0(ui.Font.B(64, 0, 0));

        events.ChangeListener changeListener = new events.ChangeListener() {
            @Override
            public void a(int arg0, int arg1) {
                String pin = field.B7();
                if (pin == null || "".equals(pin)) {
                    confirmButton.B5(false);
                } else {
                    confirmButton.B5(true);
                }
            }
        };

        field.b7(changeListener);
        return field;
    }
    
    public static String getPin() {
        return pin;
    }

    private void buildLayout() {
        V8(new layouts.BoxLayout(2));
        ui.Panel panel = new ui.Panel(new layouts.FlowLayout(4));

        panel.i7(confirmButton);
        panel.i7(cancelButton);

        // Added only for a non-null, non-empty prompt; an empty prompt still gets a label from
        // createDescriptionField, but it is never placed.
        if (prompt != null && prompt.length() > 0) {
            Y9().d7(descriptionField);
        }
        Y9().d7(pinField);
        Y9().d7(panel);
    }

    static void onConfirm(PinEntryScreen screen, events.ActionEvent event) {
        screen.pinMode = 1;
        // Keep the PIN for the session when the digital signature setting asks for it
        if ("1".equals(CacheManager.getParameter(null, "GLB_DIGITAL_SIGN_SESSION_PIN", "."))) {
            // Any parameter value other than exactly "1" leaves the static pin unchanged, so a
            // value set earlier stays.
            pin = screen.readPin();
        }
        screen.E9();
    }

    private void setupExtras() {
    }

    private void initComponents() {
        descriptionField = createDescriptionField();
        pinField = createPinField();
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();
    }

    public int getPinMode() {
        return pinMode;
    }

    public static void setPin(String aPin) {
        pin = aPin;
    }
    /**
     * 0 until a button acts: confirm sets 1 and cancel 0; PinCancelListener writes it directly,
     * which needs this package-private access.
     */
    int pinMode = 0;

    // Constructors

    /**
     * Construtor
     */
    public PinEntryScreen(String aPrompt) {
        prompt = aPrompt;
        final String screenTitle = translate("TT_Pin");
        Bb(screenTitle);

        // Components are created before buildLayout adds them; the other order would add null
        // fields.
        initComponents();
        buildLayout();
        setupExtras();
    }


    // Public methods
    public String readPin() {
        return pinField.B7();
    }
}
