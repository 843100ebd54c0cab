package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ConstantCombo;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import java.util.Date;
import java.util.HashMap;

public class RefusalSchedulePanel extends StatusPanel {
   /**
    * This matches resultCode's initial value and the value the back button writes, so -1 means
    * nothing was saved.
    */
   public final int unsetValue = -1;
   private int resultCode;
   private boolean editable;
   private boolean useStoredText;
   Session2 connection;
   private int maxLength;
   private ConstantCombo classSelector;
   private HashMap initialSchedClasses;
   private Record dataRow;
   private h1.y0_2 commentField;
   private h1.a1_2 professionalField;
   private SettingsHandler settingsHandler;
   private String descriptionText;
   private h1.h0_2 saveButton;
   private h1.h0_2 backButton;
   private h1.h0_2 menuButton;
   private h1.h0_2 settingsButton;
   private h1.n_2 menuCallback;
   private h1.r_2 justificationPanel;
   private h1.r_2 professionalPanel;
   private h1.r_2 fieldsPanel;
   private h1.r_2 centerPanel;
   private ReadyAwarePanel readyPanel;

   public RefusalSchedulePanel(String tile, boolean viewMode, boolean useCombo, int maxLen, HashMap knownClasses, Record shiftItem) {
      // This must equal unsetValue, because getResultCode returns 1 only after a successful save.
      this.resultCode = -1;
      this.editable = true;
      this.useStoredText = false;
      this.Bb(tile);
      // The connection must exist before the panels are built, because createJustificationPanel
      // and loadSchedClasses query constants through it.
      this.connection = new Session(-1L, "");
      // This overrides the default set above, and must happen before any button or panel is
      // created, because they read editable at construction.
      this.editable = viewMode;
      this.useStoredText = useCombo;
      this.maxLength = maxLen;
      this.initialSchedClasses = knownClasses;
      this.dataRow = shiftItem;
      this.settingsHandler = new SettingsHandler();
      this.saveButton = this.createSaveButton();
      this.backButton = this.createBackButton();
      this.menuButton = this.createMenuButton();
      this.settingsButton = this.createSettingsButton();
      this.justificationPanel = this.createJustificationPanel();
      this.professionalPanel = this.createProfessionalPanel();
      h1.r_2 headerPanel = new h1.r_2(new m1.a_2());
      o1.g_2 headerStyle = headerPanel.l1();
      o1.a_2.E(1, g0.a_2.a);
      o1.a_2 emptyBorder = o1.a_2.p();
      headerStyle.K0(o1.a_2.i(emptyBorder, emptyBorder, emptyBorder, emptyBorder));
      headerStyle.n1((byte)2);
      headerStyle.d1(1, 1, 1, 1);
      headerStyle.G1((byte)2);
      headerStyle.w1(3, 3, 1, 1);
      this.fieldsPanel = new h1.r_2(m1.b_2.v());
      this.fieldsPanel.d7(this.justificationPanel);
      this.fieldsPanel.d7(this.professionalPanel);
      headerPanel.j7("Center", this.fieldsPanel);
      this.centerPanel = new h1.r_2(new m1.a_2());
      this.centerPanel.b9(true);
      // When useCombo is set, commentField is never created and getDescription reads
      // descriptionText instead.
      if(useCombo) {
         this.readyPanel = new RefusalSchedulePanel.ReadyAwarePanel();
         this.centerPanel.j7("Center", this.readyPanel);
      } else {
         this.centerPanel.j7("Center", this.createCommentsPanel());
      }

      h1.r_2 footerPanel;
      // Editable mode gets a four-cell row: menu, save, a blank spacer, then settings. Read-only
      // mode gets only the back button, so it has no save path.
      if(viewMode) {
         footerPanel = new h1.r_2(new m1.a_2());
         o1.a_2 topLine = o1.a_2.E(1, g0.a_2.a);
         o1.a_2 noBorder = o1.a_2.p();
         footerPanel.l1().K0(o1.a_2.i(topLine, noBorder, noBorder, noBorder));
         footerPanel.l1().n1((byte)2);
         footerPanel.l1().d1(0, 0, 1, 1);
         h1.r_2 buttonRow = new h1.r_2(new m1.d_2(1, 4));
         o1.g_2 buttonRowStyle = buttonRow.l1();
         buttonRowStyle.n1((byte)2);
         buttonRowStyle.d1(0, 1, 0, 0);
         buttonRow.i7(this.menuButton);
         buttonRow.i7(this.saveButton);
         buttonRow.i7(new h1.h0_2(""));
         buttonRow.i7(this.settingsButton);
         footerPanel.j7("Center", buttonRow);
      } else {
         h1.r_2 buttonRow = new h1.r_2(m1.b_2.s());
         o1.g_2 buttonRowStyle = buttonRow.l1();
         buttonRowStyle.n1((byte)2);
         buttonRowStyle.d1(0, 1, 3, 3);
         footerPanel = new h1.r_2(new m1.a_2());
         o1.a_2 topLine = o1.a_2.E(1, g0.a_2.a);
         o1.a_2 noBorder = o1.a_2.p();
         footerPanel.l1().K0(o1.a_2.i(topLine, noBorder, noBorder, noBorder));
         footerPanel.l1().n1((byte)2);
         footerPanel.l1().d1(0, 0, 3, 3);
         buttonRow.i7(this.backButton);
         footerPanel.j7("Center", buttonRow);
      }

      this.V8(new m1.a_2());
      this.j7("North", headerPanel);
      this.j7("Center", this.centerPanel);
      this.j7("South", footerPanel);
   }

