/*
 * Lets the user pick one record from a supplied RecordSet of professionals, narrowed by name and
 * speciality text. The constructor builds two filter inputs that share searchCommand, a result
 * list, and a footer with select and cancel buttons, then calls loadInitialResults.
 * searchProfessionals rebuilds the list from scratch and maps each row widget to its Record in
 * rowResults. getSelectedResult uses that map to return the record behind the row whose u9() is
 * true. Both buttons store 1 or -1 in selectedAction, which getSelectedAction exposes, before
 * making the same g(null) call on Application.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import java.util.HashMap;
import java.util.Iterator;

public class ProfessionalPickerDialog extends StatusPanel {
   public final int emptyIndex;
   /**
    * Stays -1 until Selecionar is pressed with a row selected, then becomes 1. Cancelar sets it
    * back to -1.
    */
   private int selectedAction;
   private final DialogFactory dialogFactory;
   /**
    * Maps each SelectableRow added by the latest search to its Record. It is cleared at the start
    * of every search, so rows from earlier searches are never returned.
    */
   private HashMap rowResults;
   /**
    * Both filter inputs share this action. Whichever input triggers it, the search uses the
    * trimmed text of both fields.
    */
   Action searchCommand;
   private Session2 session;
   /**
    * The full set passed to the constructor. Filtering never replaces it, so every search starts
    * again from all records.
    */
   private RecordSet searchResult;
   private final Button2 selectButton;
   private final Button2 cancelButton;
   private final DialogFactory.InputDialog nameFilter;
   private final DialogFactory.InputDialog specialityFilter;
   final Panel resultList;

   public ProfessionalPickerDialog(Session2 session, String title, RecordSet records) {
      this.emptyIndex = -1;
      this.selectedAction = -1;
      this.dialogFactory = new DialogFactory();
      this.rowResults = new HashMap();
      // The action is created before nameFilter and specialityFilter are assigned. It reads them
      // only inside g, not when it is constructed.
      this.searchCommand = new Action("searchCmd_Name") {
         @Override
         public void g(ActionEvent event) {
            ProfessionalPickerDialog.this.searchProfessionals(ProfessionalPickerDialog.this.nameFilter.getText().trim(), ProfessionalPickerDialog.this.specialityFilter.getText().trim());
         }
      };
      this.session = session;
      this.searchResult = records;
      this.Bb(title);
      this.selectButton = this.createSelectButton();
      this.cancelButton = this.createCancelButton();
      Action command = this.searchCommand;
      DialogFactory factory = this.dialogFactory;
      // Both inputs receive the same Action, which is why searchCommand is created above. The
      // three boolean flags are passed unchanged.
      this.nameFilter = factory.createInputDialogWithAction("Filtrar nome por", true, true, false, command);
      this.specialityFilter = factory.createInputDialogWithAction("Filtrar especialidade por", true, true, false, this.searchCommand);
      Border separator = Border.E(1, Colors.lightGray);
      Border empty = Border.p();
      Panel filterPanel = new Panel(BoxLayout.u());
      filterPanel.l1().K0(Border.i(empty, separator, empty, empty));
      filterPanel.l1().n1((byte)2);
      filterPanel.l1().d1(0, 2, 1, 1);
      filterPanel.i7(this.nameFilter);
      filterPanel.i7(this.specialityFilter);
      this.resultList = new Panel(BoxLayout.u());
      this.resultList.b9(true);
      this.resultList.a9(false);
      Panel buttonRow = new Panel(new GridLayout(1, 4));
      Style buttonRowStyle = buttonRow.l1();
      buttonRowStyle.n1((byte)2);
      buttonRowStyle.d1(0, 1, 1, 1);
      Panel footer = new Panel(new BorderLayout());
      footer.l1().K0(Border.i(separator, empty, empty, empty));
      footer.l1().n1((byte)2);
      footer.l1().d1(1, 0, 0, 0);
      // Children go into the four-cell grid in order: blank, select, cancel, blank. The two real
      // buttons therefore sit between two empty ones.
      buttonRow.i7(new Button2(""));
      buttonRow.i7(this.selectButton);
      buttonRow.i7(this.cancelButton);
      buttonRow.i7(new Button2(""));
      footer.j7("Center", buttonRow);
      this.V8(new BorderLayout());
      this.j7("North", filterPanel);
      this.j7("Center", this.resultList);
      this.j7("South", footer);
      // Runs last so that both filters and resultList exist before the first search.
      this.loadInitialResults();
   }

   private Button2 createCancelButton() {
      Style iconStyle = StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.colorForestGreen);
      iconStyle.Q0(ColorPalette.colorForestGreen);
      iconStyle.l0(4);
      Icon icon = IconFactory.m0('\ue5c9', iconStyle).c0(100);
      Button2 button = new Button2("Cancelar", icon);
      button.K7(2);
      Style style = button.A2();
      style.S0(Font.B(64, 0, 8));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(Colors.lightGray);
      style = button.f2();
      style.S0(Font.B(64, 0, 8));
      style.Q0(Colors.lightGray);
      style.C0(Colors.lightGray);
      button.l1().n1((byte)2);
      button.l1().d1(0, 0, 3, 3);
      button.l1().l0(4);
      button.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            // Marks the outcome as cancelled before the g(null) call, so getSelectedAction returns
            // -1 afterwards.
            ProfessionalPickerDialog.this.selectedAction = -1;
            Application.f0().Q().U9().g((ActionEvent)null);
         }
      });
      return button;
   }

   private Button2 createSelectButton() {
      Style iconStyle = StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.colorForestGreen);
      iconStyle.Q0(ColorPalette.colorForestGreen);
      iconStyle.l0(4);
      Icon icon = IconFactory.m0('\ue2e6', iconStyle).c0(100);
      Button2 button = new Button2("Selecionar", icon);
      button.K7(2);
      button.l1().l0(4);
      Style style = button.A2();
      style.S0(Font.B(64, 0, 8));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(Colors.white);
      style = button.f2();
      style.S0(Font.B(64, 0, 8));
      style.Q0(Colors.lightGray);
      style.C0(Colors.lightGray);
      style = button.v1();
      style.S0(Font.B(64, 0, 8));
      style.Q0(Colors.lightGray);
      style.C0(Colors.lightGray);
      button.l1().n1((byte)2);
      button.l1().d1(0, 0, 0, 1);
      button.l1().l0(4);
      button.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            // With no selected row the user gets an error and selectedAction keeps its value. It
            // becomes 1 only when getSelectedResult finds a record.
            if (ProfessionalPickerDialog.this.getSelectedResult() == null) {
               MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Selecione um profissional.");
            } else {
               ProfessionalPickerDialog.this.selectedAction = 1;
               Application.f0().Q().U9().g((ActionEvent)null);
            }
         }
      });
      return button;
   }

   // Handles a click on a result row: collapses the other rows and sizes this one by its selection state.
   static void onRowClicked(ProfessionalPickerDialog dialog, SelectableRow row, Panel rowPanel, ActionEvent event) {
      // The other rows are collapsed first, so at most this row can keep the value 90. It gets 90
      // when u9() is true and 30 otherwise, the same 30 that new rows start with.
      dialog.resetRowSizes(row);
      if (row.u9()) {
         rowPanel.l1().I0(90);
      } else {
         rowPanel.l1().I0(30);
      }
      dialog.resultList.h();
   }

   // Collapses the panels of every row except the given one.
   final void resetRowSizes(SelectableRow selected) {
      int index = 0;

      Component child;
      for(; index < this.resultList.X7(); ++index) {
         child = this.resultList.V7(index);
         // Only SelectableRow children other than the given row are changed. Inside each one,
         // every Panel child is set to I0 30, matching the starting value from
         // searchProfessionals.
         if (child instanceof SelectableRow && child != selected) {
            SelectableRow row = (SelectableRow)child;
            int childIndex = 0;
            Component rowChild;

            while(childIndex < row.X7()) {
               rowChild = row.V7(childIndex);
               if (rowChild instanceof Panel) {
                  Panel rowPanel = (Panel)rowChild;
                  rowPanel.l1().I0(30);
               }

               ++childIndex;
            }
         }
      }

   }

   /**
    * Clears the list, then either searches with the current untrimmed filter texts or, for a null
    * or empty set, shows a toast. Toast failures are ignored so the dialog still opens.
    */
   private void loadInitialResults() {
      this.resultList.B8();
      this.resultList.o();
      if (this.searchResult != null && !this.searchResult.a.isEmpty()) {
         this.searchProfessionals(this.nameFilter.getText(), this.specialityFilter.getText());
      } else {
         try {
            Toast toast = Toast.b(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0);
            toast.c();
         } catch (Exception e) {
            ;
         }
      }

      this.Y9().Q7();
   }

   private void searchProfessionals(String nameText, String specialityText) {
      this.resultList.B8();
      this.resultList.o();
      this.rowResults.clear();
      ButtonGroup group = new ButtonGroup();
      RecordSet filtered = null;
      DataField nameField = null;
      DataField specialityField = null;
      // With no record set the list simply stays empty.
      if (this.searchResult == null) {
         this.resultList.h();
         return;
      }
      // Filtering is skipped when the set is empty or both texts are null or empty. For example,
      // name "abc" with an empty speciality creates only the NAME field, so the one-field c0 call
      // is used.
      if (this.searchResult.a.isEmpty() || (nameText == null || nameText.length() <= 0) && (specialityText == null || specialityText.length() <= 0)) {
         filtered = this.searchResult;
      } else {
         if (nameText != null && nameText.length() > 0) {
            nameField = new DataField("NAME", "String", nameText);
         }

         if (specialityText != null && specialityText.length() > 0) {
            specialityField = new DataField("SCSPECIALITYNAME", "String", specialityText);
         }

         if (nameField != null && specialityField != null) {
            filtered = ComponentFactory.c0(false, this.searchResult, nameField, specialityField);
         } else if (nameField != null) {
            filtered = ComponentFactory.c0(false, this.searchResult, nameField);
         } else {
            filtered = ComponentFactory.c0(false, this.searchResult, specialityField);
         }
      }

      Iterator records = filtered.a.iterator();

      while(records.hasNext()) {
         Record record = (Record)records.next();
         // Values are cast to Long or Integer as they are read. The three Integer codes may be
         // null and are translated below only when present.
         Long personId = (Long)record.c("IDPERSON").q();
         String name = record.c("NAME").k();
         Integer dayPolicy = (Integer)record.c("DAYPOLICY").q();
         Integer scheduleType = (Integer)record.c("SCHEDULETYPE").q();
         Integer periodPolicy = (Integer)record.c("PERIODPOLICY").q();
         Long specialityId = (Long)record.c("SCSPECIALITY").q();
         String specialityName = record.c("SCSPECIALITYNAME").k();
         String availability = record.c("AVAILABILITY").k();
         // A null AVAILABILITY becomes empty so that the length check further down can run on it.
         if (availability == null) {
            availability = "";
         }

         String scheduleTypeText = "";
         String periodText = "";
         String dayPolicyText = "";
         // Each code is turned into text by CacheManager.getConstantValue with its own lookup
         // name. A null code keeps an empty string, which suppresses the matching label.
         if (scheduleType != null) {
            scheduleTypeText = CacheManager.getConstantValue(this.session, "K_CAP_PROF_SCHED_TYPE", scheduleType);
         }

         if (periodPolicy != null) {
            periodText = CacheManager.getConstantValue(this.session, "K_CAP_SHIFT_PERIOD_POLICY", periodPolicy);
         }

         if (dayPolicy != null) {
            dayPolicyText = CacheManager.getConstantValue(this.session, "K_PROF_DAYPOLICY", dayPolicy);
         }

         Panel rowPanel = new Panel(BoxLayout.u());
         rowPanel.l1().n1((byte)2);
         rowPanel.l1().d1(1, 0, 1, 1);
         SpanLabel nameLabel = new SpanLabel(name);
         nameLabel.l1().n1((byte)2);
         nameLabel.l1().d1(1, 0, 1, 1);
         Style style = nameLabel.l9();
         style.S0(Font.B(64, 1, 16));
         style.Q0(ColorPalette.colorForestGreen);
         rowPanel.d7(nameLabel);
         SpanLabel label;
         // The name label is always added. Each further label is added only when its text is
         // present (the speciality only needs to be non-null, the others also non-empty), so a row
         // holds one to six labels.
         if (specialityName != null) {
            label = new SpanLabel(specialityName);
            label.l1().n1((byte)2);
            label.l1().d1(1, 0, 1, 1);
            style = label.l9();
            style.S0(Font.B(64, 1, 0));
            style.Q0(ColorPalette.colorNavy);
            style.C0(Colors.white);
            style.l0(0);
            rowPanel.d7(label);
         }

         if (scheduleTypeText != null && scheduleTypeText.length() > 0) {
            label = new SpanLabel("Tipo Profissional: " + scheduleTypeText);
            label.l1().n1((byte)2);
            label.l1().d1(1, 0, 1, 1);
            style = label.l9();
            style.S0(Font.B(64, 1, 0));
            style.Q0(ColorPalette.colorForestGreen);
            style.C0(Colors.white);
            rowPanel.d7(label);
         }

         if (dayPolicyText != null && dayPolicyText.length() > 0) {
            label = new SpanLabel("Tipo Designação: " + dayPolicyText);
            label.l1().n1((byte)2);
            label.l1().d1(1, 0, 1, 1);
            style = label.l9();
            style.S0(Font.B(64, 1, 0));
            style.Q0(ColorPalette.colorForestGreen);
            style.C0(Colors.white);
            rowPanel.d7(label);
         }

         if (periodText != null && periodText.length() > 0) {
            label = new SpanLabel("Período: " + periodText);
            label.l1().n1((byte)2);
            label.l1().d1(1, 0, 1, 1);
            style = label.l9();
            style.S0(Font.B(64, 1, 0));
            style.Q0(ColorPalette.colorForestGreen);
            style.C0(Colors.white);
            rowPanel.d7(label);
         }

         if (availability.length() > 0) {
            label = new SpanLabel("Disponibilidade: " + availability);
            label.l1().n1((byte)2);
            label.l1().d1(1, 1, 1, 1);
            style = label.l9();
            style.S0(Font.B(64, 1, 8));
            style.Q0(ColorPalette.colorForestGreen);
            style.C0(Colors.white);
            rowPanel.d7(label);
         }

         SelectableRow row = new SelectableRow();
         row.X5(rowPanel);
         row.O9(true);
         // All rows of one search join the single ButtonGroup created at the top of this call.
         row.C9(group);
         row.e7("Center", rowPanel);
         row.z6("Label");
         row.l1().I0(0);
         // New panels start at I0 30, the collapsed value that resetRowSizes restores.
         rowPanel.l1().I0(30);
         style = rowPanel.l1();
         Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
         style.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border));
         style.n1((byte)2);
         style.d1(0, 1, 0, 0);
         style.C0(ColorPalette.colorSteelBlue);
         style.Q0(ColorPalette.colorTeal);
         // The click listener gets this dialog, the row and its panel. The put must be made for
         // every row added, because getSelectedResult looks records up by row.
         row.t(TertiaryActionListener.create(this, row, rowPanel));
         this.rowResults.put(row, record);
         this.resultList.d7(row);
      }

      this.resultList.h();
   }

   /**
    * Scans the list in order and returns the record of the first row whose u9() is true, or null
    * when there is none. Selecionar uses the same check.
    */
   public Record getSelectedResult() {
      for(int index = 0; index < this.resultList.X7(); ++index) {
         Component child = this.resultList.V7(index);
         if (child instanceof SelectableRow) {
            SelectableRow row = (SelectableRow)child;
            if (row.u9()) {
               return (Record)this.rowResults.get(row);
            }
         }
      }

      return null;
   }

   public int getSelectedAction() {
      return this.selectedAction;
   }
}
