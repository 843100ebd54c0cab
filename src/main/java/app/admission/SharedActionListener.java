package app.admission;

final class SharedActionListener implements events.ActionListener
{
   private SharedActionListener() { }

   /**
    * One stateless instance is shared by every caller; events go straight to
    * StatusPanel.onMenuAction.
    */
   private static final SharedActionListener instance = new SharedActionListener();

   public static events.ActionListener getInstance()
   {
      return instance;
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      StatusPanel.onMenuAction(event);
   }
}
