package app.activity;

import events.IntIntListener;
import ui.DateChangeHandler;

/**
 * Listener that passes each pair of changed values to the form panel, together with the date
 * change handler given to create.
 */
final class ValueChangeForwarder implements IntIntListener {
   private final NetworkUtil panel;
   private final DateChangeHandler handler;

   private ValueChangeForwarder(NetworkUtil panel, DateChangeHandler handler) {
      this.panel = panel;
      this.handler = handler;
   }

   public static IntIntListener create(NetworkUtil panel, DateChangeHandler handler) {
      return new ValueChangeForwarder(panel, handler);
   }

   @Override
   public void onValuesChanged(int first, int second) {
      NetworkUtil.onTabChanged(this.panel, this.handler, first, second);
   }
}
