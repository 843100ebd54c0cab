/*
 * Passes each action event to RowSelectionPanel.access$500, together with the SelectableRow given
 * to create, which is the only way to build an instance.
 */
package app.activity;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class ActionForwarder2
implements ActionListener
{

	private final SelectableRow target;

	private ActionForwarder2( SelectableRow target )
	{
		this.target = target;
	}

	public static ActionListener create( SelectableRow target )
	{
		return new ActionForwarder2( target );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		RowSelectionPanel.access$500( target, e );
	}
}