   /**
    * When not editable, this returns a bare button with no icon or listener, which keeps the row
    * layout the same in both modes.
    */
   private h1.h0_2 createClearButton() {
      h1.h0_2 button = new h1.h0_2("");
      if(!this.editable) {
         return button;
      } else {
         o1.g_2 iconStyle = o1.j_2.j().g("Button");
         iconStyle.C0(ColorPalette.ACCENT);
         iconStyle.Q0(ColorPalette.ACCENT);
         button.i(h1.y_2.m0('\ue3c9', iconStyle));
         o1.g_2 buttonStyle = button.l1();
         buttonStyle.n1((byte)2);
         buttonStyle.d1(0, 0, 0, 0);
         buttonStyle.Q0(ColorPalette.ON_SURFACE);
         buttonStyle.S0(h1.x_2.B(64, 1, 0));
         button.i0(new j1.b_2() {
            @Override
            public void g(j1.a_2 e) {
               // The listener rechecks editable rather than relying only on construction time.
               if(RefusalSchedulePanel.this.editable) {
                  RefusalSchedulePanel.this.professionalField.p8("");
                  RefusalSchedulePanel.this.professionalField.o();
               }

            }
         });
         return button;
      }
   }

   private h1.a1_2 createReadonlyTextArea() {
      h1.a1_2 field = new h1.a1_2();
      o1.g_2 style = field.l1();
      style.K0(o1.a_2.p());
      style.I0(0);
      style.G1((byte)2);
      style.w1(1, 1, 2, 1);
      style.n1((byte)2);
      style.d1(0, 0, 0, 0);
      style.S0(h1.x_2.B(64, 1, 0));
      style.C0(ColorPalette.SURFACE);
      style.Q0(ColorPalette.ON_SURFACE);
      return field;
   }

