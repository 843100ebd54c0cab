/*
 * Shows a column with a supplier button, a payer button, a spacer and a close button for editing
 * one record's responsibilities. editSupplier and editPayer each open a SelectionDialog seeded
 * with the record's current value and write back the new choice or null, leaving the record
 * unchanged on cancel. closeDialog disposes the screen. The record is changed in place, so the
 * caller holding it sees the new values without a separate save step.
 */
package app.prescription2;

import api.Record;
import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.model.SelectionDialog;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;

public class ResponsibilityDialog extends BaseScreen
{
	private ComponentFactory2 buttonFactory = new ComponentFactory2();
	/**
	 * Padding values and icon width that the inner PaddedButton reads from this enclosing dialog.
	 */
	private final int width      = 80;
	private final int height     = 80;
	private final int marginX    =  5;
	private final int marginY    =  5;
	private final int buttonWidth = 110;

	Session2 session;
	Record record;

	public ResponsibilityDialog(Session2 session, Record record)
	{
		super("Edição Responsabilidade");

		this.session = session;
		this.record = record;

		setLayout(new GridLayout(1,1));
		// Supplier comes first, then payer, a blank spacer and the close button.
		add(BoxLayout.stack(createSupplierButton(), createPayerButton(), new Button2(" "), createCloseButton()));
	}

	private PaddedButton createPayerButton(){
		Style buttonStyle2 = StyleFactory.getInstance().getStyle("Button");
		buttonStyle2.setBgColor(ColorPalette.colorDarkGreenAlt);
		buttonStyle2.setFgColor(ColorPalette.colorDarkGreenAlt);
		
		PayerButton button2 = new PayerButton(this, "Editar", IconFactory.create('\ue8a1', buttonStyle2));
		button2.setText("Resp. Pagamento");

		button2.addActionListener(ActionListenerAdapter.create(this));
		// commit is called right after building; the PayerButton override does nothing, whereas
		// PaddedButton's own version throws.
		button2.commit();
		return button2;

	}

	private PaddedButton createSupplierButton(){
		Style buttonStyle1 = StyleFactory.getInstance().getStyle("Button");
		buttonStyle1.setBgColor(ColorPalette.colorDarkGreenAlt);
		buttonStyle1.setFgColor(ColorPalette.colorDarkGreenAlt);
		
		SupplierButton button3 = new SupplierButton(this, "Editar", IconFactory.create('\uea72', buttonStyle1));
		button3.setText("Resp. Fornecimento");
		
		button3.addActionListener(AllSelectionListener.create(this));
		button3.commit();
		return button3;

	}

	private Button createCloseButton(){
		Button button = buttonFactory.createLabel(translate("TT_Close"));
		button.addActionListener(SaveActionListener.create(this));

		return button;
	}

	/**
	 * Lets the user pick the payment responsible and stores it in the record.
	 * @param e - click event
	 */
	void editPayer(ActionEvent e)
	{
		// PAYER must hold an Integer or null; a cleared selection stores null and a cancelled one
		// leaves the value as it was.
		Integer current = (Integer) record.get("PAYER").getValue();
		SelectionDialog dlg = new SelectionDialog(session, "Resp. Pagamento", null, "K_CTR_RESPONSIBILITY_PAYER", current, false, null,
				false);
		dlg.showDialog();
		if (!dlg.isCancelled())
		{
			if (dlg.isCleared())
				record.get("PAYER").setValue(null);
			else
				record.get("PAYER").setValue(dlg.getSelected());
		}
	}

	/**
	 * Lets the user pick the supply responsible and stores it in the record.
	 * @param e - click event
	 */
	void editSupplier(ActionEvent e)
	{
		// Same flow as editPayer, but on SUPPLIER with its own constant list.
		Integer current = (Integer) record.get("SUPPLIER").getValue();
		SelectionDialog dlg = new SelectionDialog(session, "Resp. Fornecimento", null, "K_CTR_RESPONSIBILITY", current, false, null, false);
		dlg.showDialog();
		if (!dlg.isCancelled())
		{
			if (dlg.isCleared())
				record.get("SUPPLIER").setValue(null);
			else
				record.get("SUPPLIER").setValue(dlg.getSelected());
		}
	}

	/**
	 * @param e - click event
	 */
	void closeDialog(ActionEvent e)
	{
		dispose();
	}

	/**
	 * Button with padded text and a scaled icon
	 */
	class PaddedButton extends StyledButton 
	{             
		public PaddedButton(String text, Icon icon) 
		{
			// The text is padded with two spaces on each side, here and in setText, and the icon
			// is scaled to buttonWidth (110).
			super("  "+text+"  ", icon.scaledWidth(buttonWidth));
			getAllStyles().setAlignment(1);
			getAllStyles().setPadding(marginX, marginY, width, height);
			getAllStyles().setSpacing(Border.of(1,0));
		}
		
		@Override
		public void setText(String text)
		{
			super.setText("  "+ text +"  ");
		}
		
		/**
		 * Implemented by the concrete buttons.
		 */
		public void commit() 
		{
			// Throws a NullPointerException, so every subclass whose commit gets called must
			// override it.
			throw null;
		}
	}

}
