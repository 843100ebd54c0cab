/*
 * Passes each action event to StaffDesignationPanel.access$300 together with the owner panel, row
 * and panel captured when the listener was created. Each instance carries its own context to that
 * shared static handler, and create is the only way to build one.
 */
package app.activity;

import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class PanelActionForwarder
implements ActionListener
{

	private final StaffDesignationPanel owner;
	private final SelectableRow source;
	private final Panel panel;

	private PanelActionForwarder( StaffDesignationPanel owner, SelectableRow source, Panel panel )
	{
		this.owner = owner;
		this.source = source;
		this.panel = panel;
	}

	public static ActionListener create( StaffDesignationPanel owner, SelectableRow source, Panel panel )
	{
		return new PanelActionForwarder( owner, source, panel );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		StaffDesignationPanel.access$300( owner, source, panel, e );
	}
}
