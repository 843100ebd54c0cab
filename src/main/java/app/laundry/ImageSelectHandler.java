package app.laundry;

/**
 * Adapter that forwards each event to LaundryScreen2.handleImageSelect with the owner, context and
 * panel captured at creation.
 */
final class ImageSelectHandler implements j1.b_2 {
   private final LaundryScreen2 owner;
   private final j0.g_2 context;
   private final h1.r_2 panel;

   private ImageSelectHandler(LaundryScreen2 owner, j0.g_2 context, h1.r_2 panel) {
      this.owner = owner;
      this.context = context;
      this.panel = panel;
   }

   public static j1.b_2 create(LaundryScreen2 owner, j0.g_2 context, h1.r_2 panel) {
      return new ImageSelectHandler(owner, context, panel);
   }

   public void g(j1.a_2 event) {
      LaundryScreen2.handleImageSelect(this.owner, this.context, this.panel, event);
   }
}
