/*
 * Adapts an action event into a call to DataSet.access$400. The owning DataSet, the row, the
 * button and the component are fixed when the listener is built and passed along with each event.
 */
package app.belongings;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;
import ui.Button2;
import ui.Component;

final class ImageClickListener implements ActionListener {
	
	private final DataSet owner;
	private final SelectableRow source;
	private final Button2 target;
	private final Component component;

	private ImageClickListener(final DataSet owner, final SelectableRow source, final Button2 target, final Component component) 
	{
		this.owner = owner;
		this.source = source;
		this.target = target;
		this.component = component;
	}
	
	/**
	 * The constructor is private, so this is the only way to get an instance, and it is returned
	 * as the plain ActionListener interface.
	 */
	public static ActionListener create(final DataSet owner, final SelectableRow source, final Button2 target, final Component component)
	{
		return new ImageClickListener(owner, source, target, component);
	}
	
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		DataSet.access$400(owner, source, target, component, event);
	}
	
}
