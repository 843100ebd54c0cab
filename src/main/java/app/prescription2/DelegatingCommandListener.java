package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards each command to OptionSelectionDialog.handleUncheckAll with the owner fixed at creation
 * through create.
 */
final class DelegatingCommandListener implements ActionListener
{
   private final OptionSelectionDialog owner;

   private DelegatingCommandListener( OptionSelectionDialog owner )
   {
      this.owner = owner;
   }

   public static ActionListener create( OptionSelectionDialog owner )
   {
      return new DelegatingCommandListener( owner );
   }
 
   @Override
   public void actionPerformed(ActionEvent event) {
       OptionSelectionDialog.handleUncheckAll(owner, event);
   }  
}
