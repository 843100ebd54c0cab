/*
 * Adapts an IntIntListener to NetworkUtil. create stores a NetworkUtil and a Tabs, and each
 * onValuesChanged call passes both, with the two int values, to the static
 * NetworkUtil.onTabChanged.
 */
package app.activity;

import events.IntIntListener;
import ui.Tabs;

final class ValueChangeForwarder implements IntIntListener {
   private final NetworkUtil panel;
   private final Tabs handler;

   private ValueChangeForwarder(NetworkUtil panel, Tabs handler) {
      this.panel = panel;
      this.handler = handler;
   }

   public static IntIntListener create(NetworkUtil panel, Tabs handler) {
      return new ValueChangeForwarder(panel, handler);
   }

   @Override
   public void onValuesChanged(int first, int second) {
      NetworkUtil.onTabChanged(this.panel, this.handler, first, second);
   }
}
