/*
 * Shows a balance field and a quantity field prefilled from the given values, with confirm and
 * cancel buttons underneath, and lets the caller read the outcome after the form is disposed.
 * Confirming checks that the typed quantity does not exceed the balance, treating an empty balance
 * as 0. Cancelling sets the result to 0. Callers check getResult for 1 and then read getQuantity,
 * which turns an empty quantity into 0.
 */
package app.delivery;

import app.admission.BaseScreen;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import graphics.Colors;

import com.iw.mobile.ColorPalette;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

public class QuantityDialog extends BaseScreen {
	/**
	 * 0 means cancelled or never confirmed; only the confirm listener sets it to 1.
	 */
	private int result = 0;
	private DialogFactory.InputDialog balanceField;
	private DialogFactory.InputDialog quantityField;
	private Double balanceValue;
	private Double quantityValue;
	private DialogFactory builder = new DialogFactory();
	private final Button2 confirmButton, cancelButton;
	private Panel fieldsPanel;

	public QuantityDialog(String title, Double balance, Double quantity) {
		super();
		this.setTitle(title);
		balanceValue = balance;
		quantityValue = quantity;
		
		balanceField = this.builder.createInputField("Saldo", false, true, false, null);
		balanceField.getInput().setConstraint(2);
		// A null value leaves the field as created; otherwise the field shows Double.toString
		// text, so a balance of 10 appears as 10.0.
		if(balance != null)
			balanceField.setText( balance.toString() );
		
		quantityField = this.builder.createInputField("Quantidade", true, true, true, null);
		quantityField.getInput().setConstraint(2);
		if(quantity != null)
			quantityField.setText( quantity.toString() );
		
		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();
		
		fieldsPanel = new Panel( BoxLayout.vertical() );
		fieldsPanel.setScrollableY(false);
		fieldsPanel.setScrollableX(false);
		fieldsPanel.getStyle().setPaddingUnit( (byte) 2 );
		fieldsPanel.getStyle().setPadding( 2, 5, 8, 8 );
		
		fieldsPanel.getStyle().setMarginUnit( (byte) 2 );
		fieldsPanel.getStyle().setMargin( 0, 0, 0, 0 );
		fieldsPanel.add(balanceField);
		fieldsPanel.add(quantityField);
		
		
		// Confirm sits to the left of cancel, in one row of two cells.
		Panel buttonsPanel = new Panel( new GridLayout(1, 2) );
		buttonsPanel.add( confirmButton );
		buttonsPanel.add( cancelButton );
		buttonsPanel.getStyle().setPaddingUnit( (byte) 2 );
		buttonsPanel.getStyle().setPadding( 1, 1, 1, 1 );
		
		
		setLayout( new BorderLayout() );
		add( "Center", fieldsPanel );
		add( "South", buttonsPanel );
	}
	
	private Button2 createCancelButton() {
		// This style only colors the icon; the button's own normal and focus styles are set
		// separately below.
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(ColorPalette.colorForestGreen );
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		
		Icon icon = IconFactory.createIcon('\ue5c9', style).scale(100);
		
		Button2 button = new Button2( "Cancelar", icon);
		button.getStyle().setAlignment(4);
		button.setTextPosition(2);
		Style buttonStyle = button.getNormalStyle();
		buttonStyle.setBorder(Font.create(64, 0, 8));
		buttonStyle.setBgColor(ColorPalette.colorForestGreen);
		buttonStyle.setFgColor(Colors.white);

		Style buttonFocusStyle = button.getFocusStyle();
		buttonFocusStyle.setBorder(Font.create(64, 0, 8));
		buttonFocusStyle.setBgColor(Colors.lightGray);
		buttonFocusStyle.setFgColor(Colors.lightGray);
		
		button.getStyle().setPaddingUnit( (byte) 2 );
		button.getStyle().setPadding( 0, 0, 1, 1 );
		button.getStyle().setAlignment(4);
		
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				result = 0;
				// Writes 0 before disposing, so getResult reports cancellation.
				dispose();
			}
		});
		
		return button;
	}
	
	private Button2 createConfirmButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(ColorPalette.colorForestGreen );
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		
		
		Icon icon = IconFactory.createIcon('\ue2e6', style );		
		Button2 button = new Button2( "Confirmar", icon);
		icon.scale(100);
		button.getStyle().setAlignment(4);
		button.setTextPosition(2);
		
		Style buttonStyle = button.getNormalStyle();
		buttonStyle.setBorder(Font.create(64, 0, 8));
		buttonStyle.setBgColor(ColorPalette.colorForestGreen);
		buttonStyle.setFgColor(Colors.white);

		Style buttonFocusStyle = button.getFocusStyle();
		buttonFocusStyle.setBorder(Font.create(64, 0, 8));
		buttonFocusStyle.setBgColor(Colors.lightGray);
		buttonFocusStyle.setFgColor(Colors.lightGray);
		
		button.getStyle().setPaddingUnit( (byte) 2 );
		button.getStyle().setPadding( 0, 0, 1, 1 );
		button.getStyle().setAlignment(4);
		
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// An empty quantity skips the balance check and still confirms with result 1;
				// getQuantity then reports 0.
				if ( quantityField.getText().length() > 0 ) {
					// Only a strictly greater quantity is refused: with balance 10.0, quantity 12
					// shows the insufficient-balance message and keeps the form open, while 10
					// confirms. Text that Double.parseDouble cannot read throws
					// NumberFormatException out of the listener.
					if ( Double.parseDouble( quantityField.getText() ) > ( balanceField.getText().length() == 0 ? 0 : Double.parseDouble( balanceField.getText() ) ) ) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Saldo insuficiente.");
						return;
					}
					result = 1;
	            	dispose();
				}
				else {
					result = 1;
	            	dispose();
				}
			}
		});
		
		return button;
	}

	/**
	 * Empty text yields 0.0; otherwise the text is parsed, so unreadable input throws the same
	 * NumberFormatException.
	 */
	public Double getQuantity() {
		if ( quantityField.getText().length() == 0 )
			return Double.parseDouble("0");
		return Double.parseDouble( quantityField.getText() );
	}
	
	public int getResult() {
		return result;
	}
}
