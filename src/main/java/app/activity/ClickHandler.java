package app.activity;

/**
 * Click listener that passes each event, with the table and panel given at creation, to
 * EquipmentTagPanel.access$300.
 */
final class ClickHandler implements j1.b_2
{
	//
	// //////////////////////////////// CONSTRUCTORS
	//
	private final EquipmentTagPanel handler;
	private final j0.g_2 sourceTable;
	private final h1.r_2 panel;

	/**
	 * Private constructor, so instances come only from create.
	 */
	private ClickHandler(EquipmentTagPanel paramEquipmentTagPanel,
			j0.g_2 paramSelectableRow, h1.r_2 paramPanel)
	{
		this.handler = paramEquipmentTagPanel;
		this.sourceTable = paramSelectableRow;
		this.panel = paramPanel;
	}

	//
	// //////////////////////////////// PUBLIC METHODS
	//
	public static j1.b_2 create(
			EquipmentTagPanel paramEquipmentTagPanel,
			j0.g_2 paramSelectableRow, h1.r_2 paramPanel)
	{
		return new ClickHandler(paramEquipmentTagPanel, paramSelectableRow,
				paramPanel);
	}

	//
	// //////////////////////////////// "BUSINESS" METHODS
	//
	@Override
	public void g(j1.a_2 e)
	{
		EquipmentTagPanel.access$300(this.handler, this.sourceTable, this.panel,
				e);
	}
}
