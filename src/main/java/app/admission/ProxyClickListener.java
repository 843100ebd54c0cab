package app.admission;

final class ProxyClickListener implements events.ActionListener
{
   private final widgets.SelectableRow target;

   private ProxyClickListener(final widgets.SelectableRow target)
   {
      this.target = target;
   }

   /**
    * Each listener is bound to one row and passes that row with every event to
    * SingleSelectPanel.onRowReleased.
    */
   public static events.ActionListener create(final widgets.SelectableRow target)
   {
      return new ProxyClickListener(target);
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      SingleSelectPanel.onRowReleased(target, event);
   }
}
