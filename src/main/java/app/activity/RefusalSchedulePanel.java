/*
 * Builds and runs a form that records why a scheduled shift item is refused. The form has a
 * justification, a suggested professional and either a comments text area or an embedded
 * ReadyAwarePanel. The justification is either a stored class shown read-only or a ConstantCombo
 * of classes. The constructor stores its arguments and the Session2 first, then calls the create*
 * builders, which read dataRow to pre-fill values and the editable flag to decide whether fields
 * and clear buttons are live. The save listener validates the choice and text length, reads the
 * entries back through getRefusalClass, getDescription and getSuggestedProfessional, and sends one
 * row for table CapShiftItemCompl through connection.execute. Save and back both set resultCode (1
 * or -1) for the caller to read with getResultCode, then run the same ui.Application.f0() call
 * chain.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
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

/**
 * State is split between fields set once in the constructor (flags, limit, dataRow, connection)
 * and widget fields that the create* builders assign; the listeners and getters read both after
 * construction.
 */
public class RefusalSchedulePanel extends StatusPanel {
   /**
    * Same value as the resultCode set at construction and by the back button; a successful save
    * sets 1 instead.
    */
   public final int unsetValue = -1;
   /**
    * Starts at -1, is set back to -1 by the back button, and becomes 1 only after
    * connection.execute returns without throwing; a failed save leaves it unchanged.
    */
   private int resultCode;
   /**
    * Taken from the constructor's viewMode argument; when false, the fields get f8(false), the
    * clear buttons get no icon or listener, and the footer shows only the back button.
    */
   private boolean editable;
   /**
    * When true, getDescription returns descriptionText instead of reading commentField, matching
    * the constructor building ReadyAwarePanel rather than the comments panel.
    */
   private boolean useStoredText;
   /**
    * The save listener executes the update through this session, and createJustificationPanel
    * passes it to CacheManager.
    */
   Session2 connection;
   /**
    * A non-positive value disables the save-time length check; with 200, a 250-character
    * description is rejected by a message that quotes 200.
    */
   private int maxLength;
   /**
    * Left null when dataRow already carries a RefusalSchedCls; the save listener and
    * getRefusalClass both branch on that null.
    */
   private ConstantCombo classSelector;
   /**
    * When non-null, loadSchedClasses returns it directly and CacheManager is not consulted.
    */
   private HashMap initialSchedClasses;
   /**
    * The builders read it only for pre-filling and accept null; saving needs a non-null row whose
    * IDShiftItem value is a Long or null.
    */
   private Record dataRow;
   /**
    * Assigned only by createCommentsPanel, which runs only when useCombo is false.
    */
   private ui.TextArea commentField;
   /**
    * Assigned in createProfessionalPanel before createClearButton runs, so the clear listener can
    * reach it.
    */
   private ui.TextField professionalField;
   private SettingsHandler settingsHandler;
   /**
    * Returned by getDescription when useStoredText is true.
    */
   private String descriptionText;
   private ui.Button2 saveButton;
   private ui.Button2 backButton;
   private ui.Button2 menuButton;
   private ui.Button2 settingsButton;
   /**
    * Supplied through setMenuCallback; the menu button's listener calls g(null) on it, so it must
    * be set before that button is pressed.
    */
   private ui.Action menuCallback;
   private ui.Panel justificationPanel;
   private ui.Panel professionalPanel;
   private ui.Panel fieldsPanel;
   private ui.Panel centerPanel;
   /**
    * Only created when useCombo is true.
    */
   private ReadyAwarePanel readyPanel;

