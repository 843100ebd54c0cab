/*
 * Shows supplier records as a filterable list of selectable cards and reports which one the user
 * picked. setRecords stores a RecordSet and calls reload, which clears the list and, when records
 * exist, passes the filter text to populateCards. createCards turns each matching Record into a
 * card panel and maps card to Record in recordByPanel. populateCards then wraps each card in a
 * SelectableRow and maps row to Record in recordByItem. getSelectedRecord resolves the chosen row
 * through recordByItem, Save sets result to 1 only when a row is selected, Back sets -1, and
 * Refresh reruns reload.
 */
package app.equipment;

import java.util.HashMap;
import java.util.Iterator;

import app.admission.StatusPanel;
import api.RecordSet;
import api.Session2;
import api.DataField;
import api.Record;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import widgets.SelectableRow;

public class SupplierPanel extends StatusPanel {
   private RecordSet records;
   /**
    * Cards from the last createCards call, in the same order as the rows populateCards adds.
    */
   Panel[] cards;
   public final int noResult = -1;
   private int result = -1;
   private Long selectedId = null;
   private DialogFactory formBuilder = new DialogFactory();
   /**
    * Maps each outer card panel to its Record; replaced on every createCards call and read by
    * populateCards to fill recordByItem.
    */
   private HashMap recordByPanel = null;
   /**
    * Maps each SelectableRow to its Record; replaced on every reload, and the only map
    * getSelectedRecord consults.
    */
   private HashMap recordByItem = null;
   private Session2 context;
   private Button2 saveButton;
   private Button2 refreshButton;
   private Button2 backButton;
   private DialogFactory.InputDialog filterField;
   Panel listPanel;

   public SupplierPanel(Session2 var1, String var2) {
      this.context = var1;
      this.Bb(var2);
      this.saveButton = this.createSaveButton();
      this.refreshButton = this.createRefreshButton();
      this.backButton = this.createBackButton();
      // The filter text is only applied when reload runs, through Refresh or setRecords, not as
      // the user types.
      this.filterField = this.formBuilder.createInputDialogWithAction("Filtrar por", true, true, false, null);
      Border var3 = Border.E(1, Colors.lightGray);
      Border var4 = Border.p();
      Panel var5 = new Panel(BoxLayout.u());
      var5.l1().K0(Border.i(var4, var3, var4, var4));
      var5.l1().n1((byte)2);
      var5.l1().d1(0, 2, 1, 1);
      var5.i7(this.filterField);
      this.listPanel = new Panel(BoxLayout.u());
      this.listPanel.b9(true);
      this.listPanel.a9(false);
      // Refresh, Save and Back fill three equal columns in that order.
      Panel var7 = new Panel(new GridLayout(1, 3));
      Style var8 = var7.l1();
      var8.n1((byte)2);
      var8.d1(0, 1, 1, 1);
      Panel var9 = new Panel(new BorderLayout());
      var9.l1().K0(Border.i(var3, var4, var4, var4));
      var9.l1().n1((byte)2);
      var9.l1().d1(1, 0, 0, 0);
      var7.i7(this.refreshButton);
      var7.i7(this.saveButton);
      var7.i7(this.backButton);
      var9.j7("Center", var7);
      this.V8(new BorderLayout());
      this.j7("North", var5);
      this.j7("Center", this.listPanel);
      this.j7("South", var9);
   }

