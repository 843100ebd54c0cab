/*
 * Binds one SelectableRow so that each action event is passed, together with that row, to
 * RowListPanel.toggleRow; instances come only from create.
 */
package app.activity;

import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

final class RowToggleListener implements ActionListener
{
  private final SelectableRow row;

  private RowToggleListener( SelectableRow row )
  {
    this.row = row;
  }

  public static ActionListener create( SelectableRow row )
  {
    return new RowToggleListener( row );
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    RowListPanel.toggleRow( this.row, event );
  }
}
