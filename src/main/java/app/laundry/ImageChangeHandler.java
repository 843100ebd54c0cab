/*
 * Adapts one action event to LaundryScreen2.handleImageChange, passing the owner screen,
 * selectable row, button and component captured by create, together with the event. The
 * constructor is private, so create is the only way to get an instance, and it returns the
 * instance typed only as an ActionListener.
 */
package app.laundry;

import ui.Button2;

final class ImageChangeHandler implements events.ActionListener {
   private final LaundryScreen2 owner;
   private final widgets.SelectableRow context;
   private final Button2 button;
   private final ui.Component panel;

   private ImageChangeHandler(LaundryScreen2 owner, widgets.SelectableRow context, Button2 button, ui.Component panel) {
      this.owner = owner;
      this.context = context;
      this.button = button;
      this.panel = panel;
   }

   public static events.ActionListener create(LaundryScreen2 owner, widgets.SelectableRow context, Button2 button, ui.Component panel) {
      return new ImageChangeHandler(owner, context, button, panel);
   }

   public void actionPerformed(events.ActionEvent event) {
      LaundryScreen2.handleImageChange(this.owner, this.context, this.button, this.panel, event);
   }
}
