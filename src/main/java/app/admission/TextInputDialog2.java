/*
 * Modal, non-cancelable text prompt with a single field above a row of confirm and cancel buttons.
 * Closing goes through the dismiss listener, fired with a null event, and the caller reads result
 * and getText afterward. access$400 sets result to 1 and dismisses unless the text contains a
 * backslash, in which case an error dialog appears and the prompt stays open. The constructor
 * stores initialText before createControls because createTextField reads it, and it requests focus
 * only after the layout is built.
 */
package app.admission;

import ui.TextField;
import events.ActionEvent;
import layouts.BorderLayout;
import layouts.GridLayout;
import ui.Button;
import ui.Dialogs;
import ui.Panel;

public class TextInputDialog2 extends BaseScreen {

    TextField inputField;
    private Button confirmButton;
    private Button cancelButton;
    int result = 0;
    private final String title;
    private final String initialText;

    public String getText() {

        return inputField.getText();

    }

    public TextInputDialog2(final String title, final String initialText) {

        // Shows the title without its first six characters; a title shorter than six characters
        // makes substring throw StringIndexOutOfBoundsException. The full string is kept in the
        // title field.
        setTitle(title.substring(6));
        this.title = title;
        // Must be assigned before createControls, since createTextField reads it.
        this.initialText = initialText;
        setCancelable(false);
        createControls();
        buildLayout();
        focusField();
        setModal(true);

    }

    private Button createCancelButton() {

        Button button = new Button(translate("TT_Cancel"));
        button.addActionListener(CancelActionListener.create(this));
        return button;

    }

    private Button createConfirmButton() {

        Button button = new Button(translate("TT_Confirm"));
        button.addActionListener(BoundClickListener.create(this));
        return button;

    }

    private TextField createTextField() {

        return new TextField(initialText);

    }

    private void buildLayout() {

        // A grid of one row and two columns holds confirm, then cancel.
        Panel buttonPanel = new Panel(new GridLayout(1, 2));
        buttonPanel.addComponent(confirmButton);
        buttonPanel.addComponent(cancelButton);
        Panel centerPanel = new Panel(new BorderLayout());
        centerPanel.setOpaque(false);
        centerPanel.addWithConstraint("Center", inputField);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setOpaque(true);
        getContentPane().addWithConstraint("Center", centerPanel);
        getContentPane().addWithConstraint("South", buttonPanel);

    }

    static void access$400(TextInputDialog2 dialog, ActionEvent event) {

        // result becomes 1 before the backslash check, so a rejected attempt still leaves it at 1
        // while the dialog stays open.
        dialog.result = 1;

        // a backslash is not accepted in the text
        if (dialog.inputField.getText().contains("\\")) {

            // Text such as "C:\temp" triggers this message, and the early return skips dismissal
            // so the user can edit the text.
            Dialogs.show("Erro", "Barra invertida [\\]\nnão permitido.", "OK", null);
            return;

        }

        // A null event is passed, so the dismiss listener must not rely on the event.
        dialog.getDismissListener().actionPerformed(null);

    }

    private void focusField() {

        inputField.requestFocus();

    }

    private void createControls() {

        inputField = createTextField();
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();

    }

}
