/*
 * Dialog holding one text area, prefilled with the given title text, with Ok and Sair buttons. Ok
 * sets confirmed before disposing, while Sair only disposes, so a caller should check isConfirmed
 * before using getText.
 */
package app.admission;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory2;
import graphics.Colors;
import java.util.HashMap;

/**
 * Text input dialog.
 */
public class TextInputDialog extends BaseScreen
{
   private ComponentFactory2 buttonFactory = new ComponentFactory2();
   private Session2 owner = null;
   private ui.TextArea textField = null;
   private HashMap<ui.CheckBox,Record> itemMap = new HashMap<ui.CheckBox,Record>();
   private String title = null;
   private boolean confirmed = false;
   private ui.Panel panel = new ui.Panel();
   private boolean editable = true;
   private int maxLength = 0;

   public TextInputDialog(final Session2 owner, final String caption, final String title, final int maxLength, final boolean editable)
   {
       super(caption);
       
       setRotationAllowed(false);
       
       this.owner = owner;
       this.title = title;
       this.editable = editable;
       // A maxLength of zero or less leaves the text area without a size cap, as buildLayout
       // checks.
       this.maxLength = maxLength;
       
      // -- builds screen.
      buildLayout(null, null);
   }

   private void buildLayout(final String label, final RecordSet data)
   {
      // Clears the screen first so a repeat call replaces the layout instead of adding a second
      // copy.
      removeAll();
      final ui.Panel north = new ui.Panel();
      north.setLayout(new layouts.BoxLayout(2));
      north.getStyle().setBorder(styles.Border.createLine(1, Colors.black));
      north.setScrollable(true);
      // -- builds text field to use as info.
      textField = new ui.TextArea(title);
      if ( maxLength > 0 )
    	  textField.setMaxSize(maxLength);
      textField.setEditable(editable);
      
      // -- lays out the text field.
      north.setLayout(new layouts.BorderLayout());
      north.addComponent("Center", textField);
      
      setLayout(new layouts.BorderLayout());
      addComponent("Center", north);
      
      // -- builds buttons.
      final ui.Button cancelButton = buttonFactory.createLabel("Sair");
      cancelButton.addActionListener(new events.ActionListener()
      {
         @Override
         public void actionPerformed(final events.ActionEvent event)
         {
            dispose();
         }
      });
      final ui.Button createButton = buttonFactory.createLabel("Ok");
      createButton.addActionListener(new events.ActionListener()
      {
         @Override
         public void actionPerformed(final events.ActionEvent event)
         {
            confirmed = true;
            // -- closes current dialog.
            dispose();
         }
      });
      // -- builds panel south.
      final ui.Panel south = new ui.Panel(new layouts.FlowLayout(4));
      south.addComponent(createButton);
      south.addComponent(cancelButton);
      
      addComponent("South", south);
   }

   public String getText()
   {
	   // Returns the area's current text whether or not Ok was pressed.
	   return textField.getText();
   }

   public boolean isConfirmed()
   {
      return confirmed;
   }

}
