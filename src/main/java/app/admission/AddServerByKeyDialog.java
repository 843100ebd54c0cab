/*
 * Shows a dialog with a text field for pasting a server key, plus confirm and cancel buttons, and
 * reports the outcome through result and key. The constructor builds the controls, lays them out
 * and then calls setKey. setKey writes into keyField, so createControls must run first. The
 * confirm and cancel listeners write result, and on confirm also key, straight into these
 * package-visible fields and then close the dialog. Callers read getResult (1 for an accepted
 * non-blank key, 0 otherwise) and getKey once it closes.
 */
package app.admission;

import app.model.DialogFactory;
import com.iw.mobile.ColorPalette;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Style;
import ui.Font;
import ui.Button;
import ui.Panel;

public class AddServerByKeyDialog extends BaseScreen {

    DialogFactory.EditDialog keyField;
    Button confirmButton;
    Button cancelButton;
    /**
     * Stays 0 unless the confirm listener accepts a non-blank key; cancelling also writes 0.
     */
    int result = 0;
    private DialogFactory fieldFactory = new DialogFactory();
    /**
     * Holds the preset key until confirm overwrites it with the field text; cancelling leaves
     * whatever setKey stored.
     */
    String key = null;

    public AddServerByKeyDialog() {

        // Delegates with a null key, so key stays null and setKey passes null to the field.
        this(null);

    }

    private Button createCancelButton() {

        Button button = new Button("Cancelar");
        button.addActionListener(ServerKeyCancelListener.create(this));
        return button;

    }

    private Button createConfirmButton() {

        Button button = new Button(translate("TT_Confirm"));
        button.addActionListener(ServerKeyConfirmListener.create(this));
        button.setDefaultButton(true);
        return button;

    }

    private void createKeyField() {

        keyField = fieldFactory.buildEditDialog("", true, 4000, 6, 1, false, false);
        keyField.getEditor().getStyle().setBorder(Font.createBorder(64, 1, 8));
        keyField.getEditor().getStyle().setForeground(ColorPalette.colorForestGreen);
        keyField.getEditor().setPlaceholder("Cole aqui a chave copiada...");
        Style style = keyField.getEditor().getContainer().getStyle();
        style.setBorder(Font.createBorder(64, 0, 8));
        style.setFontSize(0);

    }

    private void buildLayout() {

        setLayout(new BoxLayout(2));
        Panel buttonPanel = new Panel(new FlowLayout(4));
        buttonPanel.addComponent(confirmButton);
        buttonPanel.addComponent(cancelButton);
        getContentPane().add(keyField);
        getContentPane().add(buttonPanel);

    }

    private void initHook() {

    }

    private void createControls() {

        createKeyField();
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();

    }

    public String getKey() {

        return key;

    }

    public int getResult() {

        return result;

    }

    /**
     * Updates both the stored key and the visible field text; keyField is null until
     * createControls runs, so calling this earlier throws NullPointerException.
     */
    public void setKey(String value) {

        key = value;
        keyField.setText(value);

    }

    public AddServerByKeyDialog(String value) {

        setTitle(translate("TT_Add_Server_By_Key"));
        createControls();
        buildLayout();
        initHook();
        // Runs last because setKey writes into keyField, which createControls builds.
        setKey(value);

    }

}
