/*
 * Lists the visitors linked to one patient and lets the user add, edit, remove and attach an image
 * to them. The constructor lays out a filter field, a list panel and a bottom row of four buttons,
 * then calls search. search loads the GlbPatientVisitor records whose IDPATIENT equals patientId
 * through session.execute, keeps them in results and hands them to populateList. populateList
 * rebuilds the list from results, filtered by name when filter text is set, and records each row's
 * Record in rowRecords. getSelectedRecord reads that map back for the edit, remove and image
 * actions, which call search again after their change.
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
import app.model.PatientRecord;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import styles.RoundRectBorder;
import styles.Border;

public class VisitorForm extends StatusPanel
{
   /**
    * Last rsResult returned by search; null until a search returns one, in which case populateList
    * shows an empty list.
    */
   private RecordSet results;
   private final ui.Button2 editButton, removeButton, imageButton, settingsButton;
   /**
    * Maps each SelectableRow built by populateList to the Record it shows; cleared and refilled on
    * every populateList call, so rows from an earlier build no longer resolve.
    */
   private HashMap rowRecords = new HashMap();
   public final int selectedRow = -1;
   private final ui.Panel resultList;
   /**
    * patientId is the IDPATIENT value search filters on and is passed to every RelativeForm.
    */
   private Long patientId, secondaryId;
   private int status = -1;
   private Session2 session;   
   /**
    * Filter input whose action is searchListener; search and populateList both read its text.
    */
   private final DialogFactory.InputDialog filterField;
   
   private SettingsHandler settingsHandler;
   private final DialogFactory filterFactory = new DialogFactory();
   private final ui.Button2 newButton;

   public VisitorForm(Session2 aSession, Long thePatientId, Long theSecondaryId)
   {
      super();

      session = aSession;
      patientId = thePatientId;
      secondaryId = theSecondaryId;
      
      Bb("Cadastro de Visitantes");

      // Buttons
      newButton = createNewButton();
      editButton = createEditButton();
      removeButton = createRemoveButton();
      imageButton = createImageButton();

      settingsHandler = new SettingsHandler();
      settingsButton = createSettingsButton();

      // searchListener already exists here because instance field initializers run after super()
      // and before the rest of this body, even though the field appears later in the file.
      filterField = filterFactory.createInputDialogWithAction("Filtrar por", true, true, false, searchListener);
      
      // Main Border Style
      styles.Border margins = styles.Border.E(1, graphics.Colors.a);
      styles.Border padding = styles.Border.p();

      //ACTION ROW
      ui.Panel actionRow = new ui.Panel(layouts.BoxLayout.u());
      actionRow.l1().K0(styles.Border.i(padding, margins, padding, padding));
      actionRow.l1().n1((byte) 2);
      actionRow.l1().d1(0, 2, 1, 1);
      actionRow.i7(filterField);
      
      //LIST
      resultList = new ui.Panel(layouts.BoxLayout.u());
      resultList.b9(true);
      resultList.a9(false);
      
      //BOTTOM ROW
      ui.Panel gridPanel = new ui.Panel(new layouts.GridLayout(1, 4));
      styles.Style p0 = gridPanel.l1();
      p0.n1((byte) 2);
      p0.d1(0, 1, 1, 1);
      
      ui.Panel bottomRow = new ui.Panel(new layouts.BorderLayout());
      bottomRow.l1().K0(styles.Border.i(margins, padding, padding, padding));
      bottomRow.l1().n1((byte) 2);
      bottomRow.l1().d1(1, 0, 0, 0);
      
      gridPanel.i7(newButton);
      gridPanel.i7(editButton);
      gridPanel.i7(removeButton);
      gridPanel.i7(imageButton);
      bottomRow.j7("Center", gridPanel);

      this.V8(new layouts.BorderLayout());
      j7("North", actionRow);
      j7("Center", resultList);
      j7("South", bottomRow);
      
      // Runs last because search clears and fills resultList and reads filterField, both assigned
      // above.
      search(); // Roda a Pesquisa por demanda
   }

   /**
    * Removes the selected visitor through ComponentFactory.removeRecords and reloads the list;
    * with no selection it only shows a message.
    */
   private void deleteVisitor()
   {
      try
      {
         Record record = getSelectedRecord();
         if (record == null)
         {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum visitante foi selecionado.");
            return;
         }         
         
         // The removal request is a one-record set carrying the key only: ID, _NEWROW 0 and
         // _KEYNAME naming ID as the key field.
         RecordSet rsInput = new RecordSet();
         
         Record r = new Record();
         r.addField(new DataField("ID", "Long", (Long) record.getField("ID").getValue()));
         r.addField(new DataField("_NEWROW", "Integer", 0));
         r.addField(new DataField("_KEYNAME", "String", "ID"));
         rsInput.addRecord(r);
      
         HashMap mapInput = new HashMap();
         mapInput.put("rsInput", rsInput);
         
         ComponentFactory.removeRecords(session, "GlbPatientVisitor", rsInput);
         
         MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Opera\u00e7\u00e3o conclu\u00edda");
         status = 1;
         // The reload from the server makes the removed visitor drop out of the list.
         search();
      }
      
      catch (Exception e)
      {
         // Any exception from building the request or from removeRecords is shown with its
         // message, and the list is not reloaded.
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao remover visitante do cadastro.\n\n" + e.getMessage());
      }  
   }
   
   /**
    * Opens a RelativeForm, empty when isNew is true or loaded with the selected visitor otherwise,
    * and saves its data when the user leaves through the back action.
    */
   private void openEditor(boolean isNew)
   {
      try
      {
         String title = "Editar Cadastro";
         Record record = null;
         if (!isNew)
         {         
            record = getSelectedRecord();
            if (record == null)
            {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um visitante para editar o seu cadastro.");
               return;
            }
         }
         else
         {
            title = "Cadastro de Visitante";
         }
         
         // screen is read before form.Ib() runs, so the back action calls Kb() on this earlier
         // value.
         ui.Screen screen = ui.Application.f0().Q();

         final RelativeForm form = new RelativeForm(session, title, patientId);

         if (!isNew)
         {
            // Only an edit preloads the form; a new visitor starts empty.
            form.loadData(record);
         }
         
         // Abre o formulário
         form.Ib();
         
         String backCmd = translate("TT_Back");
         
         // Ações do formulário
         form.kb(new ui.Action(backCmd)
         {
            public void g(events.ActionEvent e)
            {
               int result = form.getResult();
               
               // -1 means the form returned no result
               if (result != -1)
               {
                  PatientRecord result1 = form.getPersonData();
   
                  // Builds a single-record save request from the form's PatientRecord; IDPatient
                  // comes from that record, not from this.patientId.
                  RecordSet rsInput = new RecordSet();
                  
                  Record r = new Record();
                  r.addField(new DataField("ID", "Long", result1.getId()));
                  r.addField(new DataField("NAME", "String", result1.getName()));
                  DataField fldImageId = new DataField("IDIMAGE", "Long", result1.getIdImage());
                  r.addField(fldImageId);
                  DataField fldKinship = new DataField("KINSHIP", "Integer", result1.getKinship());
                  r.addField(fldKinship);
                  DataField fldBlocked = new DataField("BLOCKED", "Integer", result1.getBlocked());
                  r.addField(fldBlocked);
                  DataField fldIdNumber1 = new DataField("IDNUMBER1", "String", result1.getIdNumber1());
                  r.addField(fldIdNumber1);
                  DataField fldIdNumber2 = new DataField("IDNUMBER2", "String", result1.getIdNumber2());
                  r.addField(fldIdNumber2);
                  r.addField(new DataField("IDPatient", "Long", result1.getIdPatient()));
   
                  // _NEWROW is 1 for a new visitor and 0 for an edit.
                  int isNewRow = 0;                 

                  if (isNew)
                  {
                     isNewRow = 1;
                  }
                  else
                  {
                     // For edits, builds a pipe-separated list of the fields left null; each
                     // number equals the zero-based position at which that field was added to r
                     // (IDIMAGE 2 through IDNUMBER2 6). Example: image and blocked null gives
                     // "|2|" then "|2|4|"; only kinship null gives "|3|".
                     String setNullAttrs = "";
                     String delim = "";

                     if (fldImageId.getValue() == null)
                     {
                        setNullAttrs += "|2|";
                        delim = "";
                     }
                     else
                     {
                        delim = "|";
                     }

                     if (fldKinship.getValue() == null)
                     {
                        setNullAttrs += delim + "3|";
                        delim = "";
                     }

                     if (fldBlocked.getValue() == null)
                     {
                        setNullAttrs += delim + "4|";
                        delim = "";
                     }
                     if (fldIdNumber1.getValue() == null)
                     {
                        setNullAttrs += delim + "5|";
                        delim = "";
                     }
                     if (fldIdNumber2.getValue() == null)
                     {
                        setNullAttrs += delim + "6|";
                     }

                     // An edit with every optional field set sends no _SETNULL field at all.
                     if (setNullAttrs.length() > 0)
                     {
                        r.addField(new DataField("_SETNULL", "String", setNullAttrs));
                     }
                  }

                  r.addField(new DataField("_NEWROW", "Integer", isNewRow));
                  r.addField(new DataField("_KEYNAME", "String", "ID"));
                  rsInput.addRecord(r);
               
                  try
                  {
                     HashMap mapInput = new HashMap();
                     mapInput.put("rsInput", rsInput);
                     
                     // Both new and edited visitors go through saveRecords; _NEWROW is what tells
                     // them apart.
                     ComponentFactory.saveRecords(session, "GlbPatientVisitor", rsInput);

                     MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Opera\u00e7\u00e3o conclu\u00edda");
                     search();
                  }
                  
                  catch (Exception ex)
                  {
                     MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                     // return skips screen.Kb() below, which the no-result and success paths both
                     // reach.
                     return;
                  }
               }
               
               screen.Kb();
            }
         });
      }
      
      catch (Exception ex)
      {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
      }
   }

   /**
    * Returns the Record of the first SelectableRow child of resultList whose u9() is true, or null
    * when none is; children that are not rows are skipped.
    */
   private Record getSelectedRecord()
   {
      for (int j = 0; j < resultList.X7(); j++)
      {
         ui.Component c = resultList.V7(j);
         if (c instanceof widgets.SelectableRow)
         {
            widgets.SelectableRow row = (widgets.SelectableRow) c;
            if (row.u9())
            {
               return (Record) rowRecords.get(row);
            }
         }
      }
      return null;
   }

   // Dims the other rows and highlights the clicked row when it is selected
   static void onRowClicked(VisitorForm form, widgets.SelectableRow row, events.ActionEvent event)
   {
      // Other rows are reset to 30 before this row's value is chosen from u9().
      form.clearOtherSelections(row);
      if (row.u9())
      {
         row.Y1().l1().I0(90);
      }
      else
      {
         row.Y1().l1().I0(30);
      }
      row.h();
   }

   /**
    * Sets the child panels of every other list row to 30, the same value populateList gives new
    * rows. Only widgets.SelectableRow children count as rows.
    */
   final void clearOtherSelections(widgets.SelectableRow selected)
   {
      for (int j = 0; j < resultList.X7(); j++)
      {
         ui.Component c = resultList.V7(j);
         if (c instanceof widgets.SelectableRow)
         {
            if (c == selected)
            {
               continue;
            }

            for (int k = 0; k < ((ui.Panel) c).X7(); k++)
            {
               ui.Component childOfRow = ((ui.Panel) c).V7(k);
               if (childOfRow instanceof ui.Panel)
               {
                  ((ui.Panel) childOfRow).l1().I0(30);
               }
            }
         }
      }
   }

   /**
    * Trimmed filter text, or null when search found the field blank; populateList filters only
    * when it is non-null and non-empty.
    */
   String filterText = null;
   
   /**
    * Fires on the filter field's action and re-filters the cached results without a server call;
    * only search fetches new data.
    */
   ui.Action searchListener = new ui.Action("searchCmd_Name")
   {
      public void g(events.ActionEvent e)
      {
         filterText = filterField.getText().trim();
         // The pattern is the untrimmed text while filterText is trimmed: "  " gives filterText ""
         // and no filtering, and "  Ana" filters on "  Ana".
         populateList(filterField.getText());
      }
   };   
   
   /**
    * Clears the list, queries the server for this patient's visitors and rebuilds the list from
    * the response.
    */
   private void search()
   {
      resultList.B8();
      resultList.o();

      // Reset first so a blank field leaves filterText null.
      filterText = null;
      
      RecordSet rsSearchFilter = new RecordSet();      

      if (filterField.getText() != null && !filterField.getText().trim().isEmpty())
      {
         filterText = filterField.getText().trim();
      }

      // Single filter row restricting the query to visitors whose IDPATIENT equals this patient's
      // id.
      DataField data = new DataField("IDPATIENT", "Long", patientId);
      Record r = new Record();
      r.addField(data);
      rsSearchFilter.addRecord(r);

      // GetRecord request on GlbPatientVisitor ordered by Name, with an empty rsInput.
      Map<String, Object> input = new HashMap<String, Object>();
      input.put("ID", 0L);
      input.put("TableName","GlbPatientVisitor");
      input.put("OrderBy","Name");
      input.put("rsFilter", rsSearchFilter);
      input.put("rsInput", new RecordSet());
      input.put("Security", 0);

      try
      {
         Map<String, RecordSet> result = session.execute("BOGetDpcExec","MtsGetExeDpcTable", "GetRecord", input);

         // When result or rsResult is null, results keeps its earlier value and the list stays
         // cleared from above.
         if (result != null && result.get("rsResult") != null)
         {
            results = result.get("rsResult");
            // An empty rsResult still replaces results, but populateList is skipped, so rowRecords
            // keeps its earlier entries.
            if (results.records.size() > 0)
            {
               populateList(filterField.getText());
            }
            else
            {
               resultList.B8();
            }
         }      
         Y9().Q7();
      }
  
      catch (Exception ex)
      {
         // Server or parsing failures are shown here; the list stays cleared.
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao pesquisar visitantes\n\n" + ex.getMessage());
      }   
   }

   /**
    * Marks the row whose Record ID equals id, so a selection survives the rebuild done by search;
    * every matching row is marked, not just the first.
    */
   private void selectById(long id)
   {
      Iterator it = rowRecords.keySet().iterator();
      while (it.hasNext())
      {
         widgets.SelectableRow row = (widgets.SelectableRow) it.next();
         // This local patientId holds the visitor's own ID and shadows the patientId field.
         Long patientId = (Long) ((Record) rowRecords.get(row)).getField("ID").getValue();

         if (patientId.longValue() == id)
         {
            row.P9(true);
            ((ui.Panel) row.Y1()).l1().I0(90);
            resultList.h();
         }
      }
   }

   /**
    * Opens an ImagePanel for the selected visitor; on the back action it reloads the list and
    * reselects that visitor.
    */
   private void editImage()
   {
      try
      {
         Record record = getSelectedRecord();
         if (record == null)
         {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um visitante para editar o seu cadastro.");
            return;
         }

         ui.Screen screen = ui.Application.f0().Q();

         // Wrapping the Record gives ImagePanel its data and lets the back action read the
         // visitor's ID.
         final PatientRecord patient = new PatientRecord(record);

         ui.Screen imagePanel = new ImagePanel(session, patient);
         
         // Abre o formulário
         imagePanel.Ib();
         
         String backCmd = translate("TT_Back");
         
         // Ações do formulário
         imagePanel.kb(new ui.Action(backCmd)
         {
            public void g(events.ActionEvent e)
            {
               // The id is read before search because search rebuilds every row and rowRecords,
               // which loses the selection; selectById then marks the same visitor again.
               long id = patient.getId();

               search();
               selectById(id);

               screen.Kb();
            }
         });
      }
      
      catch (Exception ex)
      {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
      }
   }

   /**
    * Rebuilds resultList from results, one SelectableRow per Record, filtering by name when both
    * pattern and filterText are non-empty.
    */
   private void populateList(String pattern)
   {
      resultList.B8();
      resultList.o();
      rowRecords.clear();

      if (results == null)
      {
         resultList.h();
         return;
      }

      // One ButtonGroup per rebuild, shared by every row created below.
      ui.ButtonGroup buttonGroup = new ui.ButtonGroup();
      RecordSet filtered = results;
      // Example: five cached records and filter text "Ana" give filterRecords(false, results, Name
      // "Ana"); a blank field keeps all five.
      if (results.records.size() > 0 && pattern.length() > 0)
      {
         if (filterText != null && !filterText.isEmpty())
         {
            DataField data = new DataField("Name", "String", pattern);
            filtered = ComponentFactory.filterRecords(false, results, data);
         }
      }

      Iterator records = filtered.records.iterator();
      while (records.hasNext())
      {
         Record person = (Record) records.next();
         
         String fullName = person.getField("NAME").asString();
         String idNumber1 = person.getField("IDNUMBER1").asString();
         String idNumber2 = person.getField("IDNUMBER2").asString();
         // KINSHIP and BLOCKED may be null; a null value skips its label below, as does a null ID
         // number.
         Integer kinship = (Integer) person.getField("KINSHIP").getValue();
         Integer blocked = (Integer) person.getField("BLOCKED").getValue();
         
         String kinshipDescription = null;

         // The kinship code is turned into text through the K_GLB_PERSON_KINSHIP constants; a null
         // or empty lookup hides the label just like a null code.
         if (kinship != null)
         {
            kinshipDescription = CacheManager.getConstantValue(session, "K_GLB_PERSON_KINSHIP", kinship);
         } else
         {
            kinshipDescription = "";
         }

         ui.Panel row = new ui.Panel(layouts.BoxLayout.u());
         row.l1().n1((byte) 2);
         row.l1().d1(1, 0, 1, 1);

         widgets.SpanLabel labelNome = new widgets.SpanLabel(fullName);
         labelNome.l1().n1((byte) 2);
         labelNome.l1().d1(1, 0, 1, 1);
         labelNome.l9().S0(ui.Font.B(64, 1, 16));
         labelNome.l9().Q0(ColorPalette.colorNavy);
         row.d7(labelNome);
         
         if (kinshipDescription != null && kinshipDescription.length() > 0)
         { 
            widgets.SpanLabel labelParentesco = new widgets.SpanLabel("Parentesco: " + kinshipDescription);
            labelParentesco.l1().n1((byte) 2);
            labelParentesco.l1().d1(1, 0, 1, 1);
            labelParentesco.l9().S0(ui.Font.B(64, 1, 0));
            labelParentesco.l9().Q0(ColorPalette.colorForestGreen);
            labelParentesco.l9().C0(graphics.Colors.d);
            row.d7(labelParentesco);
         }

         // Only null hides this label; an empty string still shows "CPF: ".
         if (idNumber1 != null)
         { 
            widgets.SpanLabel labelCPF = new widgets.SpanLabel("CPF: " + idNumber1);
            labelCPF.l1().n1((byte) 2);
            labelCPF.l1().d1(1, 0, 1, 1);
            labelCPF.l9().S0(ui.Font.B(64, 1, 0));
            labelCPF.l9().Q0(ColorPalette.colorForestGreen);
            labelCPF.l9().C0(graphics.Colors.d);
            row.d7(labelCPF);
         }

         if (idNumber2 != null)
         { 
            widgets.SpanLabel labelRG = new widgets.SpanLabel("RG: " + idNumber2);
            labelRG.l1().n1((byte) 2);
            labelRG.l1().d1(1, 0, 1, 1);
            labelRG.l9().S0(ui.Font.B(64, 1, 0));
            labelRG.l9().Q0(ColorPalette.colorForestGreen);
            labelRG.l9().C0(graphics.Colors.d);
            row.d7(labelRG);
         }
         
         if (blocked != null)
         { 
            // Only 1 counts as blocked and turns the label red; any other value, such as 0 or 2,
            // shows "Não Bloqueado" in green.
            String blockedMessage = (blocked.intValue() == 1 ? "Bloqueado" : "N\u00e3o Bloqueado");
            widgets.SpanLabel labelBlocked = new widgets.SpanLabel(blockedMessage);
            labelBlocked.l1().n1((byte) 2);
            labelBlocked.l1().d1(0, 1, 1, 1);
            labelBlocked.l9().S0(ui.Font.B(64, 1, 0));
            int color = ColorPalette.colorForestGreen;
            if (blocked.intValue() == 1)
            {
               color = ColorPalette.colorRed;
            }
            labelBlocked.l9().Q0(color);
            labelBlocked.l9().C0(graphics.Colors.d);
            row.d7(labelBlocked);
         }

         // The content panel is wrapped in a SelectableRow, and that row, not the panel, is what
         // the list, rowRecords and getSelectedRecord work with.
         final widgets.SelectableRow article = new widgets.SelectableRow();
         article.X5(row);
         article.O9(true);
         article.C9(buttonGroup);
         article.e7("Center", row);
         article.z6("Label");
         article.l1().I0(0);

         // Starts at 30, the value clearOtherSelections restores and onRowClicked gives rows whose
         // u9() is false.
         row.l1().I0(30);
         styles.Style styles = row.l1();
         ui.Stroke border = new ui.Stroke(2.0F, 2, 0, 1.0F);
         styles.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border));
         styles.n1((byte) 2);
         styles.d1(0, 1, 0, 0);
         styles.C0(ColorPalette.colorSteelBlue);
         styles.Q0(ColorPalette.colorTeal);

         // Click handling goes through ParticipantRowListener with this form and the row.
         article.t(ParticipantRowListener.create(this, article));

         // Registered so getSelectedRecord and selectById can map the row back to this Record.
         rowRecords.put(article, person);
         resultList.d7(article);
      }
      resultList.h();
   }

   /**
    * Builds the Editar button; a click opens the editor on the selected visitor.
    */
   private ui.Button2 createEditButton()
   {
      // Create a button with a font icon.
      styles.Style style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorForestGreen);
      style.Q0(ColorPalette.colorForestGreen);
      style.l0(4);

      // The icon takes its colours from the Button style set up above.
      ui.Icon materialIcon = ui.IconFactory.m0('\ue3c9', style).c0(100);
      
      ui.Button2 b = new ui.Button2("Editar", materialIcon);
      b.K7(2);
      b.l1().l0(4);
      
      styles.Style p = b.A2();
      p.S0(ui.Font.B(64, 0, 8));
      p.Q0(ColorPalette.colorForestGreen);
      p.C0(graphics.Colors.d);
      
      styles.Style p1 = b.f2();
      p1.S0(ui.Font.B(64, 0, 8));
      p1.Q0(graphics.Colors.a);
      p1.C0(graphics.Colors.a);

      styles.Style p2 = b.v1();
      p2.S0(ui.Font.B(64, 0, 8));
      p2.Q0(graphics.Colors.a);
      p2.C0(graphics.Colors.a);
      
      b.l1().n1((byte) 2);
      b.l1().d1(0, 0, 0, 1);
      b.l1().l0(4);
      b.i0(new events.ActionListener()
      {
         public void actionPerformed(events.ActionEvent event)
         {
            openEditor(false);
         }
      });
      return b;
   }
   
   /**
    * Builds the Imagem button; a click opens the image panel for the selected visitor.
    */
   private ui.Button2 createImageButton()
   {
      // Create a button with a font icon.
      styles.Style style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorForestGreen);
      style.Q0(ColorPalette.colorForestGreen);
      style.l0(4);

      // The glyph depends on IwMobileApp's useAlternateImageIcon flag.
      ui.Icon materialIcon = ui.IconFactory.m0(IwMobileApp.getInstance().useAlternateImageIcon() ? '\ue3af' : '\ue412', style).c0(100);
      
      ui.Button2 b = new ui.Button2("Imagem", materialIcon);
      b.K7(2);
      
      styles.Style p1 = b.A2();
      p1.S0(ui.Font.B(64, 0, 8));
      p1.Q0(ColorPalette.colorForestGreen);
      p1.C0(graphics.Colors.a);

      styles.Style p2 = b.f2();
      p2.S0(ui.Font.B(64, 0, 8));
      p2.Q0(graphics.Colors.a);
      p2.C0(graphics.Colors.a);
      
      b.l1().n1((byte) 2);
      b.l1().d1(0, 0, 3, 3);
      b.l1().l0(4);
      b.i0(new events.ActionListener()
      {
         public void actionPerformed(events.ActionEvent event)
         {
            editImage();
         }
      });
      return b;
   }

   /**
    * Builds the Novo button; a click opens an empty RelativeForm.
    */
   private ui.Button2 createNewButton()
   {
      // Create a button with a font icon.
      styles.Style style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorForestGreen);
      style.Q0(ColorPalette.colorForestGreen);
      style.l0(4);

      ui.Icon materialIcon = ui.IconFactory.m0('\ue89c', style).c0(100);
      
      ui.Button2 b = new ui.Button2("Novo", materialIcon);
      b.l1().l0(4);
      b.K7(2);

      styles.Style p = b.A2();
      p.S0(ui.Font.B(64, 0, 8));
      p.Q0(ColorPalette.colorForestGreen);
      p.C0(graphics.Colors.d);

      styles.Style p1 = b.f2();
      p1.S0(ui.Font.B(64, 0, 8));
      p1.Q0(graphics.Colors.a);
      p1.C0(graphics.Colors.a);

      b.l1().l0(4);
      b.i0(new events.ActionListener()
      {
         public void actionPerformed(events.ActionEvent event)
         {
            openEditor(true);
         }
      });
      return b;
   }

   /**
    * Builds the Remover button; a click calls deleteVisitor directly.
    */
   private ui.Button2 createRemoveButton()
   {
      // Create a button with a font icon.
      styles.Style style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorForestGreen);
      style.Q0(ColorPalette.colorForestGreen);
      style.l0(4);

      ui.Icon materialIcon = ui.IconFactory.m0('\ue92e', style).c0(100);
      ui.Button2 b = new ui.Button2("Remover", materialIcon);
      b.l1().l0(4);
      b.K7(2);

      styles.Style p = b.A2();
      p.S0(ui.Font.B(64, 0, 8));
      p.Q0(ColorPalette.colorForestGreen);
      p.C0(graphics.Colors.d);
      
      styles.Style p1 = b.f2();
      p1.S0(ui.Font.B(64, 0, 8));
      p1.Q0(graphics.Colors.a);
      p1.C0(graphics.Colors.a);

      b.i0(new events.ActionListener()
      {
         public void actionPerformed(events.ActionEvent event)
         {
            deleteVisitor();
         }
      });
      return b;
   }

   /**
    * Builds the Ajustes button; its click event is passed on to the action that
    * settingsHandler.t8() returns.
    */
   private ui.Button2 createSettingsButton()
   {
      // Create a button with a font icon.
      styles.Style style = styles.StyleFactory.j().g("Button");
      style.C0(ColorPalette.colorForestGreen);
      style.Q0(ColorPalette.colorForestGreen);
      style.l0(4);
      ui.Icon materialIcon = ui.IconFactory.m0('\ue8b8', style).c0(100);
      ui.Button2 b = new ui.Button2("Ajustes", materialIcon);
      b.K7(2);

      styles.Style p1 = b.A2();
      p1.S0(ui.Font.B(64, 0, 8));
      p1.Q0(ColorPalette.colorForestGreen);
      p1.C0(graphics.Colors.a);

      styles.Style p2 = b.f2();
      p2.S0(ui.Font.B(64, 0, 8));
      p2.Q0(graphics.Colors.a);
      p2.C0(graphics.Colors.a);      

      b.l1().l0(4);
      b.i0(new events.ActionListener()
      {
         public void actionPerformed(events.ActionEvent event)
         {
            settingsHandler.t8().g(event);
         }
      });
      return b;
   }
}
