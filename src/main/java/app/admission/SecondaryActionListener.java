package app.admission;

final class SecondaryActionListener implements events.ActionListener
{
   private SecondaryActionListener() { }

   /**
    * One stateless instance is shared by every caller; events go straight to
    * StatusPanel.onMenuConfirmAction.
    */
   private static final SecondaryActionListener instance = new SecondaryActionListener();

   public static events.ActionListener getInstance()
   {
      return instance;
   }

   @Override
   public void actionPerformed(final events.ActionEvent event)
   {
      StatusPanel.onMenuConfirmAction(event);
   }
}
