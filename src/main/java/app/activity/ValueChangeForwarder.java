package app.activity;

import ui.event.IntIntListener;
import ui.widget.DateChangeHandler;

/**
 * Listener that passes each pair of changed values to the form panel, together with the date
 * change handler given to create.
 */
final class ValueChangeForwarder implements IntIntListener {
   private final PatientFormPanel panel;
   private final DateChangeHandler handler;

   private ValueChangeForwarder(PatientFormPanel panel, DateChangeHandler handler) {
      this.panel = panel;
      this.handler = handler;
   }

   public static IntIntListener create(PatientFormPanel panel, DateChangeHandler handler) {
      return new ValueChangeForwarder(panel, handler);
   }

   @Override
   public void onValuesChanged(int first, int second) {
      this.panel.lambda$createFormPanel$50(this.handler, first, second);
   }
}
