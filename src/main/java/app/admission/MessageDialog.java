/*
 * Shows a read-only, word-wrapped block of text above a single OK button. setText replaces what is
 * displayed. Pressing OK records selection 1 and then performs the application navigator's back
 * action.
 */
package app.admission;

import api.Session2;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.TextArea;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import styles.Style;

public class MessageDialog extends BaseScreen {

    /** Shown without blocking: its caller (the delivery's "Ajuda") sets the back command that OK runs after showing it. */
    {
        setModal(false);
    }

    public final int noSelection = -1;

    /**
     * Starts equal to noSelection (-1); the OK listener is the only code shown that changes it,
     * setting it to 1.
     */
    private int selection = -1;
    Session2 owner;
    private final Button okButton;
    private TextArea textArea;
    private Panel centerPanel;

    public MessageDialog(Session2 owner, String title) {
        super();
        this.owner = owner;
        setTitle(title);
        okButton = createOkButton();

        textArea = createTextArea();

        centerPanel = new Panel(new BorderLayout());
        centerPanel.setFocusable(true);
        // The text area fills the center of its own panel, and that panel fills the screen's
        // center while the button row sits to the south.
        centerPanel.addToLayout("Center", textArea);

        okButton.setEnabled(true);
        Panel buttonPanel = new Panel(new GridLayout(1, 1));
        buttonPanel.addComponent(okButton);

        setLayout(new BorderLayout());
        addToLayout("Center", centerPanel);
        addToLayout("South", buttonPanel);

    }

    private Button createOkButton() {
        Button button = new Button(translate("OK"));
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                selection = 1;
                // Selection is recorded before the back action runs, and the action receives a
                // null event.
                Application.getInstance().getNavigator().getBackAction().perform(null);
            }
        });
        return button;
    }

    private TextArea createTextArea() {
        TextArea tArea = new TextArea();
        Style tAStyle = tArea.getStyle();
        tAStyle.setBorder(Font.createBorder(64, 0, 0));
        tArea.setWordWrap(true);
        // Because it is neither editable nor selectable, the area only displays text supplied
        // through setText.
        tArea.setEditable(false);
        Style fStyle = tArea.getStyle();
        fStyle.setMargins(1, 1, 1, 1);
        fStyle.setGap(1);
        tArea.setSelectable(false);
        return tArea;
    }

    public void setText(String s) {
        textArea.setText(s);
        textArea.refresh();
    }
}
