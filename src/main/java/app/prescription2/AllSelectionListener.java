/*
 * Wraps a ResponsibilityDialog so that every action event it receives goes on, unchanged, to that
 * dialog's editSupplier method.
 */
package app.prescription2;

/**
 * AllSelectionListener
 */
final class AllSelectionListener implements events.ActionListener {

    private final ResponsibilityDialog  target;
	
   private AllSelectionListener( final ResponsibilityDialog target) {
       this.target = target;
   }

   public static events.ActionListener create( final ResponsibilityDialog target) {
       return new AllSelectionListener(target);
   }

   public void actionPerformed( final events.ActionEvent event) {
       target.editSupplier(event);
   }

}
