/*
 * Shows a screen with one text input and two buttons, then lets the caller read which button
 * closed it and what number was typed. The constructor builds the input through DialogFactory,
 * fills it from initialValue when one is given, and lays it out above a one-row grid holding
 * confirm and then cancel. Each button's click listener sets result before calling close, so
 * getResult reflects the last button pressed. getInputValue and getQuantity parse the input text
 * afresh on each call.
 */
package app.equipment;

import com.iw.mobile.ColorPalette;

import app.admission.BaseScreen;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

public class InputDialog extends BaseScreen
{
    private final Button2 cancelButton;
    private final Button2 confirmButton;
    /**
     * 0 means cancelled or not yet confirmed, and 1 means confirmed; it starts at 0, so a screen
     * closed without either button being pressed leaves it at 0.
     */
    private int result = 0;
    private app.model.DialogFactory builder =
        new app.model.DialogFactory();
    private app.model.DialogFactory.InputDialog inputPanel;
    private String label = "";
    private Panel textboxPanel;
    private Integer initialValue;

    public InputDialog(String title, String label, Integer initialValue)
    {
        setTitle(title);
        this.initialValue = initialValue;
        this.label = label;

        // The input is built before the buttons and panels, because its constraint and initial
        // text are applied to it before it is placed in the layout.
        inputPanel = builder.createInputDialogWithAction(label, true, true, true, null);
        inputPanel.getInput().setConstraint(2);

        // A null initialValue leaves the input empty, and getInputValue then reads an empty input
        // as 0.
        if (initialValue != null)
            inputPanel.setText(initialValue.toString());

        this.confirmButton = createConfirmButton();
        this.cancelButton = createCancelButton();


        textboxPanel = new Panel(new BorderLayout());
        textboxPanel.setScrollableY(false);
        textboxPanel.setScrollableX(false);
        textboxPanel.getStyle().setPaddingUnit((byte) 2);
        textboxPanel.getStyle().setPadding(2, 5, 8, 8);
        textboxPanel.getStyle().setMarginUnit((byte) 2);
        textboxPanel.getStyle().setMargin(0, 0, 0, 0);

        textboxPanel.addToRegion("Center", inputPanel);

        // Confirm is added first, so it takes the first cell of the 1x2 grid and cancel takes the
        // second.
        Panel buttonPanel = new Panel(new GridLayout(1,2));
        buttonPanel.add(confirmButton);
        buttonPanel.add(cancelButton);
        buttonPanel.getStyle().setPaddingUnit((byte) 2);
        buttonPanel.getStyle().setPadding(1,1,1,1);

        setLayout(new BorderLayout());
        addToRegion("Center", textboxPanel);
        addToRegion("South", buttonPanel);
        
    }

    private Button2 createCancelButton()
    {
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForegroundColor(ColorPalette.colorForestGreen);
        style.setBackgroundColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon backpackIcon = IconFactory.createIcon((char) 0xE5C9, style).resize(100);

        Button2 okButton = new Button2("Cancelar", backpackIcon);
        okButton.getStyle().setAlignment(4);
        okButton.setTextPosition(2);


        Style aStyle = okButton.getPressedStyle();
        aStyle.setBorder(Font.create(64, 0, 8));
        aStyle.setBackgroundColor(ColorPalette.colorForestGreen);
        aStyle.setForegroundColor(Colors.white);

        Style bStyle = okButton.getDisabledStyle();
        bStyle.setBorder(Font.create(64, 0, 8));
        bStyle.setBackgroundColor(Colors.lightGray);
        bStyle.setForegroundColor(Colors.lightGray);

        okButton.getStyle().setPaddingUnit((byte) 2);
        okButton.getStyle().setPadding(0, 0, 1, 1);
        okButton.getStyle().setAlignment(4);

        okButton.addClickListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // This overwrites any earlier value, so a cancel after an earlier confirm still
                // reports 0.
                result = 0;
                close();                
            }
        });

        return okButton;
    }

    private Button2 createConfirmButton()
    {
        // define a style that corresponds to the buttons primary style, then set the properties here.
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForegroundColor(ColorPalette.colorForestGreen);
        style.setBackgroundColor(ColorPalette.colorForestGreen);

        style.setAlignment(4);
        Icon icon = IconFactory.createIcon((char) 0xE2E6, style);
        Button2 okButton = new Button2("Confirmar", icon);
        icon.resize(100);
        okButton.getStyle().setAlignment(4);
        okButton.setTextPosition(2);
        Style aStyle = okButton.getPressedStyle();
        aStyle.setBorder(Font.create(64, 0, 8));
        aStyle.setBackgroundColor(ColorPalette.colorForestGreen);
        aStyle.setForegroundColor(Colors.white);

        Style bStyle = okButton.getDisabledStyle();
        bStyle.setBorder(Font.create(64, 0, 8));
        bStyle.setBackgroundColor(Colors.lightGray);
        bStyle.setForegroundColor(Colors.lightGray);
        okButton.getStyle().setPaddingUnit((byte) 2);
        okButton.getStyle().setPadding(0, 0, 1, 1);
        okButton.getStyle().setAlignment(4);



        okButton.addClickListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // This marks confirmation, and the value is written before close so that it is
                // already set when close runs.
                result = 1;
                close();
            }
        });

        return okButton;        
    }

    public Integer getInputValue()
    {
        // An empty field yields 0 rather than being passed to parseInt as an empty string.
        if (inputPanel.getText().length() == 0)
            return 0;

        // Integer.parseInt throws NumberFormatException on any text that is not a decimal int,
        // such as "3a" or a value beyond the int range, and the exception is not caught here.
        return Integer.parseInt(inputPanel.getText());
    }

    /**
     * This is only meaningful once a button has closed the screen; before that it still holds the
     * initial 0.
     */
    public int getResult()
    {
        return result;
    }

    /** The typed quantity, under the name EquipmentRequestPanel reads. */
    public Integer getQuantity()
    {
        return getInputValue();
    }

}
