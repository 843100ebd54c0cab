package app.pdf;

import h1.c0_2;
import h1.g_2;

/**
 * Every constructor sets styleState to 0 and passes "IwButtonStyle" to z6; new constructors should
 * do the same.
 */
public class StyledButton extends g_2 {

    private int styleState;

    public StyledButton() {
        super();
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    public StyledButton(final c0_2 icon) {
        super(icon);
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    public StyledButton(final String strText) {
        super(strText);
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    public StyledButton(String strText, c0_2 icon) {
        super(strText, icon);
        this.styleState = 0;
        z6("IwButtonStyle");
    }
}
