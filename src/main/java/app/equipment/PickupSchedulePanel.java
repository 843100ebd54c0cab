/*
 * Builds a form that asks for a scheduled pickup date and free-text instructions, with a padded
 * Confirm/Cancel row at the bottom. Confirm sets result to 1 only when the date field holds a
 * date. Cancel sets it to -1. Both then run the same Application.f0().Q().U9().g(null) call.
 * Callers read getResult first and, when it is 1, take getPickupDate and getInstructions, which
 * read the live field values rather than a saved copy.
 */
package app.equipment;

import java.util.Date;

import app.admission.StatusPanel;
import api.Session2;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;

public class PickupSchedulePanel extends StatusPanel {
   /**
    * Equals the initial value of result, so a form left without pressing either button reports
    * noResult.
    */
   public final int noResult = -1;
   /**
    * Holds -1 until Confirm succeeds, then 1, and Cancel puts it back to -1.
    */
   private int result = -1;
   private DialogFactory formBuilder = new DialogFactory();
   Session2 context;
   private Button2 confirmButton;
   private Button2 cancelButton;
   private CalendarField pickupDateField;
   private DialogFactory.EditDialog instructionsField;
   private Panel centerPanel;

   /**
    * Lays out three regions: the date and instruction fields to the north, the empty scrollable
    * centerPanel in the middle, and the button row to the south.
    */
   public PickupSchedulePanel(Session2 var1, String var2) {
      this.context = var1;
      this.Bb(var2);
      this.confirmButton = this.createConfirmButton();
      this.cancelButton = this.createCancelButton();
      // Seeded with new Date(), so the field starts on the moment the form was built.
      this.pickupDateField = new CalendarField("Data Programada da Retirada", new Date(), 0, true);
      this.instructionsField = this.formBuilder.createEditDialog("Instruções", true);
      Border var3 = Border.E(1, Colors.lightGray);
      Border var4 = Border.p();
      Panel var5 = new Panel(BoxLayout.u());
      // Only the second of the four borders is the 1-pixel light-gray line; the other three are
      // Border.p().
      var5.l1().K0(Border.i(var4, var3, var4, var4));
      var5.l1().n1((byte)2);
      var5.l1().d1(0, 2, 1, 1);
      var5.i7(this.pickupDateField);
      var5.i7(this.instructionsField);
      this.centerPanel = new Panel(new BorderLayout());
      this.centerPanel.b9(true);
      // Four equal columns with blank buttons in the outer two, so Confirm and Cancel sit in the
      // middle two cells.
      Panel var7 = new Panel(new GridLayout(1, 4));
      var7.i7(new Button2(""));
      var7.i7(this.confirmButton);
      var7.i7(this.cancelButton);
      var7.i7(new Button2(""));
      var7.l1().n1((byte)2);
      var7.l1().d1(1, 1, 1, 1);
      this.V8(new BorderLayout());
      this.j7("North", var5);
      this.j7("Center", this.centerPanel);
      this.j7("South", var7);
   }

   private Button2 createCancelButton() {
      Style var1 = StyleFactory.j().g("Button");
      var1.C0(ColorPalette.colorForestGreen);
      var1.Q0(ColorPalette.colorForestGreen);
      var1.l0(4);
      Icon var2 = IconFactory.m0('\ue5c9', var1).c0(100);
      Button2 var3 = new Button2("Cancelar", var2);
      var3.l1().l0(4);
      var3.K7(2);
      Style var4 = var3.A2();
      var4.S0(Font.B(64, 0, 8));
      var4.Q0(ColorPalette.colorForestGreen);
      var4.C0(Colors.white);
      Style var5 = var3.f2();
      var5.S0(Font.B(64, 0, 8));
      var5.Q0(Colors.lightGray);
      var5.C0(Colors.lightGray);
      var3.l1().n1((byte)2);
      var3.l1().d1(0, 0, 1, 1);
      var3.l1().l0(4);
      var3.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent var1) {
            // Cancel always resets result, so a form that was confirmed earlier and then cancelled
            // reports noResult.
            PickupSchedulePanel.this.result = -1;
            Application.f0().Q().U9().g(null);
         }
      });
      return var3;
   }

   private Button2 createConfirmButton() {
      Style var1 = StyleFactory.j().g("Button");
      var1.C0(ColorPalette.colorForestGreen);
      var1.Q0(ColorPalette.colorForestGreen);
      var1.l0(4);
      Icon var2 = IconFactory.m0('\ue2e6', var1).c0(100);
      Button2 var3 = new Button2("Confirmar", var2);
      var3.l1().l0(4);
      var3.K7(2);
      Style var4 = var3.A2();
      var4.S0(Font.B(64, 0, 8));
      var4.Q0(ColorPalette.colorForestGreen);
      var4.C0(Colors.white);
      Style var5 = var3.f2();
      var5.S0(Font.B(64, 0, 8));
      var5.Q0(Colors.lightGray);
      var5.C0(Colors.lightGray);
      var3.l1().n1((byte)2);
      var3.l1().d1(0, 0, 1, 1);
      var3.l1().l0(4);
      var3.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent var1) {
            // Without a date, Confirm only shows an error box; result stays as it was and the
            // closing call is skipped.
            if(PickupSchedulePanel.this.pickupDateField.getDate() == null) {
               MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Selecione a Data Programada da Retirada.");
            } else {
               PickupSchedulePanel.this.result = 1;
               Application.f0().Q().U9().g(null);
            }

         }
      });
      return var3;
   }

   /**
    * Read after the form ends: this returns whatever the field holds at that moment.
    */
   public Date getPickupDate() {
      return this.pickupDateField.getDate();
   }

   public String getInstructions() {
      return this.instructionsField.getText();
   }

   public int getResult() {
      return this.result;
   }

   /** The pickup date under the name RentalScreen's return order reads. */
   public Date getReturnDate() {
      return getPickupDate();
   }
}
