package app.admission;

final class ProxyClickListener implements events.ActionListener
{
   private final rows.SelectableRow target;

   private ProxyClickListener(final rows.SelectableRow target)
   {
      this.target = target;
   }

   /**
    * Each listener is bound to one row and passes that row with every event to
    * DeliveryActions.access$300.
    */
   public static events.ActionListener create(final rows.SelectableRow target)
   {
      return new ProxyClickListener(target);
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      DeliveryActions.access$300(target, event);
   }
}
