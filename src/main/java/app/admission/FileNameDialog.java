/*
 * Asks for a file name in one input field with confirm and cancel buttons, and reports the choice
 * through getResult and getFileName. The constructor stores the given path first, builds the
 * controls and layout, and only then copies a non-null path into the field. Confirm accepts only
 * text that is non-blank after trimming; it then stores the untrimmed text, sets result to 1 and
 * closes. With blank text the click does nothing and the dialog stays open. Cancel sets result to
 * 0 and closes, leaving fileName as the initial path.
 */
package app.admission;

import app.model.DialogFactory;
import events.ActionEvent;
import events.ActionListener;
import layouts.FlowLayout;
import layouts.BoxLayout;
import ui.Button;
import ui.Panel;

public class FileNameDialog extends BaseScreen {

    private DialogFactory.InputDialog fileNameField;
    Button confirmButton;
    Button cancelButton;
    private int result = 0;
    private DialogFactory fieldFactory = new DialogFactory();
    String fileName;

    public FileNameDialog(final String title, final String path) {

        setTitle(title);
        this.fileName = path;
        createControls();
        buildLayout();
        loadFileName();

    }

    private Button createCancelButton() {

        Button button = new Button(translate("TT_Cancel"));
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {

                result = 0;
                close();

            }

        });
        return button;

    }

    private Button createConfirmButton() {

        Button button = new Button(translate("TT_Confirm"));
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {

                // A field holding only spaces, e.g. "   ", trims to empty and is ignored, keeping
                // the dialog open with result unchanged.
                if (!fileNameField.getText().trim().equals("")) {

                    result = 1;
                    // Stores the raw text, so leading or trailing spaces, e.g. " report ", survive
                    // even though the check above trimmed them.
                    setFileName(fileNameField.getText());
                    close();

                }

            }

        });
        return button;

    }

    private void buildLayout() {

        Panel buttonPanel = new Panel(new FlowLayout());
        buttonPanel.addComponent(confirmButton);
        buttonPanel.addComponent(cancelButton);
        getContentPane().setLayout(new BoxLayout(2));
        getContentPane().addComponent(fileNameField);
        getContentPane().addComponent(buttonPanel);

    }

    private void loadFileName() {

        if (getFileName() != null) {

            fileNameField.setText(fileName);

        }

    }

    private void createControls() {

        fileNameField = fieldFactory.createInputDialogWithAction("Nome do arquivo", true, true, true, null);
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();

    }

    public String getFileName() {

        return fileName;

    }

    public int getResult() {

        return result;

    }

    public void setFileName(final String value) {

        this.fileName = value;

    }

}