   /**
    * Returns one card per record that passes the filter; the array length always equals the number
    * of records iterated, so the index never overruns.
    */
   private Panel[] createCards(String var1) {
      int var3 = 0;
      this.listPanel.B8();
      this.listPanel.o();
      this.recordByPanel = new HashMap();
      RecordSet var4 = this.records;
      int var5 = var4.a.size();
      // Filters on CODENAME when ComponentFactory.R reports that column in the set, otherwise on
      // NAME.
      String var6 = "CODENAME";
      if(!ComponentFactory.R(var4, "CODENAME")) {
         var6 = "NAME";
      }

      // var1 must not be null because length() is called on it. Filtering runs only with records
      // and non-empty text, and var5 is resized to the filtered count.
      if(var4.a.size() > 0 && var1.length() > 0) {
         DataField var7 = new DataField(var6, "String", var1);
         var4 = ComponentFactory.b0(this.records, var7);
         var5 = var4.a.size();
      }

      Panel[] var12 = new Panel[var5];
      Iterator var8 = var4.a.iterator();

      while(var8.hasNext()) {
         Record var9 = (Record)var8.next();
         Long var10 = (Long)var9.c("ID").q();
         String var11 = var9.c("Name").k();
         String var13 = var9.c("Address").k();
         String var14 = var9.c("Complement").k();
         String var15 = var9.c("district").k();
         String var16 = var9.c("City").k();
         String var17 = var9.c("State").k();
         // The placeholder appears only when Address, Complement and district are all null, and
         // then City and State are dropped too. Otherwise nulls become "", City gets "- " and
         // State gets ", ". For example, Address "Rua A", district "Centro" and City "X" give "Rua
         // A  Centro - X ".
         if(var13 == null && var14 == null && var15 == null) {
            var13 = "Endereço não cadastrado";
         } else {
            if(var13 == null) {
               var13 = "";
            }

            if(var14 == null) {
               var14 = "";
            }

            if(var15 == null) {
               var15 = "";
            }

            if(var16 != null) {
               var16 = "- " + var16;
            } else {
               var16 = "";
            }

            if(var17 != null) {
               var17 = ", " + var17;
            } else {
               var17 = "";
            }

            var13 = var13 + " " + var14 + " " + var15 + " " + var16 + " " + var17;
         }

         String var18 = "";
         // The price line needs a FinalPrice field with a non-null value, and that value must be a
         // Double. Its text comes from Double.toString, so 150 shows as "150.0".
         if(var9.c("FinalPrice") != null && var9.c("FinalPrice").q() != null) {
            var18 = ((Double)var9.c("FinalPrice").q()).toString();
         }

         Border var19 = Border.p();
         Panel var20 = new Panel(BoxLayout.u());
         Component var21 = ComponentFactory.N(true, var11, ColorPalette.colorForestGreen, false);
         var21.l1().K0(Border.i(var19, var19, var19, var19));
         var21.l1().n1((byte)2);
         var21.l1().d1(0, 0, 1, 1);
         var20.d7(var21);
         Component var22 = ComponentFactory.Q(true, var13, ColorPalette.colorForestGreen, false);
         var22.l1().K0(Border.i(var19, var19, var19, var19));
         var22.l1().n1((byte)2);
         var22.l1().d1(0, 0, 1, 1);
         var22.l1().l0(0);
         var20.d7(var22);
         if(var18.length() > 0) {
            Component var23 = ComponentFactory.B(true, "Preço Final: " + var18, ColorPalette.colorSteelBlue);
            var23.l1().n1((byte)2);
            var23.l1().d1(0, 0, 1, 1);
            var23.l1().l0(0);
            var20.d7(var23);
         }

         Panel var24 = new Panel(BoxLayout.u());
         // The outer wrapper, not the inner content panel var20, is what the array and
         // recordByPanel hold, and populateCards relies on that when looking a card up.
         var12[var3] = var24;
         var24.i7(var20);
         var24.l1().I0(0);
         Style var25 = var24.l1();
         Stroke var26 = new Stroke(2.0F, 2, 0, 1.0F);
         var25.K0(RoundRectBorder.J0().W0(0).X0(10).V0(var26));
         var25.n1((byte)2);
         var25.d1(0, 1, 0, 0);
         var25.C0(ColorPalette.colorSteelBlue);
         var25.Q0(ColorPalette.colorTeal);
         this.recordByPanel.put(var24, var9);
         ++var3;
      }

      return var12;
   }

