package app.pdf;

import ui.Icon;
import ui.Button;

/**
 * Every constructor sets styleState to 0 and passes "IwButtonStyle" to z6; new constructors should
 * do the same.
 */
public class StyledButton extends Button {

    private int styleState;

    public StyledButton() {
        super();
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    public StyledButton(final Icon icon) {
        super(icon);
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    public StyledButton(final String strText) {
        super(strText);
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    public StyledButton(String strText, Icon icon) {
        super(strText, icon);
        this.styleState = 0;
        z6("IwButtonStyle");
    }

    /** The icon the button shows while it is not active. */
    public void setOffIcon(Icon icon) {
        setDisabledIcon(icon);
    }

    /**
     * An active button (styleState 1) takes taps and shows its icon; an inactive one (0) ignores
     * them and shows the off icon.
     */
    public void setActive(boolean active) {
        this.styleState = active ? 1 : 0;
        setEnabled(active);
    }

    public boolean isActive() {
        return styleState == 1;
    }
}
