package app.activity;

import events.ActionEvent;
import events.ActionListener;
import ui.Panel;
import widgets.SelectableRow;

/**
 * Forwards a click to ShiftPanel.access$700 with the owner, selectable row and content panel
 * captured at creation. Each row therefore keeps its own pair.
 */
final class RowClickListener2 implements ActionListener
{
  private final ShiftPanel owner;
  private final SelectableRow group;
  private final Panel row;

  private RowClickListener2( ShiftPanel owner, SelectableRow group2, Panel row )
  {
    this.owner = owner;
    this.group = group2;
    this.row = row;
  }

  public static ActionListener create( ShiftPanel owner, SelectableRow group2, Panel row2 )
  {
    return new RowClickListener2( owner, group2, row2 );
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    ShiftPanel.access$700( this.owner, this.group, this.row, event );
  }
}
