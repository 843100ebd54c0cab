/*
 * Holds a DataSet, a row and a panel. On each action event it passes all three, together with the
 * event, to DataSet.access$500.
 */
package app.belongings;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Panel;

final class ImageDeleteListener implements ActionListener{

	private final DataSet owner;
	private final SelectableRow source;
	private final Panel panel;

	private ImageDeleteListener(final DataSet owner, final SelectableRow source, final Panel panel) 
	{
		this.owner = owner;
		this.source = source;
		this.panel = panel;
	}
	
	/**
	 * Only way to build one, since the constructor is private.
	 */
	public static ActionListener create(final DataSet owner, final SelectableRow source, final Panel panel)
	{
		return new ImageDeleteListener(owner, source, panel);
	}
	
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		DataSet.access$500(owner, source, panel, event);
	}
}