   /**
    * viewMode sets editable and picks the footer, useCombo sets useStoredText and picks the center
    * content, maxLen bounds the description, knownClasses can replace the constants lookup, and
    * shiftItem is the record being refused.
    */
   public RefusalSchedulePanel(String tile, boolean viewMode, boolean useCombo, int maxLen, HashMap knownClasses, Record shiftItem) {
      this.resultCode = -1;
      this.editable = true;
      this.useStoredText = false;
      this.Bb(tile);
      // Must come before the builder calls below, since createJustificationPanel uses it for
      // CacheManager lookups.
      this.connection = new Session2(-1L, "");
      // Flags, limit, classes and row are all stored before any builder runs, because each builder
      // reads them.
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
      // The justification builder may assign classSelector and the professional builder assigns
      // professionalField; both panels are then stacked in fieldsPanel inside the header.
      this.justificationPanel = this.createJustificationPanel();
      this.professionalPanel = this.createProfessionalPanel();
      ui.Panel headerPanel = new ui.Panel(new layouts.BorderLayout());
      styles.Style headerStyle = headerPanel.l1();
      styles.Border.E(1, graphics.Colors.a);
      styles.Border emptyBorder = styles.Border.p();
      headerStyle.K0(styles.Border.i(emptyBorder, emptyBorder, emptyBorder, emptyBorder));
      headerStyle.n1((byte)2);
      headerStyle.d1(1, 1, 1, 1);
      headerStyle.G1((byte)2);
      headerStyle.w1(3, 3, 1, 1);
      this.fieldsPanel = new ui.Panel(layouts.BoxLayout.v());
      this.fieldsPanel.d7(this.justificationPanel);
      this.fieldsPanel.d7(this.professionalPanel);
      headerPanel.j7("Center", this.fieldsPanel);
      this.centerPanel = new ui.Panel(new layouts.BorderLayout());
      this.centerPanel.b9(true);
      // With useCombo the center holds a ReadyAwarePanel and commentField stays unassigned;
      // otherwise the comments panel is built, which assigns commentField.
      if(useCombo) {
         this.readyPanel = new RefusalSchedulePanel.ReadyAwarePanel();
         this.centerPanel.j7("Center", this.readyPanel);
      } else {
         this.centerPanel.j7("Center", this.createCommentsPanel());
      }

      ui.Panel footerPanel;
      // When viewMode is true the footer is a one-row, four-column grid holding menu, save, an
      // empty-text Button2 and settings, in that order.
      if(viewMode) {
         footerPanel = new ui.Panel(new layouts.BorderLayout());
         styles.Border topLine = styles.Border.E(1, graphics.Colors.a);
         styles.Border noBorder = styles.Border.p();
         footerPanel.l1().K0(styles.Border.i(topLine, noBorder, noBorder, noBorder));
         footerPanel.l1().n1((byte)2);
         footerPanel.l1().d1(0, 0, 1, 1);
         ui.Panel buttonRow = new ui.Panel(new layouts.GridLayout(1, 4));
         styles.Style buttonRowStyle = buttonRow.l1();
         buttonRowStyle.n1((byte)2);
         buttonRowStyle.d1(0, 1, 0, 0);
         buttonRow.i7(this.menuButton);
         buttonRow.i7(this.saveButton);
         buttonRow.i7(new ui.Button2(""));
         buttonRow.i7(this.settingsButton);
         footerPanel.j7("Center", buttonRow);
      } else {
         // Otherwise only the back button is placed, so a form built with viewMode false has no
         // save button on screen.
         ui.Panel buttonRow = new ui.Panel(layouts.BoxLayout.s());
         styles.Style buttonRowStyle = buttonRow.l1();
         buttonRowStyle.n1((byte)2);
         buttonRowStyle.d1(0, 1, 3, 3);
         footerPanel = new ui.Panel(new layouts.BorderLayout());
         styles.Border topLine = styles.Border.E(1, graphics.Colors.a);
         styles.Border noBorder = styles.Border.p();
         footerPanel.l1().K0(styles.Border.i(topLine, noBorder, noBorder, noBorder));
         footerPanel.l1().n1((byte)2);
         footerPanel.l1().d1(0, 0, 3, 3);
         buttonRow.i7(this.backButton);
         footerPanel.j7("Center", buttonRow);
      }

      // The three regions are attached under North, Center and South only after every builder has
      // run.
      this.V8(new layouts.BorderLayout());
      this.j7("North", headerPanel);
      this.j7("Center", this.centerPanel);
      this.j7("South", footerPanel);
   }

