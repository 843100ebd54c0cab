/*
 * Action listener that, whenever it fires, opens its MultiItemSelector's record picker by calling
 * openSelector.
 */
package app.pdf;

import events.ActionEvent;
import events.ActionListener;

final class ReloadListener
    implements ActionListener {
	
	private final MultiItemSelector owner;
	
	private ReloadListener(MultiItemSelector owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Factory for the private constructor; each call returns a new listener.
	 */
	public static ActionListener create(MultiItemSelector owner)
	{
		return new ReloadListener(owner);
	}

    @Override
    public void actionPerformed(ActionEvent actionevent)
    {
    	this.owner.openSelector();
    }

}
