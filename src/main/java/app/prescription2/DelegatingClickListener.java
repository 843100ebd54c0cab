/*
 * Hands each click to PrescriptionItemPanel.access$400 together with the owner panel that was
 * fixed when create built this listener.
 */
package app.prescription2;

import events.ActionEvent;
import events.ActionListener;

final class DelegatingClickListener implements ActionListener
{
   private final PrescriptionItemPanel owner;

   private DelegatingClickListener( PrescriptionItemPanel owner )
   {
      this.owner = owner;
   }

   public static ActionListener create( PrescriptionItemPanel owner )
   {
      return new DelegatingClickListener( owner );
   }
 
   @Override
   public void actionPerformed(ActionEvent event) {
       PrescriptionItemPanel.access$400(owner, event);
   }  
}
