/*
 * Collects one contact as a type picked from a combo box and a free-text value, in a scrollable
 * form above an OK/Cancel bar. The caller fills the choices with setTypes, shows the panel, and
 * once it closes reads getResult, then getType and getValue when the result is 1. OK will not
 * close until both inputs are filled, while cancel closes at once with -1.
 */
package app.allergy;

import app.admission.StatusPanel;
import events.ActionEvent;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import fields.ComboField;

public class ContactEditDialog
extends StatusPanel
{
	public final int noneValue;
	private int result;
	private Long selectedId;
	private ui.Panel form;
	api.Session2 parent;
	private ComboField typeField;
	private TextArea valueField;
	private final ui.Button okButton, cancelButton;

	public ContactEditDialog(api.Session2 parent, String title)
	{
		noneValue = -1;
		result = -1;
		selectedId = null;
		setTitle(title);

		this.parent = parent;

		// The buttons are made before buildLayout because it enables them and adds them to the
		// bar; in the reverse order those fields would still be null.
		okButton = createOkButton();
		cancelButton = createCancelButton();

		buildLayout();
	}

	private ui.Button createCancelButton()
	{
		ui.Button ret = new ui.Button(translate("TT_Cancel"));
		ret.addActionListener(new events.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						result = -1;
						ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
					}
				}
		);

		return ret;
	}

	private ui.Button createOkButton()
	{
		ui.Button ret = new ui.Button(translate("TT_OK"));
		ret.addActionListener(new events.ActionListener()
			  {
				  @Override
				  public void actionPerformed(ActionEvent w)
				  {
					  // A type counts as chosen only at index 0 or above, and the value is trimmed
					  // for the check, so "  " is rejected; on failure an alert shows and both
					  // result and the dialog stay as they were.
					  if (ContactEditDialog.this.typeField.getSelectedIndex() < 0 || ContactEditDialog.this.valueField.getText().trim().length() == 0) {
						  ui.Dialogs.show("Alert", "Selecione um tipo de contato e seu valor.", "OK", null);
					  }
					  else {
						  // 1 is stored only after both checks pass, and only then does the back
						  // command close the dialog.
						  result = 1;
						  ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
					  }
				  }
			  }
		);

		return ret;
	}

	private ComboField createTypeField()
	{
		ComboField ret = new ComboField();
		ret.getUnselectedStyle().setFont(Font.create(64, 0, 0));

		return ret;
	}

	private TextArea createValueField()
	{
		TextArea ret = new TextArea();
		ret.getAllStyles().setBorder(Border.createLine(1, 0));
		ret.getAllStyles().setFont(Font.create(64, 0, 0));
		ret.setSingleLine(true);
		ret.getAllStyles().setPadding(1, 1, 1, 1);

		return ret;
	}

	private void buildLayout()
	{
		this.typeField = createTypeField();
		this.valueField = createValueField();

		form = new ui.Panel(BoxLayout.vertical());

		// Button2 instances serve as the captions above each field.
		Component c = new Button2("Tipo");
		c.getUnselectedStyle().setMargin(5, 5, 5, 5);
		form.add(c);
		form.add(this.typeField);

		c = new Button2("Valor");
		c.getUnselectedStyle().setMargin(5, 5, 5, 5);
		form.add(c);
		form.add(this.valueField);

		form.setScrollableY(true);
		form.setScrollableX(false);

		okButton.setEnabled(true);
		cancelButton.setEnabled(true);

		ui.Panel p2 = new ui.Panel(new BorderLayout());
		ui.Panel p1 = new ui.Panel(new GridLayout(1, 2));
		p1.add(this.okButton);
		p1.add(cancelButton);

		p2.addConstrained("Center", p1);

		setLayout(new BorderLayout());
		addConstrained("Center", form);
		addConstrained("South", p2);
	}

	public String getType() {
		return this.typeField.getSelectedText();
	}

	/**
	 * Returns the text untrimmed, so leading or trailing spaces that passed the OK check reach the
	 * caller.
	 */
	public String getValue() {
		return this.valueField.getText();
	}

	public int getResult() {
		return this.result;
	}

	/**
	 * Replaces the combo's items; this works any time after construction, since typeField is built
	 * in the constructor.
	 */
	public void setTypes(String[] texts) {
		this.typeField.setItems(texts);
	}
}
