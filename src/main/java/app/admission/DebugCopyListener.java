/*
 * Copies the debug dialog's text to the clipboard when the press listener set up in
 * DebugDialog.buildControls fires, then confirms with an information box.
 */
package app.admission;

import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

final class DebugCopyListener implements events.ActionListener
{
   private final DebugDialog owner;

   private DebugCopyListener(final DebugDialog owner)
   {
      this.owner = owner;
   }

   public static events.ActionListener create(final DebugDialog owner)
   {
      return new DebugCopyListener(owner);
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      // The text is trimmed only for this check: a whitespace-only field copies nothing, otherwise
      // the untrimmed text is copied.
      if (owner.debugText.getText().trim().length() > 0)
      {
         ui.Application.getInstance().copyToClipboard(owner.debugText.getText());
         MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "debug copiado.");
      }
   }
}
