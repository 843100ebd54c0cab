package app.admission;

final class ProxyActionListener implements events.ActionListener
{
   private final TeamSchedulePage target;

   private ProxyActionListener(final TeamSchedulePage target)
   {
      this.target = target;
   }

   /**
    * Each listener is bound to one page and passes that page with every event to
    * TeamSchedulePage.showSchedule.
    */
   public static events.ActionListener of(final TeamSchedulePage target)
   {
      return new ProxyActionListener(target);
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      target.showSchedule();
   }
}
