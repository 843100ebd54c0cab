/*
 * Builds a checklist screen where the user enters values for the clinical variables of an
 * admission's variable groups and saves them as timestamped records. The constructor takes the
 * admission from the first group record and loads every group/variable row with loadVariables. It
 * keeps one row per variable id, lays out the buttons and then calls buildFields to create one
 * input row per variable. The save button drives saveChecklist, which reads the controls held in
 * fieldsByAlias and expands each value into one record per matching group row. It then checks that
 * every mandatory variable received a value and hands the records to the Callback service.
 * variables, uniqueVars and fieldsByAlias are filled once during construction and then shared by
 * the save logic.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import toast.Toast;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class ChecklistPanel extends StatusPanel {
   /**
    * Stays 0 until saveChecklist succeeds, then becomes 1.
    */
   private int checklistDone = 0;
   private HashMap cacheMap = null;
   /**
    * Maps each alias to its input control: a ui.TextArea for free numeric entry or a
    * Callback.VarControl for constant-based variables. buildFields fills it and saveChecklist
    * reads it. Because it is keyed by alias, two variables with the same alias keep only the later
    * control.
    */
   private HashMap fieldsByAlias = null;
   /**
    * Maps each alias to the uniqueVars record that produced its control.
    */
   private HashMap recordsByAlias = null;
   Session2 session;
   private Callback service;
   /**
    * Group rows of the admission. Each may carry IDCLINICVARGRP, IDADMISSION and IDPRESCRIPSCHED,
    * and saveChecklist copies the last two into every record it builds for that group.
    */
   private RecordSet groups;
   private boolean allowEdit;
   /**
    * Holds every variable row of the groups, one per group membership, so a variable in two groups
    * appears twice. saveChecklist queries it and isMandatory scans it.
    */
   private RecordSet variables;
   /**
    * Holds the first row of each distinct variable ID, in query order, and is used to build one
    * input per variable.
    */
   private RecordSet uniqueVars;
   private ui.Panel centerPanel;
   private ui.Button2 saveButton;
   private ui.Button2 menuButton;
   private ui.Button2 backButton;
   private ui.Panel varsPanel;
   private SettingsHandler settings;
   private ui.Button2 settingsButton;
   /**
    * Set from outside through setMenuAction. The menu button invokes it on click, so it must be
    * set before that button is pressed.
    */
   private ui.Action menuAction;

   public ChecklistPanel(Session2 session, RecordSet groups, Callback service, boolean allowEdit) {
      this.session = session;
      this.service = service;
      this.groups = groups;
      this.allowEdit = allowEdit;
      this.Eb(config.CommonTransitions.n());
      this.Fb(config.CommonTransitions.n());
      // The first group record supplies the admission id, so groups must hold at least one record.
      Record myAdm = (Record)groups.records.get(0);
      DataField admField = myAdm.field("IDADMISSION");
      Long idAdmission = (Long)admField.getValue();
      this.Bb(service.findClinicVars(idAdmission, Callback.VarAction.ADDCLINICVAR));
      // Must run after groups is assigned, because loadVariables builds its IN list from the group
      // ids.
      this.variables = this.loadVariables(idAdmission);
      this.uniqueVars = new RecordSet();
      // Example: rows with IDs 5, 8, 5 (variable 5 in two groups) give uniqueVars rows for 5 and
      // 8, keeping the first row of 5.
      LinkedHashMap map = new LinkedHashMap();
      Iterator i = this.variables.records.iterator();

      // Keep only the first record of each clinical variable
      while(i.hasNext()) {
         Record rec = (Record)i.next();
         long id = ((Long)rec.field("ID").getValue()).longValue();
         if (!map.containsKey(id)) {
            map.put(id, id);
            this.uniqueVars.add(rec);
         }
      }

      this.centerPanel = new ui.Panel(layouts.BoxLayout.u());
      this.centerPanel.b9(true);
      this.centerPanel.a9(true);
      this.saveButton = this.createSaveButton();
      this.menuButton = this.createMenuButton();
      this.backButton = this.createBackButton();
      // settings is created before its button because that button's listener reads it at click
      // time.
      this.settings = new SettingsHandler();
      this.settingsButton = this.createSettingsButton();
      ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
      styles.Border sp = styles.Border.E(1, graphics.Colors.a);
      styles.Border zsp = styles.Border.p();
      bottomPanel.l1().K0(styles.Border.i(sp, zsp, zsp, zsp));
      bottomPanel.l1().n1((byte)2);
      bottomPanel.l1().d1(0, 0, 1, 1);
      ui.Panel buttonsPanel;
      // In edit mode the grid has three cells (back, save, settings). Otherwise a fourth cell on
      // the left holds the menu button.
      if (allowEdit) {
         buttonsPanel = new ui.Panel(new layouts.GridLayout(1, 3));
      } else {
         buttonsPanel = new ui.Panel(new layouts.GridLayout(1, 4));
      }

      styles.Style styler = buttonsPanel.l1();
      styler.n1((byte)2);
      styler.d1(0, 1, 1, 1);
      if (!allowEdit) {
         buttonsPanel.i7(this.menuButton);
      }

      buttonsPanel.i7(this.backButton);
      buttonsPanel.i7(this.saveButton);
      buttonsPanel.i7(this.settingsButton);
      bottomPanel.j7("Center", buttonsPanel);
      this.V8(new layouts.BorderLayout());
      this.j7("Center", this.centerPanel);
      this.j7("South", bottomPanel);
      // Runs last because it reads uniqueVars and variables and fills the centerPanel created
      // above.
      this.buildFields();
   }

   // Restores the last valid text when the input is not a number or has more decimals than allowed.
   static void validateInput(ChecklistPanel panel, ui.TextArea field, Integer precision, int type, int index) {
      // Rejected input reverts to the string kept under "LastValid", and accepted input becomes
      // the new "LastValid". Example with precision 2: "3.14" gives length-1 = 3, which is not
      // above dot index 1 + 2 = 3, so it is kept. "3.145" gives 4 > 3, so it is reverted.
      if (panel.isNumberOrEmpty(field.B7())) {
         if (precision != null) {
            if (field.B7().indexOf(".") > -1 && field.B7().length() - 1 > field.B7().indexOf(".") + precision.intValue()) {
               field.s8();
               field.p8((String)field.r1("LastValid"));
               field.H();
            } else {
               field.T4("LastValid", field.B7());
            }
         } else {
            // Without a precision, any parseable or empty text is accepted.
            field.T4("LastValid", field.B7());
         }
      } else {
         field.s8();
         field.p8((String)field.r1("LastValid"));
         field.H();
      }
   }

   /**
    * Creates one row per uniqueVars record. When there are none, varsPanel, fieldsByAlias and
    * recordsByAlias stay null and the centre panel is left empty.
    */
   private void buildFields() {
      this.centerPanel.B8();
      this.centerPanel.o();
      if (this.uniqueVars.records.size() > 0) {
         this.varsPanel = new ui.Panel(layouts.BoxLayout.u());
         this.fieldsByAlias = new HashMap();
         this.recordsByAlias = new HashMap();
         Iterator i = this.uniqueVars.records.iterator();

         while(i.hasNext()) {
            Record var = (Record)i.next();
            String alias = var.field("ALIAS").asString();
            Long idConstant = (Long)var.field("IDCONSTANT").getValue();
            Long id = (Long)var.field("ID").getValue();
            // Mandatory is decided over all rows of the variable, not only the row kept in
            // uniqueVars.
            boolean mandatory = this.isMandatory(id);
            ui.Panel fld;
            Object comp;
            // A variable without IDCONSTANT gets a free numeric text area. One with IDCONSTANT
            // gets the control the service builds for that constant.
            if (idConstant == null) {
               comp = this.createNumericField(var);
               fld = this.createFieldRow(alias, (ui.Component)comp, mandatory);
               this.fieldsByAlias.put(alias, comp);
            } else {
               comp = this.createConstantField(var);
               fld = this.createFieldRow(alias, (Callback.VarControl)comp, mandatory);
               this.fieldsByAlias.put(alias, comp);
            }

            this.varsPanel.i7(fld);
            this.recordsByAlias.put(alias, var);
         }

         this.varsPanel.a9(true);
         this.varsPanel.b9(true);
         this.centerPanel.d7(this.varsPanel);
      }

   }

   private void saveChecklist() {
      // While the service reports a sync in progress, nothing is saved. The user only sees a toast
      // asking to wait for the sync to end.
      if (this.service.isSyncing()) {
         try {
            Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(), "Aguarde o término do sincronismo...", 0);
            toast.show();
            ui.Application.f0().W1(1000);
         } catch (Exception e) {
         }

      } else {
         try {
            // All records from one save share the EVENTDATE taken here.
            RecordSet cachedVariables = new RecordSet();
            long now = (new Date()).getTime();
            Iterator i = this.fieldsByAlias.entrySet().iterator();

            while(i.hasNext()) {
               Map.Entry entry = (Map.Entry)i.next();
               String alias = (String)entry.getKey();
               // Blank text, or a control with nothing selected, leaves value empty, and that
               // variable is skipped.
               String value = "";

               if (entry.getValue() instanceof ui.TextArea) {
                  ui.TextArea fld = (ui.TextArea)entry.getValue();
                  if (fld.B7() != null) {
                     value = fld.B7().trim();
                  }
               } else {
                  Callback.VarControl fld2 = (Callback.VarControl)entry.getValue();
                  if (fld2.getSelected() != null) {
                     // The selected item's value as a string; below it must parse as a double,
                     // just like typed text.
                     value = fld2.getSelected().get().toString();
                  }
               }

               // Each non-empty value is saved once per group row whose variable rows match both
               // that group id and the alias. Example: a value for an alias present in two groups
               // yields two records, one per group.
               if (value.length() > 0) {
                  Iterator i2 = this.groups.records.iterator();

                  while(i2.hasNext()) {
                     Record rg = (Record)i2.next();
                     Long idClinicVarGrp = (Long)rg.field("IDCLINICVARGRP").getValue();
                     if (idClinicVarGrp == null) {
                        // Group rows without a variable group id contribute nothing.
                        continue;
                     }

                     DataField fAm = new DataField("IDCLINICVARGRP", "Long", idClinicVarGrp);
                     DataField fAl = new DataField("ALIAS", "String", alias);
                     RecordSet rs = this.variables;
                     RecordSet fet = ComponentFactory.query(rs, fAm, fAl);
                     Iterator i3 = fet.records.iterator();

                     while(i3.hasNext()) {
                        Record brec = (Record)i3.next();
                        // A value that is not a number throws here. The outer catch then shows the
                        // exception message, and nothing is saved.
                        Double dblValue = Double.parseDouble(value);
                        DataField fID = new DataField("ID", "Long", null);
                        DataField fVL = new DataField("VARVALUE", "Double", dblValue);
                        DataField fDT = new DataField("EVENTDATE", "Long", now);
                        Long idClinicVar = (Long)brec.field("ID").getValue();
                        DataField fVa = new DataField("IDCLINICVAR", "Long", idClinicVar);
                        Long idClinicVarGrpDet = (Long)brec.field("IDCLINICVARGRPDET").getValue();
                        DataField fVa1 = new DataField("IDCLINICVARGRPDET", "Long", idClinicVarGrpDet);
                        idClinicVarGrp = (Long)brec.field("IDCLINICVARGRP").getValue();
                        DataField fVa2 = new DataField("IDCLINICVARGRP", "Long", idClinicVarGrp);
                        Long idPrescripSched = (Long)rg.field("IDPRESCRIPSCHED").getValue();
                        DataField fVa3 = new DataField("IDPRESCRIPSCHED", "Long", idPrescripSched);
                        Long idAdmission = (Long)rg.field("IDADMISSION").getValue();
                        DataField fVa4 = new DataField("IDADMISSION", "Long", idAdmission);
                        // Every record is attributed to the professional of the app's active
                        // service session.
                        Long idProfessional = Long.valueOf(IwMobileApp.getInstance().getActiveService().getSession().getProfessional().getId());
                        DataField fVa5 = new DataField("IDPROFESSIONAL", "Long", idProfessional);
                        boolean across = true;
                        long idCache = 0L;
                        Random random = new Random();

                        // Pick a random 32-bit cache id that is not used yet
                        while(across) {
                           // Masking to the low 32 bits gives 0..4294967295, and subtracting
                           // 2147483648 shifts that into -2147483648..2147483647. For example, 0
                           // becomes -2147483648 and 4294967295 becomes 2147483647. The loop
                           // retries until MCAPCLINICVAR has no row with that IDCACHE.
                           idCache = (random.nextLong() & 4294967295L) - 2147483647L - 1L;
                           RecordSet cc = this.service.queryRecords("MCAPCLINICVAR", "IDCACHE", "IDCACHE = " + idCache, "IDCACHE");
                           if (cc.records.size() == 0) {
                              across = false;
                           }
                        }

                        DataField fVa6 = new DataField("IDCACHE", "Long", idCache);
                        Record r = new Record();
                        r.add(fVL);
                        r.add(fDT);
                        r.add(fVa6);
                        r.add(fVa);
                        r.add(fVa2);
                        r.add(fVa1);
                        r.add(fVa3);
                        r.add(fVa4);
                        r.add(fVa5);
                        cachedVariables.add(r);
                     }
                  }
               }
            }

            // With nothing to save, the mandatory check is skipped and an information message is
            // shown instead.
            if (!cachedVariables.records.isEmpty()) {
               RecordSet rsClone = ComponentFactory.copyOf(this.variables);
               // Every variable row marked MANDATORY = 1 in a copy of variables must match at
               // least one built record by IDCLINICVAR. The first one with no match shows a
               // warning and returns, so nothing is saved.
               DataField criteria = new DataField("MANDATORY", "Integer", 1);
               RecordSet fet2 = ComponentFactory.query(rsClone, criteria);
               Iterator i2 = fet2.records.iterator();

               while(i2.hasNext()) {
                  Record mybox = (Record)i2.next();
                  Long idMy = (Long)mybox.field("ID").getValue();
                  boolean exists = false;
                  Iterator i3 = cachedVariables.records.iterator();

                  while(i3.hasNext()) {
                     Record item = (Record)i3.next();
                     Long idClinicVar = (Long)item.field("IDCLINICVAR").getValue();
                     if (idMy.longValue() == idClinicVar.longValue()) {
                        exists = true;
                        break;
                     }
                  }

                  if (!exists) {
                     MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Existem variáveis clínicas obrigatórias (nome em verde) não preenchidas. Aponte essas variáveis e repita a operação.");
                     return;
                  }
               }

               // Runs save, status, flag and then the same call the back button makes, in that
               // order. An exception from saveVariables skips the rest and is shown as an error
               // message.
               this.service.saveVariables(cachedVariables, this.groups);
               this.service.setStatus("Check-list efetuado com sucesso.");
               this.checklistDone = 1;
               ui.Application.f0().Q().U9().g(null);
               return;
            }

            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhuma variável foi apontada.");
         } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
         }
      }
   }

   /**
    * Looks up the constant by IDCONSTANT through the service and lets the service build the
    * matching control.
    */
   private Callback.VarControl createConstantField(Record var) {
      Long idConstant = (Long)var.field("IDCONSTANT").getValue();
      Callback.VarConstant constantVar = this.service.findConstant(idConstant);
      return this.service.createControl(constantVar);
   }

   /**
    * Stacks a caption button showing the alias above the editor, inside a rounded border.
    * Mandatory captions use colorLimeGreen and others use colorForestGreen, which is the
    * green-name distinction the save warning refers to.
    */
   private ui.Panel createFieldRow(String alias, ui.Component fieldComp, boolean mandatory) {
      ui.Button2 caption = new ui.Button2(alias);
      styles.Style captionStyler = caption.l1();
      captionStyler.K0(styles.Border.p());
      captionStyler.G1((byte)2);
      captionStyler.w1(1, 0, 3, 0);
      captionStyler.S0(ui.Font.B(64, 1, 0));
      captionStyler.Q0(mandatory ? ColorPalette.colorLimeGreen : ColorPalette.colorForestGreen);
      ui.Component editor = layouts.BorderLayout.n(fieldComp, null, null);
      editor.z6("TextField");
      editor.l1().K0(styles.Border.p());
      ui.Panel fieldPanel = new ui.Panel(layouts.BoxLayout.u());
      fieldPanel.d7(caption);
      fieldPanel.d7(editor);
      styles.Style styler = fieldPanel.l1();
      ui.Stroke activeBorder = new ui.Stroke(2.0F, 2, 0, 1.0F);
      styler.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(activeBorder));
      styler.G1((byte)2);
      styler.w1(0, 0, 2, 2);
      styler.n1((byte)2);
      styler.d1(1, 1, 1, 1);
      styler.C0(ColorPalette.colorLimeGreen);
      styler.Q0(ColorPalette.colorTeal);
      styler.I0(30);
      return fieldPanel;
   }

   private ui.TextArea createNumericField(final Record var) {
      final String alias = var.field("ALIAS").asString();
      // PRECISION may be null; it is passed unchanged to the listener attached below.
      Integer precision = (Integer)var.field("PRECISION").getValue();
      ui.TextArea comp = new ui.TextArea();
      styles.Style style = comp.l1();
      style.K0(styles.Border.p());
      style.I0(0);
      style.G1((byte)2);
      style.w1(1, 1, 1, 1);
      style.n1((byte)2);
      style.d1(0, 0, 0, 0);
      style.S0(ui.Font.B(64, 1, 0));
      style.C0(ColorPalette.colorLimeGreen);
      style.Q0(ColorPalette.colorTeal);
      comp.c8(5);
      comp.n8(true);
      final ui.TextArea fComp = comp;
      comp.b7(IntActionAdapter.create(this, comp, precision));
      comp.f0(new event.FieldListener() {
         @Override
         public void focusGained(ui.Component target) {
            // Range checks run when the field gains focus, only on non-empty text, and in a fixed
            // order. A value below MINBLOCK or above MAXBLOCK clears the field after a message. A
            // value below MINALERT asks for confirmation and clears the field on cancel. Because
            // the branches are exclusive, a value below MINBLOCK never reaches the alert check.
            // Example: with MINBLOCK 30 and MINALERT 35, a value of 32 passes the block checks and
            // then asks to confirm.
            if (fComp.B7().length() > 0) {
               try {
                  // Unparseable text throws here, and the empty catch then skips every check.
                  double val = Double.parseDouble(fComp.B7());
                  if (var.field("MINBLOCK").getValue() != null && val < (Double)var.field("MINBLOCK").getValue()) {
                     MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O valor apontado em " + alias + " é MENOR do que limite mínimo de bloqueio permitido.");
                     fComp.p8("");
                     ChecklistPanel.this.centerPanel.o();
                  } else if (var.field("MAXBLOCK").getValue() != null && val > (Double)var.field("MAXBLOCK").getValue()) {
                     MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O valor apontado em " + alias + " é MAIOR do que limite máximo de bloqueio permitido.");
                     fComp.p8("");
                     ChecklistPanel.this.centerPanel.o();
                  } else if (var.field("MINALERT").getValue() != null && val < (Double)var.field("MINALERT").getValue() && !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL, "O valor apontado em " + alias + " é MENOR do que limite mínimo de alerta definido.\nDeseja continuar ?")) {
                     fComp.p8("");
                     ChecklistPanel.this.centerPanel.o();
                  } else if (var.field("MAXALERT").getValue() != null) {
                     Double maxAlert = (Double)var.field("MAXALERT").getValue();
                  }
               } catch (Exception e) {
               }
            }

         }

         @Override
         public void focusLost(ui.Component target) {
         }
      });
      return comp;
   }

   /**
    * The four button builders share one style recipe and differ only in icon, label and listener.
    */
   private ui.Button2 createBackButton() {
      styles.StyleFactory sf = styles.StyleFactory.j();
      styles.Style st = sf.g("Button");
      st.C0(ColorPalette.colorForestGreen);
      st.Q0(ColorPalette.colorForestGreen);
      st.l0(4);
      ui.IconFactory fac = ui.IconFactory.m0('\ue5c4', st);
      ui.Icon icon = fac.c0(100);
      ui.Button2 button = new ui.Button2("Voltar", icon);
      button.K7(2);
      styles.Style style;
      style = button.A2();
      style.S0(ui.Font.B(64, 0, 8));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(graphics.Colors.a);
      style = button.f2();
      style.S0(ui.Font.B(64, 0, 8));
      style.Q0(graphics.Colors.a);
      style.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent actionEvent) {
            ui.Application.f0().Q().U9().g(null);
         }
      });
      return button;
   }

   private ui.Button2 createMenuButton() {
      styles.StyleFactory sf = styles.StyleFactory.j();
      styles.Style st = sf.g("Button");
      st.C0(ColorPalette.colorForestGreen);
      st.Q0(ColorPalette.colorForestGreen);
      st.l0(4);
      ui.IconFactory fac = ui.IconFactory.m0('\ue88a', st);
      ui.Icon icon = fac.c0(100);
      ui.Button2 button = new ui.Button2("Menu", icon);
      button.K7(2);
      styles.Style style;
      style = button.A2();
      style.S0(ui.Font.B(64, 0, 8));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(graphics.Colors.a);
      style = button.f2();
      style.S0(ui.Font.B(64, 0, 8));
      style.Q0(graphics.Colors.a);
      style.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent actionEvent) {
            ChecklistPanel.this.menuAction.g(null);
         }
      });
      return button;
   }

   private ui.Button2 createSaveButton() {
      styles.StyleFactory sf = styles.StyleFactory.j();
      styles.Style st = sf.g("Button");
      st.C0(ColorPalette.colorForestGreen);
      st.Q0(ColorPalette.colorForestGreen);
      st.l0(4);
      ui.IconFactory fac = ui.IconFactory.m0('\ue161', st);
      ui.Icon icon = fac.c0(100);
      ui.Button2 button = new ui.Button2("Salvar", icon);
      button.K7(2);
      styles.Style styles;
      styles = button.A2();
      styles.S0(ui.Font.B(64, 0, 8));
      styles.Q0(ColorPalette.colorForestGreen);
      styles.C0(graphics.Colors.a);
      styles = button.f2();
      styles.S0(ui.Font.B(64, 0, 8));
      styles.Q0(graphics.Colors.a);
      styles.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent actionEvent) {
            ChecklistPanel.this.saveChecklist();
         }
      });
      return button;
   }

   private ui.Button2 createSettingsButton() {
      styles.StyleFactory sf = styles.StyleFactory.j();
      styles.Style st = sf.g("Button");
      st.C0(ColorPalette.colorForestGreen);
      st.Q0(ColorPalette.colorForestGreen);
      st.l0(4);
      ui.IconFactory fac = ui.IconFactory.m0('\ue8b8', st);
      ui.Icon icon = fac.c0(100);
      ui.Button2 button = new ui.Button2("Ajustes", icon);
      button.K7(2);
      styles.Style style;
      style = button.A2();
      style.S0(ui.Font.B(64, 0, 8));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(graphics.Colors.a);
      style = button.f2();
      style.S0(ui.Font.B(64, 0, 8));
      style.Q0(graphics.Colors.a);
      style.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent actionEvent) {
            // Forwards the click event to the SettingsHandler's action.
            ChecklistPanel.this.settings.getSettingsAction().g(actionEvent);
         }
      });
      return button;
   }

   /**
    * Reads every variable row of the groups from the local database for this session's connection
    * key. Per-admission limits from MGLBCLINICVARPAT replace the variable's own MINALERT/MAXALERT
    * through COALESCE, and a null admission id puts -1 into that join. On any exception the error
    * is logged and an empty RecordSet is returned.
    */
   private RecordSet loadVariables(Long idAdmission) {
      RecordSet vars = new RecordSet();
      db.Database smpt = null;

      try {
         smpt = ui.Application.f0().h1(this.service.getConnectionKey(this.session.getKey()));
         StringBuilder cond = new StringBuilder();
         Iterator i = this.groups.records.iterator();

         while(i.hasNext()) {
            Record rec = (Record)i.next();
            Long idClinicVarGroup = (Long)rec.field("IDClinicVarGrp").getValue();
            if (idClinicVarGroup != null) {
               // Example: group ids 7 and 9 build "7,9,", which is trimmed below to " C.ID IN
               // (7,9)".
               cond.append(idClinicVarGroup.toString()).append(",");
            }
         }

         String where = "";
         if (cond.length() > 0) {
            where = " C.ID IN (" + cond.substring(0, cond.length() - 1) + ")";
         }

         StringBuilder sql = new StringBuilder();
         // Rows are ordered by group sequence and then by sequence within the group, which sets
         // the order of uniqueVars and of the input rows.
         sql.append("SELECT NULL AS VARVALUE, A.ID, A.NAME, A.ALIAS, A.DESCRIPTION, A.MINBLOCK, A.MAXBLOCK, A.MU, A.").append("PRECISION").append(", A.IDCONSTANT, B.ID AS IDCLINICVARGRPDET, B.SEQ, B.MANDATORY, C.ID AS IDCLINICVARGRP, C.NAME AS GROUPNAME, COALESCE(D.MINALERT, A.MINALERT) AS MINALERT, COALESCE(D.MAXALERT, A.MAXALERT) AS MAXALERT ").append("FROM MGLBCLINICVAR A ").append("INNER JOIN MGLBCLINICVARGRPDET B ON (B.IDCLINICVAR = A.ID) ").append("INNER JOIN MGLBCLINICVARGRP C ON (B.IDCLINICVARGRP = C.ID) ").append("LEFT JOIN MGLBCLINICVARPAT D ON (D.IDCLINICVAR = A.ID AND D.IDADMISSION = ").append(idAdmission != null ? idAdmission : -1L).append(") ").append("WHERE ").append(where).append(" ORDER BY C.SEQ, B.SEQ");
         db.Cursor rs = smpt.g(sql.toString());
         return this.service.loadResult(rs);
      } catch (Exception e) {
         this.service.logError("#rdfc Falha ao obter dados do cache [" + e.getMessage() + "]");
      } finally {
         // The database handle is passed to core.ClassRegistry.b whenever one was obtained,
         // including after a failure. Errors from that call are ignored.
         if (smpt != null) {
            try {
               core.ClassRegistry.b(smpt);
            } catch (Exception e) {
            }
         }

      }

      return vars;
   }

   /**
    * True when any row of the variable, in any group, has MANDATORY equal to 1. False for an id
    * that has no rows.
    */
   private boolean isMandatory(Long idClinicVar) {
      boolean mandatory = false;
      Iterator i = this.variables.records.iterator();

      while(i.hasNext()) {
         Record rec = (Record)i.next();
         Long RecIdClinicVar = (Long)rec.field("ID").getValue();
         if (RecIdClinicVar.longValue() == idClinicVar.longValue()) {
            Integer rq = (Integer)rec.field("MANDATORY").getValue();
            if (rq != null && rq == 1) {
               mandatory = true;
               break;
            }
         }
      }

      return mandatory;
   }

   /**
    * Null and empty count as valid, so a cleared field is accepted. Otherwise the text must parse
    * with Double.parseDouble, which also accepts surrounding whitespace and forms such as "1e3" or
    * "NaN".
    */
   final boolean isNumberOrEmpty(String textValue) {
      if (textValue != null && textValue.length() != 0) {
         try {
            Double.parseDouble(textValue);
            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Supplies the action run by the menu button, which is only shown when allowEdit is false.
    */
   public void setMenuAction(ui.Action menuAction) {
      this.menuAction = menuAction;
   }
}
