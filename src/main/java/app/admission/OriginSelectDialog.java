/*
 * Dialog that asks where an image should come from, offering camera, gallery and, when requested,
 * removal of the current image. Each option button stores its code in selection and disposes the
 * dialog, and the close button stores optionNone. The caller builds the dialog, lets the user
 * choose, then reads getSelection, which stays optionNone if no option button was pressed.
 */
package app.admission;

import graphics.Colors;
import styles.Style;

public class OriginSelectDialog extends BaseScreen
{
   /**
    * Codes returned by getSelection; they are instance fields, so callers compare against the
    * dialog object they hold.
    */
   public final int optionNone = -1;
   public final int optionCamera = 0;
   public final int optionGallery = 1;
   public final int optionRemove = 2;

   /**
    * Starts as optionNone, so a dialog closed without any option button firing still reads as no
    * choice.
    */
   private int selection = optionNone;

   private final ui.Button closeButton;

   private ui.Button createCloseButton()
   {
      final ui.Button button;

      button = new ui.Button(translate("TT_Close"));
      button.addActionListener(new events.ActionListener()
      {
           @Override
           public void actionPerformed(final events.ActionEvent event)
           {
              selection = optionNone;
              dispose();
           }
        }
      );  

      return button;
   }

   /**
    * Builds one grid cell per option; delete decides whether the remove button joins the grid and
    * whether the grid has three rows or two.
    */
   private ui.Panel createOptions(final boolean delete)
   {
      ui.Button buttonCamera;
      ui.Button buttonGallery;
      ui.Button buttonRemove;
      ui.IconFactory img;
      final Style builder;
      final ui.Panel panel;

      // This style is used only for the three icons; each button's own style is set separately
      // below.
      builder = styles.StyleFactory.getInstance().getComponentStyle("Button");

      builder.setBgColor(Colors.white);
      builder.setFgColor(Colors.white);
      builder.setAlignment(4);

      img = ui.IconFactory.create('\ue412', builder);
      buttonCamera = new ui.Button(" CÂMERA");
      buttonCamera.setIcon(img);

      img = ui.IconFactory.create('\ue3b6', builder);
      buttonGallery = new ui.Button(" GALERIA");
      buttonGallery.setIcon(img);

      img = ui.IconFactory.create('\ue92b', builder);
      // The remove button is always built and wired, but it is added to the panel only when delete
      // is true, so its listener cannot fire otherwise.
      buttonRemove = new ui.Button(" REMOVER IMAGEM");
      buttonRemove.setIcon(img);


      final Style builderCamera = buttonCamera.getStyle();

      // A flat square border with no stroke lets the teal background fill the cell; the gallery
      // and remove buttons repeat the same settings.
      builderCamera.setBorder(styles.RoundRectBorder.create().radius(0).strokeWidth(0).stroke(null));
      builderCamera.setBgColor(com.iw.mobile.ColorPalette.colorTeal); 
      builderCamera.setFgColor(Colors.white);
      builderCamera.setBgTransparency(200);
      builderCamera.setPaddingUnit(new byte[] { 2 });
      builderCamera.setPadding(1,1,1,1);
      builderCamera.setMarginUnit((byte) 2);
      builderCamera.setMargin(1,1,1,1);
      builderCamera.setAlignment(4);
      builderCamera.setFont(ui.Font.create(64, 1, 0));

      buttonCamera.addActionListener(new events.ActionListener() {
                @Override
                public void actionPerformed(final events.ActionEvent event) { 
                  selection = optionCamera;
                  dispose(); 
                }
         }
      );

      final Style builderGallery = buttonGallery.getStyle();

      builderGallery.setBorder(styles.RoundRectBorder.create().radius(0).strokeWidth(0).stroke(null));
      builderGallery.setBgColor(com.iw.mobile.ColorPalette.colorTeal); 
      builderGallery.setFgColor(Colors.white);
      builderGallery.setBgTransparency(200);
      builderGallery.setPaddingUnit((byte) 2);
      builderGallery.setPadding(1,1,1,1);
      builderGallery.setMarginUnit((byte) 2);
      builderGallery.setMargin(1,1,1,1);
      builderGallery.setAlignment(4);
      builderGallery.setFont(ui.Font.create(64, 1, 0));

      buttonGallery.addActionListener(new events.ActionListener()
         {
            @Override
            public void actionPerformed(final events.ActionEvent event) { 
                selection = optionGallery;
                dispose(); 
              }
         }
      );

      final Style builderRemove = buttonRemove.getStyle();

      builderRemove.setBorder(styles.RoundRectBorder.create().radius(0).strokeWidth(0).stroke(null));
      builderRemove.setBgColor(com.iw.mobile.ColorPalette.colorTeal); 
      builderRemove.setFgColor(Colors.white);
      builderRemove.setBgTransparency(200);
      builderRemove.setPaddingUnit((byte) 2);
      builderRemove.setPadding(1,1,1,1);
      builderRemove.setMarginUnit((byte) 2);
      builderRemove.setMargin(1,1,1,1);
      builderRemove.setAlignment(4);
      builderRemove.setFont(ui.Font.create(64, 1, 0));

      buttonRemove.addActionListener(new events.ActionListener()
         {
            @Override
            public void actionPerformed(final events.ActionEvent event) { 
                  selection = optionRemove;
                  dispose(); 
              }
         }
      );


      //  builds options panel.
      panel = new ui.Panel(new layouts.GridLayout(delete ? 3 : 2, 1));
      // The order of adding sets the row order: camera on top, gallery next, remove last when
      // present.
      panel.add(buttonCamera);
      panel.add(buttonGallery);
      if ( delete )
          panel.add(buttonRemove);


      return panel;
   }

   public OriginSelectDialog(final boolean delete)
   {
      ui.Panel panelOptions;

      this.setTitle("Selecione a origem");
      panelOptions = createOptions(delete);
      closeButton = createCloseButton();

      // -- adds all the components.      
      final ui.Panel controlPanel = new ui.Panel(new layouts.FlowLayout(4));
      controlPanel.add(closeButton);
      
      setLayout(new layouts.BorderLayout());
      // The options fill the center, and the close button sits alone in the south strip.
      add("Center", panelOptions);
      add("South", controlPanel);
   }

   /**
    * Meaningful once the dialog is disposed; returns one of the four option codes.
    */
   public int getSelection() {
       return selection;
   }
}
