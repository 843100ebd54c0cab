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
    * TeamSchedulePage.access$500.
    */
   public static events.ActionListener create(final TeamSchedulePage target)
   {
      return new ProxyActionListener(target);
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      TeamSchedulePage.access$500(target, event);
   }
}