   private Button2 createBackButton() {
      Style var1 = StyleFactory.j().g("Button");
      var1.C0(ColorPalette.colorForestGreen);
      var1.Q0(ColorPalette.colorForestGreen);
      var1.l0(4);
      Icon var2 = IconFactory.m0('\ue5c4', var1).c0(100);
      Button2 var3 = new Button2("Voltar", var2);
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
      var3.l1().d1(0, 0, 0, 1);
      var3.l1().l0(4);
      var3.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent var1) {
            // Back always leaves result at -1 before the closing call.
            SupplierPanel.this.result = -1;
            Application.f0().Q().U9().g(null);
         }
      });
      return var3;
   }

   private Button2 createRefreshButton() {
      Style var1 = StyleFactory.j().g("Button");
      var1.C0(ColorPalette.colorForestGreen);
      var1.Q0(ColorPalette.colorForestGreen);
      var1.l0(4);
      Icon var2 = IconFactory.m0('\ue5d5', var1).c0(100);
      Button2 var3 = new Button2("Atualizar", var2);
      var3.K7(2);
      Style var4 = var3.A2();
      var4.S0(Font.B(64, 0, 8));
      var4.Q0(ColorPalette.colorForestGreen);
      var4.C0(Colors.lightGray);
      Style var5 = var3.f2();
      var5.S0(Font.B(64, 0, 8));
      var5.Q0(Colors.lightGray);
      var5.C0(Colors.lightGray);
      var3.l1().n1((byte)2);
      var3.l1().d1(0, 0, 3, 3);
      var3.l1().l0(4);
      var3.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent var1) {
            // Rebuilds the cards from the stored records using the filter text as it is now.
            SupplierPanel.this.reload();
         }
      });
      return var3;
   }

   private Button2 createSaveButton() {
      Style var1 = StyleFactory.j().g("Button");
      var1.C0(ColorPalette.colorForestGreen);
      var1.Q0(ColorPalette.colorForestGreen);
      var1.l0(4);
      Icon var2 = IconFactory.m0('\ue161', var1).c0(100);
      Button2 var3 = new Button2("Salvar", var2);
      var3.K7(2);
      var3.l1().l0(4);
      Style var4 = var3.A2();
      var4.S0(Font.B(64, 0, 8));
      var4.Q0(ColorPalette.colorForestGreen);
      var4.C0(Colors.white);
      Style var5 = var3.f2();
      var5.S0(Font.B(64, 0, 8));
      var5.Q0(Colors.lightGray);
      var5.C0(Colors.lightGray);
      Style var6 = var3.v1();
      var6.S0(Font.B(64, 0, 8));
      var6.Q0(Colors.lightGray);
      var6.C0(Colors.lightGray);
      var3.l1().n1((byte)2);
      var3.l1().d1(0, 0, 0, 1);
      var3.l1().l0(4);
      var3.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent var1) {
            // Save finishes only with a selected row; otherwise it shows an information box and
            // leaves result unchanged.
            if(SupplierPanel.this.getSelectedRecord() == null) {
               MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um fornecedor.");
            } else {
               SupplierPanel.this.result = 1;
               Application.f0().Q().U9().g(null);
            }

         }
      });
      return var3;
   }

   // Row click: dims the other rows and highlights the clicked card.
   static void access$500(SupplierPanel var0, SelectableRow var1, Panel var2, ActionEvent var3) {
      var0.deselectOthers(var1);
      var2.l1().I0(90);
      var0.listPanel.h();
   }

   /**
    * Sets every Panel child of every other SelectableRow to 30, the same value populateCards gives
    * unselected cards, leaving var1's card for the caller to raise to 90.
    */
   final void deselectOthers(SelectableRow var1) {
      for(int var2 = 0; var2 < this.listPanel.X7(); ++var2) {
         Component var3 = this.listPanel.V7(var2);
         if(var3 instanceof SelectableRow && var3 != var1) {
            for(int var4 = 0; var4 < ((SelectableRow)var3).X7(); ++var4) {
               Component var5 = ((SelectableRow)var3).V7(var4);
               if(var5 instanceof Panel) {
                  var5.l1().I0(30);
               }
            }
         }
      }

   }

   /**
    * With no records or an empty set, the list stays empty and recordByItem stays empty, so
    * getSelectedRecord returns null and Save refuses.
    */
   private void reload() {
      this.listPanel.B8();
      this.recordByItem = new HashMap();
      if(this.records != null && this.records.a.size() > 0) {
         String var1 = this.filterField.getText();
         this.populateCards(var1);
      }

      this.Y9().Q7();
   }

   /**
    * All rows share one ButtonGroup. Each row shows its card in its Center and starts at 0 while
    * its card starts at 30.
    */
   private void populateCards(String var1) {
      this.cards = this.createCards(var1);
      ButtonGroup var2 = new ButtonGroup();

      for(int var3 = 0; var3 < this.cards.length; ++var3) {
         Panel var4 = this.cards[var3];
         SelectableRow var5 = new SelectableRow();
         var5.O9(true);
         var5.C9(var2);
         var5.X5(var4);
         var5.e7("Center", var4);
         var5.z6("Label");
         var5.l1().I0(0);
         var4.l1().I0(30);
         // The listener built from this panel, the row and its card is attached to the row through
         // t.
         ActionListener var6 = SaveListener.create(this, var5, var4);
         var5.t(var6);
         this.listPanel.d7(var5);
         // Works only because createCards keyed recordByPanel with the same Panel instance that is
         // placed in this row.
         this.recordByItem.put(var5, this.recordByPanel.get(var4));
      }

      this.listPanel.h();
   }

   /**
    * Scans every row and keeps the last one whose u9() is true, so it returns null for an empty
    * list or when no row reports selection.
    */
   public Record getSelectedRecord() {
      Record var1 = null;

      for(int var2 = 0; var2 < this.listPanel.X7(); ++var2) {
         Component var3 = this.listPanel.V7(var2);
         if(var3 instanceof SelectableRow) {
            SelectableRow var4 = (SelectableRow)var3;
            if(var4.u9()) {
               var1 = (Record)this.recordByItem.get(var4);
            }
         }
      }

      return var1;
   }

   public int getResult() {
      return this.result;
   }

   /**
    * Nothing is listed until this is called. Each call rebuilds the list at once with the current
    * filter text.
    */
   public void setRecords(RecordSet var1) {
      this.records = var1;
      this.reload();
   }

   /** The selected supplier, under the name RentalScreen reads. */
   public Record getSelected() {
      return getSelectedRecord();
   }
}
