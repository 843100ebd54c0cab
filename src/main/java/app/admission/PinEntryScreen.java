package app.admission;

import app.model.CacheManager;
import com.iw.mobile.ColorPalette;

/**
 * Asks for a PIN. Callers read getPinMode(), which is 1 after confirm and 0 after cancel.
 */
public class PinEntryScreen extends BaseScreen {

    h1.a1_2 pinField;
    j0.m_2 descriptionField;
    h1.g_2 confirmButton;
    h1.g_2 cancelButton;

    /**
     * Static, so it is shared by every instance. It keeps the last stored PIN until clearPin or
     * setPin replaces it.
     */
    static String pin;

    private String prompt;

    // Constructors

    /**
     * Construtor
     */
    public PinEntryScreen() {
        // A null prompt gives an empty description label that is never added to the layout.
        this(null);
    }

    public static void clearPin() {
        pin = null;
    }

    private h1.g_2 createCancelButton() {
        h1.g_2 button = new h1.g_2("Cancelar");

        button.t(PinCancelListener.create(this));

        return button;
    }

    private h1.g_2 createConfirmButton() {
        h1.g_2 button = new h1.g_2(translate("TT_Confirm"));

        button.t(ActionForwarder.of(this));

        // Starts disabled. The PIN field's change listener enables it once the text is non-empty.
        button.B5(false);
        return button;
    }

    private j0.m_2 createDescriptionField() {
        if (prompt == null) {
            return new j0.m_2("");
        }

        j0.m_2 label = new j0.m_2(prompt);
        label.l9().S0(h1.x_2.B(64, 1, 8));
        label.l9().Q0(ColorPalette.colorForestGreen);

        o1.g_2 desc_Style = label.l1();
        h1.w0_2 desc_Style_S0 = new h1.w0_2(2.0F, 2, 0, 1.0F);
        desc_Style.K0(o1.f_2.J0().W0(0).X0(10).V0(desc_Style_S0));
        desc_Style.G1((byte) 2);
        desc_Style.w1(1, 1, 1, 1);
        desc_Style.C0(ColorPalette.colorSteelBlue);
        desc_Style.I0(30);

        label.l1().n1((byte) 2);
        label.l1().d1(1, 1, 1, 1);
        return label;
    }
    
    private h1.a1_2 createPinField() {
        final h1.a1_2 field = new h1.a1_2();

        o1.g_2 pinfield_Style = field.l1();
        h1.w0_2 pinfield_Style_S0 = new h1.w0_2(2.0F, 2, 0, 1.0F);
        pinfield_Style.K0(o1.f_2.J0().W0(0).X0(10).V0(pinfield_Style_S0));
        pinfield_Style.G1((byte) 2);
        pinfield_Style.w1(1, 1, 1, 1);
        pinfield_Style.S0(h1.x_2.B(64, 1, 16));
        pinfield_Style.C0(ColorPalette.colorSteelBlue);
        pinfield_Style.Q0(ColorPalette.colorTeal);
        pinfield_Style.I0(30);

        field.j8("PIN");
        o1.g_2 descriptionLabelStyle = field.t7().l1();
        descriptionLabelStyle.G1((byte) 2);
        descriptionLabelStyle.w1(1, 1, 1, 1);
        descriptionLabelStyle.S0(h1.x_2.B(64, 0, 0));

        j1.f_2 changeListener = new j1.f_2() {
            @Override
            public void a(int arg0, int arg1) {
                // This local shadows the static pin and only drives the confirm button's enabled
                // state.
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
        V8(new m1.b_2(2));
        h1.r_2 panel = new h1.r_2(new m1.c_2(4));

        panel.i7(confirmButton);
        panel.i7(cancelButton);

        // An empty prompt still builds a styled label in createDescriptionField, but it is not
        // added here.
        if (prompt != null && prompt.length() > 0) {
            Y9().d7(descriptionField);
        }
        Y9().d7(pinField);
        Y9().d7(panel);
    }

    static void onConfirm(PinEntryScreen screen, j1.a_2 event) {
        screen.pinMode = 1;
        // Keep the PIN for the session when the digital signature setting asks for it
        if ("1".equals(CacheManager.getParameter(null, "GLB_DIGITAL_SIGN_SESSION_PIN", "."))) {
            pin = screen.readPin();
        }
        // pinMode stays 1 even when the PIN is not stored, so the static pin may still hold an
        // older value.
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
     * Although declared here, it is initialized to 0 before any constructor body runs.
     */
    int pinMode = 0;

    // Constructors

    /**
     * Construtor
     */
    public PinEntryScreen(String aPrompt) {
        // Must be set before initComponents, because createDescriptionField reads it.
        prompt = aPrompt;
        final String screenTitle = translate("TT_Pin");
        Bb(screenTitle);

        // Components are created before buildLayout adds them, and confirmButton exists before the
        // PIN field's listener can fire.
        initComponents();
        buildLayout();
        setupExtras();
    }


    // Public methods
    public String readPin() {
        return pinField.B7();
    }
}