   private h1.h0_2 createBackButton() {
      o1.g_2 iconStyle = o1.j_2.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      h1.c0_2 icon = h1.y_2.m0('\ue5c4', iconStyle).c0(100);
      final h1.h0_2 button = new h1.h0_2("Voltar", icon);
      button.l1().l0(4);
      button.K7(2);
      o1.g_2 normalStyle = button.A2();
      normalStyle.S0(h1.x_2.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(g0.a_2.d);
      o1.g_2 pressedStyle = button.f2();
      pressedStyle.S0(h1.x_2.B(64, 0, 8));
      pressedStyle.Q0(g0.a_2.a);
      pressedStyle.C0(g0.a_2.a);
      button.l1().l0(4);
      button.i0(new j1.b_2() {
         @Override
         public void g(j1.a_2 e) {
            // Resetting to -1 means getResultCode reports no save after this path, even if a save
            // happened earlier.
            RefusalSchedulePanel.this.resultCode = -1;
            h1.u_2.f0().Q().U9().g(null);
         }
      });
      return button;
   }

   /**
    * setMenuCallback must be called before this button can be pressed, since the listener calls
    * menuCallback directly.
    */
   private h1.h0_2 createMenuButton() {
      o1.g_2 iconStyle = o1.j_2.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      h1.c0_2 icon = h1.y_2.m0('\ue88a', iconStyle).c0(100);
      final h1.h0_2 button = new h1.h0_2("Menu", icon);
      button.K7(2);
      o1.g_2 normalStyle = button.A2();
      normalStyle.S0(h1.x_2.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(g0.a_2.a);
      o1.g_2 pressedStyle = button.f2();
      pressedStyle.S0(h1.x_2.B(64, 0, 8));
      pressedStyle.Q0(g0.a_2.a);
      pressedStyle.C0(g0.a_2.a);
      button.l1().l0(4);
      button.i0(new j1.b_2() {
         @Override
         public void g(j1.a_2 e) {
            RefusalSchedulePanel.this.menuCallback.g(null);
         }
      });
      return button;
   }

   /**
    * Validation runs in order: a class must be chosen, then the comment length must fit. Nothing
    * is written unless both pass.
    */
   private h1.h0_2 createSaveButton() {
      o1.g_2 iconStyle = o1.j_2.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      h1.c0_2 icon = h1.y_2.m0('\ue161', iconStyle).c0(100);
      final h1.h0_2 button = new h1.h0_2("Salvar", icon);
      button.l1().l0(4);
      button.K7(2);
      o1.g_2 normalStyle = button.A2();
      normalStyle.S0(h1.x_2.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(g0.a_2.d);
      o1.g_2 pressedStyle = button.f2();
      pressedStyle.S0(h1.x_2.B(64, 0, 8));
      pressedStyle.Q0(g0.a_2.a);
      pressedStyle.C0(g0.a_2.a);
      button.l1().l0(4);
      button.i0(new j1.b_2() {
         @Override
         public void g(j1.a_2 e) {
            // The combo's n9() returns -1 when nothing is selected.
            if(RefusalSchedulePanel.this.classSelector.n9() == -1) {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Voc\u00ea deve selecionar uma justificativa.");
            } else if(RefusalSchedulePanel.this.maxLength > 0 && RefusalSchedulePanel.this.commentField.B7() != null && RefusalSchedulePanel.this.commentField.B7().length() > RefusalSchedulePanel.this.maxLength) {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Texto muito grande para o campo. O tamanho m\u00e1ximo do texto \u00e9 de " + RefusalSchedulePanel.this.maxLength + " caracteres.");
            } else {
               try {
                  // One timestamp is taken per save and stored as RefusalSchedDate.
                  Date now = new Date();
                  RecordSet recordSet = new RecordSet();
                  DataField idField = new DataField("ID", "Long", null);
                  // dataRow must be non-null here, and its IDShiftItem value must be a Long, or
                  // the cast throws and the catch below reports it.
                  DataField shiftItemField = new DataField("IDShiftItem", "Long", (Long)RefusalSchedulePanel.this.dataRow.getField("IDShiftItem").getValue());
                  DataField acceptField = new DataField("AcceptSchedule", "Integer", new Integer(2));
                  DataField dateField = new DataField("RefusalSchedDate", "Date", now);
                  DataField classField = new DataField("RefusalSchedCls", "Integer", RefusalSchedulePanel.this.getRefusalClass());
                  DataField descriptionField = new DataField("RefusalSchedDesc", "String", RefusalSchedulePanel.this.getDescription());
                  DataField suggestedProfField = new DataField("RefusalSuggestProf", "String", RefusalSchedulePanel.this.getSuggestedProfessional());
                  // Besides the data columns, the row carries the _NEWROW, _KEYNAME and _SETNULL
                  // entries. The row is sent under rsInput, with the table name, in a single
                  // execute call.
                  DataField newRowField = new DataField("_NEWROW", "Integer", Integer.valueOf(1));
                  DataField keyNameField = new DataField("_KEYNAME", "String", "ID");
                  DataField setNullField = new DataField("_SETNULL", "String", "");
                  Record row = new Record();
                  row.add(idField);
                  row.add(shiftItemField);
                  row.add(acceptField);
                  row.add(dateField);
                  row.add(classField);
                  row.add(descriptionField);
                  row.add(suggestedProfField);
                  row.add(newRowField);
                  row.add(keyNameField);
                  row.add(setNullField);
                  recordSet.add(row);
                  HashMap params = new HashMap();
                  params.put("rsInput", recordSet);
                  params.put("TableName", "CapShiftItemCompl");
                  RefusalSchedulePanel.this.connection.execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);
                  // resultCode becomes 1 only after execute returns. On an exception it keeps its
                  // previous value and an error dialog is shown.
                  RefusalSchedulePanel.this.resultCode = 1;
                  h1.u_2.f0().Q().U9().g(null);
               } catch (Exception ex) {
                  MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a opera\u00e7\u00e3o.\n\n" + ex.getMessage());
               }
            }

         }
      });
      return button;
   }

   private h1.h0_2 createSettingsButton() {
      o1.g_2 iconStyle = o1.j_2.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      h1.c0_2 icon = h1.y_2.m0('\ue8b8', iconStyle).c0(100);
      final h1.h0_2 button = new h1.h0_2("Ajustes", icon);
      button.K7(2);
      o1.g_2 normalStyle = button.A2();
      normalStyle.S0(h1.x_2.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(g0.a_2.a);
      o1.g_2 pressedStyle = button.f2();
      pressedStyle.S0(h1.x_2.B(64, 0, 8));
      pressedStyle.Q0(g0.a_2.a);
      pressedStyle.C0(g0.a_2.a);
      button.l1().l0(4);
      button.i0(new j1.b_2() {
         @Override
         public void g(j1.a_2 e) {
            RefusalSchedulePanel.this.settingsHandler.t8().g(e);
         }
      });
      return button;
   }

   /**
    * Priority order: the map passed to the constructor, then an empty map if the row already has a
    * class, otherwise the cached constants. If the lookup fails, the error is shown and an empty
    * map is returned, so the panel still builds.
    */
   private HashMap loadSchedClasses() {
      if(this.initialSchedClasses != null) {
         return this.initialSchedClasses;
      } else {
         try {
            if(this.dataRow != null && this.dataRow.getField("RefusalSchedCls").getValue() != null) {
               return new HashMap();
            } else {
               return CacheManager.getConstants(this.connection, "K_CAP_REFUSAL_SCHED_CLASSIF", true);
            }
         } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            return new HashMap();
         }
      }
   }

   private h1.r_2 createProfessionalPanel() {
      this.professionalField = new h1.a1_2();
      o1.g_2 fieldStyle = this.professionalField.l1();
      fieldStyle.K0(o1.a_2.p());
      fieldStyle.I0(0);
      fieldStyle.G1((byte)2);
      fieldStyle.w1(1, 1, 2, 1);
      fieldStyle.n1((byte)2);
      fieldStyle.d1(0, 0, 0, 0);
      fieldStyle.S0(h1.x_2.B(64, 1, 0));
      // Any stored suggestion is preloaded. Whether it can be edited follows the editable flag.
      if(this.dataRow != null && this.dataRow.getField("RefusalSuggestProf").getString() != null) {
         this.professionalField.p8(this.dataRow.getField("RefusalSuggestProf").getString());
      }

      this.professionalField.f8(this.editable);
      fieldStyle.C0(ColorPalette.SURFACE);
      fieldStyle.Q0(ColorPalette.ON_SURFACE);
      h1.h0_2 label = new h1.h0_2("Profissional Sugerido");
      o1.g_2 labelStyle = label.l1();
      labelStyle.K0(o1.a_2.p());
      labelStyle.G1((byte)2);
      labelStyle.w1(0, 0, 3, 0);
      labelStyle.S0(h1.x_2.B(64, 1, 0));
      labelStyle.Q0(ColorPalette.ACCENT);
      h1.h0_2 clearButton = this.createClearButton();
      h1.o_2 row = m1.a_2.n(this.professionalField, null, clearButton);
      row.l1().K0(o1.a_2.p());
      h1.r_2 panel = new h1.r_2(m1.b_2.u());
      panel.d7(label);
      panel.d7(row);
      panel.z6("Label");
      o1.g_2 panelStyle = panel.l1();
      h1.w0_2 stroke = new h1.w0_2(2.0F, 2, 0, 1.0F);
      panelStyle.K0(o1.f_2.J0().W0(0).X0(10).V0(stroke));
      panelStyle.G1((byte)2);
      panelStyle.w1(0, 0, 0, 2);
      panelStyle.n1((byte)2);
      panelStyle.d1(1, 1, 1, 1);
      panelStyle.C0(ColorPalette.SURFACE);
      panelStyle.Q0(ColorPalette.ON_SURFACE);
      panelStyle.I0(30);
      return panel;
   }

   /**
    * Any stored description is preloaded, and a null value shows as empty. The length limit is
    * applied to the field only in editable mode.
    */
   private h1.r_2 createCommentsPanel() {
      String text = "";
      if(this.dataRow != null && this.dataRow.getField("RefusalSchedDesc").getString() != null) {
         text = this.dataRow.getField("RefusalSchedDesc").getString();
      }

      if(this.editable) {
         this.commentField = new h1.y0_2(text, 100, 3);
      } else {
         this.commentField = new h1.y0_2(text);
      }

      this.commentField.l1().S0(h1.x_2.B(64, 0, 0));
      this.commentField.f8(this.editable);
      if(this.editable) {
         this.commentField.l8(this.maxLength);
      }

      o1.g_2 fieldStyle = this.commentField.l1();
      fieldStyle.K0(o1.a_2.p());
      fieldStyle.I0(0);
      fieldStyle.G1((byte)2);
      fieldStyle.w1(1, 1, 2, 1);
      fieldStyle.n1((byte)2);
      fieldStyle.d1(0, 0, 0, 0);
      fieldStyle.S0(h1.x_2.B(64, 1, 0));
      fieldStyle.C0(ColorPalette.SURFACE);
      fieldStyle.Q0(ColorPalette.ON_SURFACE);
      h1.h0_2 label = new h1.h0_2("Coment\u00e1rios");
      o1.g_2 labelStyle = label.l1();
      labelStyle.K0(o1.a_2.p());
      labelStyle.G1((byte)2);
      labelStyle.w1(0, 0, 3, 0);
      labelStyle.S0(h1.x_2.B(64, 1, 0));
      labelStyle.Q0(ColorPalette.ACCENT);
      h1.o_2 row = m1.a_2.n(this.commentField, null, null);
      row.l1().K0(o1.a_2.p());
      h1.r_2 panel = new h1.r_2(m1.b_2.u());
      panel.d7(label);
      panel.d7(row);
      panel.z6("Label");
      o1.g_2 panelStyle = panel.l1();
      h1.w0_2 stroke = new h1.w0_2(2.0F, 2, 0, 1.0F);
      panelStyle.K0(o1.f_2.J0().W0(0).X0(10).V0(stroke));
      panelStyle.G1((byte)2);
      panelStyle.w1(0, 0, 0, 2);
      panelStyle.n1((byte)2);
      panelStyle.d1(1, 1, 1, 1);
      panelStyle.C0(ColorPalette.SURFACE);
      panelStyle.Q0(ColorPalette.ON_SURFACE);
      panelStyle.I0(30);
      return panel;
   }

   /**
    * If the row already has a class, it is shown as read-only text with its description, and
    * classSelector stays null. Otherwise a combo is built from loadSchedClasses.
    */
   private h1.r_2 createJustificationPanel() {
      o1.g_2 iconStyle = o1.j_2.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      h1.y_2 icon = h1.y_2.m0('\ue85f', iconStyle);
      h1.h0_2 iconButton = new h1.h0_2(icon);
      h1.h0_2 label = new h1.h0_2("Justificativa da Recusa");
      o1.g_2 labelStyle = label.l1();
      labelStyle.K0(o1.a_2.p());
      labelStyle.G1((byte)2);
      labelStyle.w1(0, 0, 3, 0);
      labelStyle.S0(h1.x_2.B(64, 1, 0));
      labelStyle.Q0(ColorPalette.ACCENT);
      Object content = new h1.r_2();
      if(this.dataRow != null && this.dataRow.getField("RefusalSchedCls").getValue() != null) {
         if(this.dataRow != null && this.dataRow.getField("RefusalSchedCls").getValue() != null) {
            int classValue = ((Integer)this.dataRow.getField("RefusalSchedCls").getValue()).intValue();
            String className = CacheManager.getConstantDescription(this.connection, "K_CAP_REFUSAL_SCHED_CLASSIF", classValue);
            // A constant with no description shows as empty text.
            if(className == null) {
               className = "";
            }

            h1.a1_2 classField = this.createReadonlyTextArea();
            classField.p8(className);
            classField.f8(false);
            content = m1.a_2.n(classField, null, this.createPlainClearButton());
         }
      } else {
         HashMap classes = this.loadSchedClasses();
         h1.h0_2 lookupButton = this.createClassLookupButton();
         this.classSelector = new ConstantCombo(classes);
         content = m1.a_2.n(this.classSelector, lookupButton, this.createPlainClearButton());
      }

      ((h1.o_2)content).l1().K0(o1.a_2.p());
      h1.r_2 panel = new h1.r_2(m1.b_2.u());
      panel.d7(label);
      panel.d7((h1.o_2)content);
      o1.g_2 panelStyle = panel.l1();
      h1.w0_2 stroke = new h1.w0_2(2.0F, 2, 0, 1.0F);
      panelStyle.K0(o1.f_2.J0().W0(0).X0(10).V0(stroke));
      panelStyle.G1((byte)2);
      panelStyle.w1(0, 0, 0, 2);
      panelStyle.n1((byte)2);
      panelStyle.d1(1, 1, 1, 1);
      panelStyle.C0(ColorPalette.SURFACE);
      panelStyle.Q0(ColorPalette.ON_SURFACE);
      panelStyle.I0(30);
      return panel;
   }

   /**
    * No listener is attached here, so the button does nothing on its own.
    */
   private h1.h0_2 createClassLookupButton() {
      o1.g_2 iconStyle = o1.j_2.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      h1.y_2 icon = h1.y_2.m0('\ue5c5', iconStyle);
      h1.h0_2 button = new h1.h0_2(icon);
      return button;
   }

   /**
    * Same as createClearButton but without a listener. In read-only mode it returns an empty
    * button that keeps the layout.
    */
   private h1.h0_2 createPlainClearButton() {
      h1.h0_2 button = new h1.h0_2("");
      if(!this.editable) {
         return button;
      } else {
         o1.g_2 iconStyle = o1.j_2.j().g("Button");
         iconStyle.C0(ColorPalette.ACCENT);
         iconStyle.Q0(ColorPalette.ACCENT);
         button.i(h1.y_2.m0('\ue3c9', iconStyle));
         o1.g_2 buttonStyle = button.l1();
         buttonStyle.n1((byte)2);
         buttonStyle.d1(0, 0, 0, 0);
         buttonStyle.Q0(ColorPalette.ON_SURFACE);
         buttonStyle.S0(h1.x_2.B(64, 1, 0));
         return button;
      }
   }

   /**
    * When useStoredText is false this reads commentField, which exists only when useCombo was
    * false.
    */
   public String getDescription() {
      return this.useStoredText?this.descriptionText:this.commentField.B7();
   }

   /**
    * classSelector exists only when dataRow had no stored RefusalSchedCls, so this is valid only
    * in that case.
    */
   public Integer getRefusalClass() {
      return this.classSelector.n9();
   }

   public String getSuggestedProfessional() {
      return this.professionalField.B7();
   }

   /**
    * Returns -1 (unsetValue) unless the last save succeeded, in which case it returns 1.
    */
   public int getResultCode() {
      return this.resultCode;
   }

   public void setMenuCallback(h1.n_2 callback) {
      this.menuCallback = callback;
   }

   /**
    * This panel calls R9(true) after every Q9 call and whenever an onLoad listener is registered.
    */
   class ReadyAwarePanel extends h1.e_2 {
      public ReadyAwarePanel() {
      }

      @Override
      public void Q9(String html, String baseUrl) {
         super.Q9(html, baseUrl);
         this.R9(true);
      }

      @Override
      public void u9(String eventName, j1.b_2 listener) {
         super.u9(eventName, listener);
         // eventName must be non-null, since equals is called on it.
         if(eventName.equals("onLoad")) {
            this.R9(true);
         }

      }
   }
}
