/*
 * Forwards each click to a static method of EquipmentTagPanel, passing the panel, row and
 * container that were fixed when create built this listener. The three references are set once in
 * the private constructor and never change, so each listener stays bound to one row.
 */
package app.activity;

final class ClickHandler implements events.ActionListener
{
	//
	// //////////////////////////////// CONSTRUCTORS
	//
	private final EquipmentTagPanel handler;
	private final widgets.SelectableRow sourceTable;
	private final ui.Panel panel;

	private ClickHandler(EquipmentTagPanel paramEquipmentTagPanel,
			widgets.SelectableRow paramSelectableRow, ui.Panel paramPanel)
	{
		this.handler = paramEquipmentTagPanel;
		this.sourceTable = paramSelectableRow;
		this.panel = paramPanel;
	}

	//
	// //////////////////////////////// PUBLIC METHODS
	//
	public static events.ActionListener create(
			EquipmentTagPanel paramEquipmentTagPanel,
			widgets.SelectableRow paramSelectableRow, ui.Panel paramPanel)
	{
		return new ClickHandler(paramEquipmentTagPanel, paramSelectableRow,
				paramPanel);
	}

	//
	// //////////////////////////////// "BUSINESS" METHODS
	//
	@Override
	public void actionPerformed(events.ActionEvent e)
	{
		// All of the handling lives in EquipmentTagPanel; this class adds nothing but the three
		// bound references.
		EquipmentTagPanel.access$300(this.handler, this.sourceTable, this.panel,
				e);
	}
}
