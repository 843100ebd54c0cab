/*
 * Shows a list picker built by DialogFactory with confirm and cancel buttons under it. Either
 * button records a result code in selectedResult and closes the screen. The caller reads getResult
 * and getSelectedId after the screen closes.
 */
package app.admission;

import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.util.LinkedHashMap;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import app.model.DialogFactory;
import ui.Font;
import ui.Button2;
import ui.IconFactory;
import ui.Panel;

/**
 * Implements a selection screen.
 *
 */
public class ConfirmationScreen extends BaseScreen {

    /**
     * 0 means cancelled and 1 means confirmed. It starts at 0, so closing the screen any other way
     * also reads as a cancel.
     */
    private int selectedResult = 0;

    private final DialogFactory.ListDialog picked;
    private final Button2 confirmButton;
    private final Button2 cancelButton;
    private final Panel contentPanel;

    private final DialogFactory picker = new DialogFactory();

    public ConfirmationScreen(String title, String altLabel, LinkedHashMap options, Long defaultOption) {
        setTitle(title);
        getScreenStyle().setForeground(ColorPalette.forestGreen);

        // The options map is given straight to the list dialog, and the two true flags are passed
        // as they stand.
        picked = picker.createListDialogWithFlags(altLabel, options, true, true);

        // With a null default the picker keeps whatever value createListDialogWithFlags gave it.
        if (defaultOption != null) {
            picked.setValue(defaultOption);
        }

        confirmButton = createConfirmButton();

        cancelButton = createCancelButton();

        contentPanel = new Panel(BoxLayout.defaultLayout());
        contentPanel.setFocusable(false);
        contentPanel.setOpaque(false);
        contentPanel.getStyle().setAlignment((byte) 2);
        contentPanel.getStyle().setPadding(2, 5, 1, 1);
        contentPanel.add(picked);

        Panel buttonPanel = new Panel(new GridLayout(1, 2));
        buttonPanel.getStyle().setAlignment((byte) 2);
        buttonPanel.getStyle().setPadding(1, 1, 1, 1);
        buttonPanel.add(confirmButton);
        buttonPanel.add(cancelButton);
        setLayout(new BorderLayout());
        add("Center", contentPanel);
        add("South", buttonPanel);
    }

    /**
     * Styled the same way as the confirm button; only the icon, the label and the result it
     * records differ.
     */
    private Button2 createCancelButton() {
        Style buttonStyle = StyleFactory.getInstance().create("Button");
        buttonStyle.setBackground(ColorPalette.forestGreen);
        buttonStyle.setForeground(ColorPalette.forestGreen);
        buttonStyle.setFontSize(4);
        IconFactory buttonIconFactory = IconFactory.icon('\ue5c9', buttonStyle);
        Button2 button = new Button2("Cancelar", buttonIconFactory);
        button.getStyle().setFontSize(4);
        button.setIconTextGap(2);
        final Style iconStyle = button.getIconStyle();
        iconStyle.setBorder(Font.border(64, 0, 8));
        iconStyle.setForeground(ColorPalette.forestGreen);
        iconStyle.setBackground(Colors.white);
        final Style ts = button.getTextStyle();
        ts.setBorder(Font.border(64, 0, 8));
        ts.setForeground(Colors.lightGray);
        ts.setBackground(Colors.lightGray);
        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setPadding(0, 0, 1, 1);
        button.getStyle().setFontSize(4);

        button.addPressListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The result is set before close so that it is already in place when the caller
                // reads it.
                selectedResult = 0;
                close();
            }
        });

        return button;

    }

    private Button2 createConfirmButton() {
        Style buttonStyle = StyleFactory.getInstance().create("Button");
        buttonStyle.setBackground(ColorPalette.forestGreen);
        buttonStyle.setForeground(ColorPalette.forestGreen);
        buttonStyle.setFontSize(4);
        IconFactory buttonIconFactory = IconFactory.icon('\ue2e6', buttonStyle);
        Button2 button = new Button2("Confirmar", buttonIconFactory);
        button.getStyle().setFontSize(4);
        button.setIconTextGap(2);
        final Style iconStyle = button.getIconStyle();
        iconStyle.setBorder(Font.border(64, 0, 8));
        iconStyle.setForeground(ColorPalette.forestGreen);
        iconStyle.setBackground(Colors.white);
        final Style ts = button.getTextStyle();
        ts.setBorder(Font.border(64, 0, 8));
        ts.setForeground(Colors.lightGray);
        ts.setBackground(Colors.lightGray);
        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setPadding(0, 0, 1, 1);
        button.getStyle().setFontSize(4);

        button.addPressListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Marks the choice as confirmed before closing.
                selectedResult = 1;
                close();
            }
        });

        return button;

    }

    /**
     * Returns the picker's value whichever button closed the screen, so only getResult tells a
     * confirmed choice from a cancelled one.
     */
    public Long getSelectedId() {
        return picked.getValue();
    }

    public int getResult() {
        return this.selectedResult;
    }

}
