/*
 * Forwards each action event to LaundryScreen2.handleImageSelect with the owner screen, selectable
 * row and panel fixed when create was called. Instances come only from create, since the
 * constructor is private.
 */
package app.laundry;

final class ImageSelectHandler implements events.ActionListener {
   private final LaundryScreen2 owner;
   private final widgets.SelectableRow context;
   private final ui.Panel panel;

   private ImageSelectHandler(LaundryScreen2 owner, widgets.SelectableRow context, ui.Panel panel) {
      this.owner = owner;
      this.context = context;
      this.panel = panel;
   }

   public static events.ActionListener create(LaundryScreen2 owner, widgets.SelectableRow context, ui.Panel panel) {
      return new ImageSelectHandler(owner, context, panel);
   }

   public void actionPerformed(events.ActionEvent event) {
      LaundryScreen2.handleImageSelect(this.owner, this.context, this.panel, event);
   }
}
