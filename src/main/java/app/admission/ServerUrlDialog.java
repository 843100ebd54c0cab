/*
 * Prompts for one text value in a field built from the hint, size, rows, columns and password
 * flag, and returns it through getResult and getUrl. The eight-argument constructor does the work;
 * the seven-argument one passes required as false. The field is created before createControls and
 * buildLayout, since buildLayout adds it and the confirm listener reads it. Confirm sets result to
 * 1 and stores the untrimmed text unless required is true and the text is blank. Cancel sets
 * result to 0 and leaves url as the initial path.
 */
package app.admission;

import app.model.DialogFactory;
import events.ActionEvent;
import events.ActionListener;
import layouts.FlowLayout;
import layouts.BoxLayout;
import ui.Button;
import ui.Panel;

public class ServerUrlDialog extends BaseScreen {

    Button confirmButton;
    Button cancelButton;
    private int result = 0;
    private DialogFactory fieldFactory = new DialogFactory();
    /**
     * When false, confirm accepts any text, including an empty field.
     */
    private boolean required = false;
    String url;
    private DialogFactory.EditDialog urlField;

    public ServerUrlDialog(final String title,
                           final String hint,
                           final String path,
                           final int size,
                           final int rows,
                           final int columns,
                           final boolean password) {

        this(title, hint, path, size, rows, columns, password, false);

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

                // With required false the second operand always passes; with required true, "   "
                // trims to empty and the click is ignored.
                if (!urlField.getText().trim().equals("") || !required) {

                    result = 1;
                    setUrl(urlField.getText());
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
        getContentPane().addComponent(urlField);
        getContentPane().addComponent(buttonPanel);

    }

    private void loadUrl() {

        if (getUrl() != null) {

            urlField.setText(url);

        }

    }

    private void createControls() {

        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();

    }

    public String getUrl() {

        return url;

    }

    public int getResult() {

        return result;

    }

    public void setUrl(String value) {

        this.url = value;

    }

    public ServerUrlDialog(
        final String title,
        final String hint,
        final String path,
        final int size,
        final int rows,
        final int columns,
        final boolean password,
        final boolean required) {

        setTitle(title);
        this.url = path;
        this.required = required;
        // Built before createControls and buildLayout, because the layout adds it and the confirm
        // listener reads it.
        urlField = fieldFactory.createEditDialogWithOptions(hint, true, size, rows, columns, password);
        createControls();
        buildLayout();
        // Copies path into the field only when it is non-null; otherwise the field keeps whatever
        // the factory gave it.
        loadUrl();

    }

}
