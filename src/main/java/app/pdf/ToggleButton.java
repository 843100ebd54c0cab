/*
 * A styled button whose color and optional icon follow its checked state. B5 re-applies them on
 * each change. The constructor calls B5 last, so colorOn, iconChar and hasCheckbox are already set
 * when it runs.
 */
package app.pdf;

import com.iw.mobile.ColorPalette;

public class ToggleButton extends StyledButton {
    int colorOn;
    boolean hasCheckbox;
    char iconChar;

    public ToggleButton(String name, char iconChar, int onColor, boolean checked, boolean isCheckbox) {
        this.colorOn = onColor;
        this.hasCheckbox = isCheckbox;
        this.iconChar = iconChar;

        // Build the caption
        J7(name);

        l1().Q0(onColor);
        l1().l0(1);
        l1().d1(7, 7, 1, 1);
        l1().w1(0, 0, 30, 30);

        styles.Style s0 = l1();
        s0.I0(30);
        ui.Stroke rr0 = new ui.Stroke(2f, 2, 0, 1f);
        s0.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(rr0));
        s0.C0(ColorPalette.colorSteelBlue);

        B5(checked);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void B5(boolean _checked) {
        super.B5(_checked);
        styles.Style s = styles.StyleFactory.j().g("Button");
        if (_checked) {
            l1().Q0(colorOn);
            s.Q0(colorOn);
        } else {
            l1().Q0(graphics.Colors.i);
            s.Q0(graphics.Colors.i);
        }
        // The character '0' means no icon. Otherwise the icon is rebuilt from the fresh Button
        // style each time, so its color matches the state.
        if (iconChar != '0' )  i(ui.IconFactory.m0(iconChar, s));

        // For checkbox buttons, C6 gets the checked value and I5 gets its opposite.
        if (hasCheckbox) {
            C6(_checked);
            I5(!_checked);
        }
    }

    @Override
    public void J7(String _text) {
        // Every caption gets two leading spaces, including the one set in the constructor: "Save"
        // becomes "  Save".
        super.J7("  " + _text);
    }

}
