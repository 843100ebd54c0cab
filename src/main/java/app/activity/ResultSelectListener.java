/*
 * Forwards a row action to DocumentListPanel.handleRowClick, along with the owning panel, the row
 * and its inner panel captured at creation. Instances can only be made through create, which
 * returns them as a plain ActionListener.
 */
package app.activity;

import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

final class ResultSelectListener implements ActionListener {
   private final DocumentListPanel owner;
   private final SelectableRow  row;
   private final Panel          panel;

   private ResultSelectListener(final DocumentListPanel documentListPanel, final SelectableRow selectableRow, final Panel rowPanel) {
      this.owner = documentListPanel;
      this.row = selectableRow;
      this.panel = rowPanel;
   }

   public static ActionListener create(final DocumentListPanel documentListPanel, final SelectableRow selectableRow, final Panel rowPanel) {
      return new ResultSelectListener(documentListPanel, selectableRow,
            rowPanel);
   }

   @Override
   public void actionPerformed(final ActionEvent event) {
      DocumentListPanel.handleRowClick(this.owner, this.row, this.panel, event);
   }
}