   private ui.Button2 createClearButton() {
      ui.Button2 button = new ui.Button2("");
      // A non-editable form gets a bare empty-text button with no icon and no listener.
      if(!this.editable) {
         return button;
      } else {
         styles.Style iconStyle = styles.StyleFactory.j().g("Button");
         iconStyle.C0(ColorPalette.ACCENT);
         iconStyle.Q0(ColorPalette.ACCENT);
         button.i(ui.IconFactory.m0('\ue3c9', iconStyle));
         styles.Style buttonStyle = button.l1();
         buttonStyle.n1((byte)2);
         buttonStyle.d1(0, 0, 0, 0);
         buttonStyle.Q0(ColorPalette.ON_SURFACE);
         buttonStyle.S0(ui.Font.B(64, 1, 0));
         // The listener checks editable again at click time before calling p8 with an empty string
         // and then o on professionalField.
         button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent e) {
               if(RefusalSchedulePanel.this.editable) {
                  RefusalSchedulePanel.this.professionalField.p8("");
                  RefusalSchedulePanel.this.professionalField.o();
               }

            }
         });
         return button;
      }
   }

   /**
    * Builds a borderless TextField with the same style calls as professionalField;
    * createJustificationPanel uses it to show the stored class name.
    */
   private ui.TextField createReadonlyTextArea() {
      ui.TextField field = new ui.TextField();
      styles.Style style = field.l1();
      style.K0(styles.Border.p());
      style.I0(0);
      style.G1((byte)2);
      style.w1(1, 1, 2, 1);
      style.n1((byte)2);
      style.d1(0, 0, 0, 0);
      style.S0(ui.Font.B(64, 1, 0));
      style.C0(ColorPalette.SURFACE);
      style.Q0(ColorPalette.ON_SURFACE);
      return field;
   }

   /**
    * Labelled "Voltar"; its listener resets resultCode to -1 before the same Application call
    * chain that a successful save runs, so the caller tells the two exits apart only by
    * resultCode.
    */
   private ui.Button2 createBackButton() {
      styles.Style iconStyle = styles.StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      ui.Icon icon = ui.IconFactory.m0('\ue5c4', iconStyle).c0(100);
      final ui.Button2 button = new ui.Button2("Voltar", icon);
      button.l1().l0(4);
      button.K7(2);
      styles.Style normalStyle = button.A2();
      normalStyle.S0(ui.Font.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(graphics.Colors.d);
      styles.Style pressedStyle = button.f2();
      pressedStyle.S0(ui.Font.B(64, 0, 8));
      pressedStyle.Q0(graphics.Colors.a);
      pressedStyle.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent e) {
            RefusalSchedulePanel.this.resultCode = -1;
            ui.Application.f0().Q().U9().g(null);
         }
      });
      return button;
   }

   /**
    * All the menu button's work is delegated to menuCallback, which is read at click time, so
    * setMenuCallback may be called after the constructor.
    */
   private ui.Button2 createMenuButton() {
      styles.Style iconStyle = styles.StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      ui.Icon icon = ui.IconFactory.m0('\ue88a', iconStyle).c0(100);
      final ui.Button2 button = new ui.Button2("Menu", icon);
      button.K7(2);
      styles.Style normalStyle = button.A2();
      normalStyle.S0(ui.Font.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(graphics.Colors.a);
      styles.Style pressedStyle = button.f2();
      pressedStyle.S0(ui.Font.B(64, 0, 8));
      pressedStyle.Q0(graphics.Colors.a);
      pressedStyle.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent e) {
            RefusalSchedulePanel.this.menuCallback.g(null);
         }
      });
      return button;
   }

   /**
    * Labelled "Salvar"; the listener runs three steps in order and stops at the first check that
    * applies.
    */
   private ui.Button2 createSaveButton() {
      styles.Style iconStyle = styles.StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      ui.Icon icon = ui.IconFactory.m0('\ue161', iconStyle).c0(100);
      final ui.Button2 button = new ui.Button2("Salvar", icon);
      button.l1().l0(4);
      button.K7(2);
      styles.Style normalStyle = button.A2();
      normalStyle.S0(ui.Font.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(graphics.Colors.d);
      styles.Style pressedStyle = button.f2();
      pressedStyle.S0(ui.Font.B(64, 0, 8));
      pressedStyle.Q0(graphics.Colors.a);
      pressedStyle.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent e) {
            // First check applies only when a ConstantCombo exists and its n9() is -1; with a
            // stored class there is no selector and this check is skipped.
            if(RefusalSchedulePanel.this.classSelector != null && RefusalSchedulePanel.this.classSelector.n9() == -1) {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Voc\u00ea deve selecionar uma justificativa.");
            } else if(RefusalSchedulePanel.this.maxLength > 0 && RefusalSchedulePanel.this.getDescription() != null && RefusalSchedulePanel.this.getDescription().length() > RefusalSchedulePanel.this.maxLength) {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Texto muito grande para o campo. O tamanho m\u00e1ximo do texto \u00e9 de " + RefusalSchedulePanel.this.maxLength + " caracteres.");
            } else {
               try {
                  // A single timestamp, taken at click time, is written as RefusalSchedDate.
                  Date now = new Date();
                  RecordSet recordSet = new RecordSet();
                  // ID is sent as null; the row mixes data columns with the underscore-prefixed
                  // fields _NEWROW (1), _KEYNAME ("ID") and _SETNULL (empty), while the data
                  // values come from dataRow, the clock and the three getters.
                  DataField idField = new DataField("ID", "Long", null);
                  // If the stored value is not a Long, or dataRow is null, the exception is caught
                  // below and shown to the user.
                  DataField shiftItemField = new DataField("IDShiftItem", "Long", (Long)RefusalSchedulePanel.this.dataRow.getField("IDShiftItem").getValue());
                  // AcceptSchedule is written as the fixed value 2 on every refusal.
                  DataField acceptField = new DataField("AcceptSchedule", "Integer", new Integer(2));
                  DataField dateField = new DataField("RefusalSchedDate", "Date", now);
                  // When no selector exists this is the stored class from dataRow, so the existing
                  // class is written back unchanged.
                  DataField classField = new DataField("RefusalSchedCls", "Integer", RefusalSchedulePanel.this.getRefusalClass());
                  DataField descriptionField = new DataField("RefusalSchedDesc", "String", RefusalSchedulePanel.this.getDescription());
                  DataField suggestedProfField = new DataField("RefusalSuggestProf", "String", RefusalSchedulePanel.this.getSuggestedProfessional());
                  DataField newRowField = new DataField("_NEWROW", "Integer", Integer.valueOf(1));
                  DataField keyNameField = new DataField("_KEYNAME", "String", "ID");
                  DataField setNullField = new DataField("_SETNULL", "String", "");
                  // Fields are added in a fixed order, and the single row goes into a fresh
                  // RecordSet passed under rsInput.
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
                  // Any exception from building or executing the request is caught below;
                  // resultCode is set to 1 only after this call returns.
                  RefusalSchedulePanel.this.connection.execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);
                  RefusalSchedulePanel.this.resultCode = 1;
                  ui.Application.f0().Q().U9().g(null);
               } catch (Exception ex) {
                  // On failure the form stays open with resultCode unchanged, and the exception
                  // message is appended to the error text.
                  MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a opera\u00e7\u00e3o.\n\n" + ex.getMessage());
               }
            }

         }
      });
      return button;
   }

   /**
    * The settings listener passes the click event on to the object returned by
    * settingsHandler.t8().
    */
   private ui.Button2 createSettingsButton() {
      styles.Style iconStyle = styles.StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      iconStyle.l0(4);
      ui.Icon icon = ui.IconFactory.m0('\ue8b8', iconStyle).c0(100);
      final ui.Button2 button = new ui.Button2("Ajustes", icon);
      button.K7(2);
      styles.Style normalStyle = button.A2();
      normalStyle.S0(ui.Font.B(64, 0, 8));
      normalStyle.Q0(ColorPalette.ACCENT);
      normalStyle.C0(graphics.Colors.a);
      styles.Style pressedStyle = button.f2();
      pressedStyle.S0(ui.Font.B(64, 0, 8));
      pressedStyle.Q0(graphics.Colors.a);
      pressedStyle.C0(graphics.Colors.a);
      button.l1().l0(4);
      button.i0(new events.ActionListener() {
         @Override
         public void actionPerformed(events.ActionEvent e) {
            RefusalSchedulePanel.this.settingsHandler.t8().g(e);
         }
      });
      return button;
   }

   /**
    * Picks the class map in order: the constructor-supplied map, an empty map when dataRow already
    * holds a class, else the K_CAP_REFUSAL_SCHED_CLASSIF constants from CacheManager; a lookup
    * failure shows its message and returns an empty map instead of aborting construction.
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

   /**
    * Builds the "Profissional Sugerido" block: the text field is pre-filled from
    * RefusalSuggestProf when that string is non-null, and createClearButton is placed beside it.
    */
   private ui.Panel createProfessionalPanel() {
      this.professionalField = new ui.TextField();
      styles.Style fieldStyle = this.professionalField.l1();
      fieldStyle.K0(styles.Border.p());
      fieldStyle.I0(0);
      fieldStyle.G1((byte)2);
      fieldStyle.w1(1, 1, 2, 1);
      fieldStyle.n1((byte)2);
      fieldStyle.d1(0, 0, 0, 0);
      fieldStyle.S0(ui.Font.B(64, 1, 0));
      if(this.dataRow != null && this.dataRow.getField("RefusalSuggestProf").getString() != null) {
         this.professionalField.p8(this.dataRow.getField("RefusalSuggestProf").getString());
      }

      // Editability follows the form flag, which the clear button's listener also checks.
      this.professionalField.f8(this.editable);
      fieldStyle.C0(ColorPalette.SURFACE);
      fieldStyle.Q0(ColorPalette.ON_SURFACE);
      // The label is a Button2 with its border removed, the same pattern used by the other two
      // blocks.
      ui.Button2 label = new ui.Button2("Profissional Sugerido");
      styles.Style labelStyle = label.l1();
      labelStyle.K0(styles.Border.p());
      labelStyle.G1((byte)2);
      labelStyle.w1(0, 0, 3, 0);
      labelStyle.S0(ui.Font.B(64, 1, 0));
      labelStyle.Q0(ColorPalette.ACCENT);
      ui.Button2 clearButton = this.createClearButton();
      ui.Component row = layouts.BorderLayout.n(this.professionalField, null, clearButton);
      row.l1().K0(styles.Border.p());
      ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
      panel.d7(label);
      panel.d7(row);
      panel.z6("Label");
      styles.Style panelStyle = panel.l1();
      // The stroke, rounded border and style calls from here on are repeated unchanged in
      // createCommentsPanel and createJustificationPanel, so a visual change must be made in all
      // three.
      ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
      panelStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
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
    * Pre-fills from RefusalSchedDesc when that string is non-null, otherwise starts empty.
    */
   private ui.Panel createCommentsPanel() {
      String text = "";
      if(this.dataRow != null && this.dataRow.getField("RefusalSchedDesc").getString() != null) {
         text = this.dataRow.getField("RefusalSchedDesc").getString();
      }

      // Editable forms use the three-argument TextArea constructor and also get l8(maxLength);
      // read-only forms use the text-only constructor.
      if(this.editable) {
         this.commentField = new ui.TextArea(text, 100, 3);
      } else {
         this.commentField = new ui.TextArea(text);
      }

      this.commentField.l1().S0(ui.Font.B(64, 0, 0));
      this.commentField.f8(this.editable);
      if(this.editable) {
         this.commentField.l8(this.maxLength);
      }

      styles.Style fieldStyle = this.commentField.l1();
      fieldStyle.K0(styles.Border.p());
      fieldStyle.I0(0);
      fieldStyle.G1((byte)2);
      fieldStyle.w1(1, 1, 2, 1);
      fieldStyle.n1((byte)2);
      fieldStyle.d1(0, 0, 0, 0);
      fieldStyle.S0(ui.Font.B(64, 1, 0));
      fieldStyle.C0(ColorPalette.SURFACE);
      fieldStyle.Q0(ColorPalette.ON_SURFACE);
      // Labelled "Comentários"; unlike the professional block there is no clear button, so both
      // other arguments to BorderLayout.n are null.
      ui.Button2 label = new ui.Button2("Coment\u00e1rios");
      styles.Style labelStyle = label.l1();
      labelStyle.K0(styles.Border.p());
      labelStyle.G1((byte)2);
      labelStyle.w1(0, 0, 3, 0);
      labelStyle.S0(ui.Font.B(64, 1, 0));
      labelStyle.Q0(ColorPalette.ACCENT);
      ui.Component row = layouts.BorderLayout.n(this.commentField, null, null);
      row.l1().K0(styles.Border.p());
      ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
      panel.d7(label);
      panel.d7(row);
      panel.z6("Label");
      styles.Style panelStyle = panel.l1();
      ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
      panelStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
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
    * Chooses one of two shapes from dataRow: a stored RefusalSchedCls is shown as its constant
    * description in a field given f8(false) whatever editable is, while a missing one builds a
    * ConstantCombo from loadSchedClasses.
    */
   private ui.Panel createJustificationPanel() {
      styles.Style iconStyle = styles.StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      ui.IconFactory icon = ui.IconFactory.m0('\ue85f', iconStyle);
      ui.Button2 iconButton = new ui.Button2(icon);
      ui.Button2 label = new ui.Button2("Justificativa da Recusa");
      styles.Style labelStyle = label.l1();
      labelStyle.K0(styles.Border.p());
      labelStyle.G1((byte)2);
      labelStyle.w1(0, 0, 3, 0);
      labelStyle.S0(ui.Font.B(64, 1, 0));
      labelStyle.Q0(ColorPalette.ACCENT);
      Object content = new ui.Panel();
      if(this.dataRow != null && this.dataRow.getField("RefusalSchedCls").getValue() != null) {
         if(this.dataRow != null && this.dataRow.getField("RefusalSchedCls").getValue() != null) {
            // The stored value is cast to Integer, and a description lookup that returns null is
            // shown as an empty string.
            int classValue = ((Integer)this.dataRow.getField("RefusalSchedCls").getValue()).intValue();
            String className = CacheManager.getConstantDescription(this.connection, "K_CAP_REFUSAL_SCHED_CLASSIF", classValue);
            if(className == null) {
               className = "";
            }

            ui.TextField classField = this.createReadonlyTextArea();
            classField.p8(className);
            classField.f8(false);
            content = layouts.BorderLayout.n(classField, null, this.createPlainClearButton());
         }
      } else {
         // Only this branch assigns classSelector, which then makes getRefusalClass and the save
         // check read the combo.
         HashMap classes = this.loadSchedClasses();
         ui.Button2 lookupButton = this.createClassLookupButton();
         this.classSelector = new ConstantCombo(classes);
         content = layouts.BorderLayout.n(this.classSelector, lookupButton, this.createPlainClearButton());
      }

      ((ui.Component)content).l1().K0(styles.Border.p());
      ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
      panel.d7(label);
      panel.d7((ui.Component)content);
      styles.Style panelStyle = panel.l1();
      ui.Stroke stroke = new ui.Stroke(2.0F, 2, 0, 1.0F);
      panelStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(stroke));
      panelStyle.G1((byte)2);
      panelStyle.w1(0, 0, 0, 2);
      panelStyle.n1((byte)2);
      panelStyle.d1(1, 1, 1, 1);
      panelStyle.C0(ColorPalette.SURFACE);
      panelStyle.Q0(ColorPalette.ON_SURFACE);
      panelStyle.I0(30);
      return panel;
   }

   private ui.Button2 createClassLookupButton() {
      styles.Style iconStyle = styles.StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.ACCENT);
      iconStyle.Q0(ColorPalette.ACCENT);
      ui.IconFactory icon = ui.IconFactory.m0('\ue5c5', iconStyle);
      ui.Button2 button = new ui.Button2(icon);
      return button;
   }

   /**
    * Same look as createClearButton but attaches no listener; it also stays a bare empty-text
    * button when the form is not editable.
    */
   private ui.Button2 createPlainClearButton() {
      ui.Button2 button = new ui.Button2("");
      if(!this.editable) {
         return button;
      } else {
         styles.Style iconStyle = styles.StyleFactory.j().g("Button");
         iconStyle.C0(ColorPalette.ACCENT);
         iconStyle.Q0(ColorPalette.ACCENT);
         button.i(ui.IconFactory.m0('\ue3c9', iconStyle));
         styles.Style buttonStyle = button.l1();
         buttonStyle.n1((byte)2);
         buttonStyle.d1(0, 0, 0, 0);
         buttonStyle.Q0(ColorPalette.ON_SURFACE);
         buttonStyle.S0(ui.Font.B(64, 1, 0));
         return button;
      }
   }

   /**
    * Reads commentField only when useStoredText is false, which is exactly when the constructor
    * built the comments panel and assigned commentField.
    */
   public String getDescription() {
      return this.useStoredText?this.descriptionText:this.commentField.B7();
   }

   /**
    * classSelector exists only when dataRow had no stored RefusalSchedCls; otherwise the stored
    * class is returned.
    */
   public Integer getRefusalClass() {
      // When the combo exists, its n9() value is returned as-is, including -1; the save listener
      // blocks that case before calling this.
      return this.classSelector != null ? this.classSelector.n9() : (Integer)this.dataRow.getField("RefusalSchedCls").getValue();
   }

   /**
    * Read through the same B7 accessor that getDescription uses on commentField.
    */
   public String getSuggestedProfessional() {
      return this.professionalField.B7();
   }

   /**
    * Holds -1 after back or while no save has succeeded, and 1 after a successful save.
    */
   public int getResultCode() {
      return this.resultCode;
   }

   /**
    * Can be called after construction, since the menu listener reads the field at click time.
    */
   public void setMenuCallback(ui.Action callback) {
      this.menuCallback = callback;
   }

   /**
    * Browser subclass used as the center content when useCombo is true; it calls R9(true) after
    * each Q9 call and after an onLoad listener is registered.
    */
   class ReadyAwarePanel extends ui.Browser {
      public ReadyAwarePanel() {
      }

      @Override
      public void Q9(String html, String baseUrl) {
         // The superclass call runs first, so R9(true) always follows it.
         super.Q9(html, baseUrl);
         this.R9(true);
      }

      @Override
      public void u9(String eventName, events.ActionListener listener) {
         super.u9(eventName, listener);
         // eventName must be non-null because equals is called on it; listeners for other event
         // names are registered without the extra call.
         if(eventName.equals("onLoad")) {
            this.R9(true);
         }

      }
   }
}
