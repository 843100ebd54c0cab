package app.laundry;

import h1.h0_2;

/**
 * Adapter that forwards each event to LaundryScreen2.handleImageChange with the owner, context,
 * button and panel captured at creation.
 */
final class ImageChangeHandler implements j1.b_2 {
   private final LaundryScreen2 owner;
   private final j0.g_2 context;
   private final h0_2 button;
   private final h1.o_2 panel;

   private ImageChangeHandler(LaundryScreen2 owner, j0.g_2 context, h0_2 button, h1.o_2 panel) {
      this.owner = owner;
      this.context = context;
      this.button = button;
      this.panel = panel;
   }

   public static j1.b_2 create(LaundryScreen2 owner, j0.g_2 context, h0_2 button, h1.o_2 panel) {
      return new ImageChangeHandler(owner, context, button, panel);
   }

   public void g(j1.a_2 event) {
      LaundryScreen2.handleImageChange(this.owner, this.context, this.button, this.panel, event);
   }
}
