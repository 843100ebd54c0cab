/*
 * Holds one exception row for an admission and moves it between the screen and the UpdException
 * service. The row lives in the first record of rowSet, and every getter and setter reads or
 * writes that record by upper-cased field name. When no row set is given, the constructor builds
 * one from initDefaults. submitException validates the labelled fields, computes DELAY and sends
 * the whole row. saveEvolution, writeOff and reverseWriteOff each send a small separate update and
 * copy its values back into the local row on success. isLegacyEditMode chooses the description and
 * response parts that both panel builders and the updates use.
 */
package app.family;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.TextInputDialog;
import app.format.DateFormatter2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Button2;
import ui.IconFactory;
import ui.Panel;
import rules.ClassifMatcher;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FamilyExceptionRecord {
   private Session2 session;
   /**
    * Only the first record is ever read or written; all accessors go through rows.get(0).
    */
   private RecordSet rowSet;
   /**
    * Admission context map; this class reads ID, NAME, CARETAKERNAME, ADMISSIONTYPE,
    * HEALTHPROVIDERNAME and ENTERPRISEPAYERNAME from it.
    */
   private HashMap<String, Object> values;
   /**
    * Shared by all instances and filled once by the static block at the end; only fields listed
    * here are reported as missing by submitException.
    */
   private static HashMap<String, String> FIELD_LABELS = new HashMap();
   private ComponentFactory2 panelFactory;

   public FamilyExceptionRecord(Session2 session, ComponentFactory2 panelFactory, RecordSet rowSet, HashMap<String, Object> values) {
      this.session = session;
      this.values = values;
      this.panelFactory = panelFactory;
      this.rowSet = rowSet;
      // A null row set means a new exception, so values must already hold ID and NAME and session
      // must be non-null for the defaults to be built.
      if (rowSet == null) {
         this.initDefaults();
      }

   }

   // The parameter holds "<classification id>|<notice code>".
   private void sendNotification() throws Exception {
      String setting = CacheManager.getSystemParameterOrDefault("CAP_IWFAMILY_MEDRECIPE_REQUEST", "");
      // A value without a separator sends nothing. The split uses the first "|" only, so "12|A|B"
      // gives classification "12" and notice code "A|B".
      if (!setting.isEmpty() && setting.contains("|")) {
         // Any failure here, such as a non-numeric id, a missing classification or a null value in
         // the map, is swallowed, and no notice is sent.
         try {
            String classifId = setting.substring(0, setting.indexOf("|"));
            String noticeCode = setting.substring(setting.indexOf("|") + 1, setting.length());
            // Unlike saveEvolution, this passes the admission ID from values, not the record's own
            // ID.
            if (ClassifMatcher.matches(Long.parseLong(classifId), (Long)this.getValue("IDFamilyClassif"))) {
               ComponentFactory.sendNotice(this.session, null, noticeCode, this.values.get("ID").toString(), this.values.get("NAME").toString(), this.values.get("HEALTHPROVIDERNAME").toString(), this.values.get("ENTERPRISEPAYERNAME").toString(), (String)this.getValueOrDefault("Description", ""));
            }
         } catch (Exception ignored) {
         }

      }
   }

   private boolean isLegacyEditMode() {
      // True only when both system parameters read as "0". Each call queries CacheManager again,
      // so the mode can differ between calls in one method.
      return "0".equals(CacheManager.getSystemParameter(this.session, "CAP_IWFAMILY_ENABLE_EXCEP_EDT", "0")) && "0".equals(CacheManager.getSystemParameter(this.session, "CAP_EXCEPTION_ANALITIC", "0"));
   }

   public void initDefaults() {
      this.rowSet = new RecordSet();
      Record record = new Record();
      // Builds a single-row insert. The -1 and 0/1 defaults count as filled for submitException,
      // while IDFAMILYCLASSIF and DESCRIPTION start null and carry labels, so a new record is
      // rejected until both are set.
      record.add(new DataField("_SETNULL", "String", "|"));
      record.add(new DataField("ID", "Long", null));
      record.add(new DataField("CREATIONDATE", "Date", new Date()));
      record.add(new DataField("EVENTDATE", "Date", new Date()));
      record.add(new DataField("WRITEOFFDATE", "Date", null));
      record.add(new DataField("IDADMISSION", "Long", (Long)this.values.get("ID")));
      record.add(new DataField("PATIENTNAME", "String", (String)this.values.get("NAME")));
      record.add(new DataField("IDFAMILYCLASSIF", "Long", null));
      record.add(new DataField("CONTROLLED", "Integer", Integer.valueOf(1)));
      record.add(new DataField("EMERGENCY", "Integer", Integer.valueOf(0)));
      record.add(new DataField("WRITEOFF", "Integer", Integer.valueOf(0)));
      record.add(new DataField("EXCEPTIONTYPE", "Integer", Integer.valueOf(-1)));
      record.add(new DataField("EXCEPTIONSOURCE", "Integer", Integer.valueOf(3)));
      record.add(new DataField("FAMILYSOURCE", "Integer", Integer.valueOf(1)));
      record.add(new DataField("FAMILY", "Integer", Integer.valueOf(1)));
      record.add(new DataField("SUBJECT", "Integer", Integer.valueOf(-1)));
      record.add(new DataField("PRIORITY", "Integer", Integer.valueOf(-1)));
      record.add(new DataField("DESCRIPTION", "String", null));
      record.add(new DataField("TREATMENT", "String", null));
      record.add(new DataField("IDPERSONREG", "Long", this.session.getUserId()));
      record.add(new DataField("NEWLINETIME", "Date", new Date()));
      record.add(new DataField("DELAY", "Double", null));
      record.add(new DataField("_KEYNAME", "String", "ID"));
      record.add(new DataField("_NEWROW", "Integer", Integer.valueOf(1)));
      this.rowSet.add(record);
      // Every field except ID is flagged as modified so the service receives the defaults; ID
      // stays unflagged until the service assigns it.
      Iterator fieldIterator = record.fields.iterator();

      while(fieldIterator.hasNext()) {
         DataField field = (DataField)fieldIterator.next();
         if (!"ID".equals(field.getName())) {
            field.setModified(true);
         }
      }

   }

   public boolean saveEvolution() {
      TextInputDialog dialog = new TextInputDialog(this.session, "Evolução", null, 500, true);
      boolean saved = true;
      boolean iosMode = true;
      if (IwMobileApp.getInstance().isIosDevice()) {
         dialog.setIosMode(iosMode);
      }

      dialog.setPadding(10, 10, 10, 10);
      // A cancelled dialog sends nothing and leaves the row unchanged.
      if (!dialog.isConfirmed()) {
         return false;
      } else {
         String description = (String)this.getValueOrDefault("Description", "");
         String evolution = dialog.getText();
         // With description "A", caretaker X and evolution "B", fullDescription is "A", a blank
         // line, "<timestamp> - X", then "B"; appendedText is the same without the leading "A".
         String fullDescription = description + "\n\n" + (new DateFormatter2("dd/MM/yyyy HH:mm")).format(new Date()) + " - " + this.values.get("CARETAKERNAME") + "\n" + evolution;
         String appendedText = "\n\n" + (new DateFormatter2("dd/MM/yyyy HH:mm")).format(new Date()) + " - " + this.values.get("CARETAKERNAME") + "\n" + evolution;
         RecordSet input = new RecordSet();
         Record record = new Record();
         input.add(record);
         record.add(new DataField("ID", "Long", this.getId()));
         // Legacy mode sends only the new evolution text as DESCRIPTION; otherwise the full
         // accumulated text goes in DESCRIPTION and just the new block in APPENDDESCRIPTION.
         record.add(new DataField("DESCRIPTION", "String", this.isLegacyEditMode() ? evolution : fullDescription));
         if (!this.isLegacyEditMode()) {
            record.add(new DataField("APPENDDESCRIPTION", "String", appendedText));
         }

         // The counter column may be absent from the row, so it is only sent when present. A null
         // previous count gives 1, and a previous 2 gives 3.
         if (this.hasField("EvolCount")) {
            int evolCount = 1;
            Integer previousCount = (Integer)this.getValue("EvolCount");
            if (previousCount != null) {
               evolCount += previousCount;
            }

            record.add(new DataField("EVOLCOUNT", "Integer", Integer.valueOf(evolCount)));
         }

         record.add(new DataField("_KEYNAME", "String", "ID"));
         record.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));

         try {
            HashMap params = new HashMap();
            params.put("rsInput", input);
            Map response = this.session.callService("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", params);
            input = (RecordSet) response.get("rsResult");
            // After the call succeeds, the sent values are copied into the local row so the panels
            // show the new text and count. Names the row lacks, such as APPENDDESCRIPTION, are
            // ignored by setValue.
            Iterator fieldIterator = record.fields.iterator();

            while(fieldIterator.hasNext()) {
               DataField field = (DataField)fieldIterator.next();
               this.setValue(field.getName(), field.getValue());
            }

            ComponentFactory.logHistory(this.session, 8, 1, this.getId(), evolution);
            // Here the notice gets NAME and then the admission ID from values.
            ComponentFactory.sendNotice(this.session, null, "6964", this.values.get("NAME").toString(), this.values.get("ID").toString());
            MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
            return saved;
         } catch (ServiceException e) {
            MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Atualização registro evolução: " + ComponentFactory.describeError(e.getError()));
            System.out.println(e.getError().getDetail());
         } catch (Exception e) {
            MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Atualização registro evolução: " + e.getMessage());
         }

         return false;
      }
   }

   public Object getValue(String name) {
      // Lookup is case-insensitive because the name is upper-cased, so "Description" and
      // "DESCRIPTION" reach the same field.
      return this.rowSet.rows.get(0).getField(name.toUpperCase()).getValue();
   }

   public Object getValueOrDefault(String name, Object defaultValue) {
      Object value = this.getValue(name);
      // A null value and a field holding null are treated the same, so a caller can't tell them
      // apart from the result.
      if (value == null) {
         value = defaultValue;
      }

      return value;
   }

   public Date getCreationDate() {
      return (Date)this.getValue("CREATIONDATE");
   }

   public String getCreationDateText() {
      Date date = this.getCreationDate();
      return date != null ? ComponentFactory.formatDate(date) : "";
   }

   public String getFamilyClassifName() {
      Long classifId = (Long)this.getValue("IDFAMILYCLASSIF");
      // Returns "" when no classification is set; otherwise the name depends on both the admission
      // type from values and the classification id.
      return classifId == null ? "" : CacheManager.getGlbFamilyClassifName(this.session, (Integer)this.values.get("ADMISSIONTYPE"), classifId);
   }

   public DataField getColumn(String name) {
      String upperName = name.toUpperCase();
      return this.rowSet.rows.get(0).getField(upperName);
   }

   /**
    * Full view: a teal header with id, subject, opening and closing dates, then the complete
    * description, and in legacy mode a response block built from TREATMENT.
    */
   public Panel buildExpandedPanel() {
      Panel panel = new Panel(BoxLayout.vertical());
      // Null flags default to 0, so a record without them never gets the done icon.
      Integer controlled = (Integer)this.getValueOrDefault("CONTROLLED", new Integer(0));
      Integer writeOff = (Integer)this.getValueOrDefault("WRITEOFF", new Integer(0));
      Integer emergency = (Integer)this.getValueOrDefault("EMERGENCY", new Integer(0));
      StringBuilder header = new StringBuilder();
      header.append("ID: " + this.getValue("ID").toString());
      header.append("\nAssunto: " + this.getFamilyClassifName());
      header.append("\nAbertura: " + this.getCreationDateText());
      if (this.isLegacyEditMode()) {
         // Legacy mode labels the closing date with a translated label; otherwise with fixed text.
         // Both show WRITEOFFDATE, or "" when it is null.
         header.append("\n" + FamilyPanel.translateLabel(this.session, "FAMILYRESPONSEDATE") + ": " + this.getWriteOffDateText());
      } else {
         header.append("\nEncerramento: " + this.getWriteOffDateText());
      }

      Panel headerField = this.panelFactory.createTextField(header.toString());
      int foreground = Colors.white;
      int background = ColorPalette.colorTeal;
      Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
      IconFactory doneIcon = null;
      // Controlled records that were written off get a check mark.
      if (controlled != null && controlled == 1 && writeOff != null && writeOff == 1) {
         iconStyle.setBgColor(ColorPalette.colorDarkGreenAlt);
         iconStyle.setFgColor(Colors.white);
         iconStyle.setBgTransparency(255);
         doneIcon = IconFactory.createMaterial('\ue86c', iconStyle);
      }

      // The colours go on the first child of the panel returned by createTextField, which is where
      // the text is drawn.
      headerField.getComponentAt(0).getAllStyles().setBgColor(background);
      headerField.getComponentAt(0).getAllStyles().setFgColor(foreground);
      headerField.getComponentAt(0).getAllStyles().setBgTransparency(255);
      Panel headerPanel = new Panel(new BorderLayout());
      headerPanel.addAt("Center", headerField);
      if (doneIcon != null) {
         // In the expanded view the icon sits alone above the header; the collapsed view puts it
         // on the expand button instead.
         headerPanel.addComponentAt("North", doneIcon);
      }

      panel.addChild(headerPanel);
      Object description = (String)this.getValue("DESCRIPTION");
      if (description == null) {
         description = "";
      }

      Panel descriptionField = this.panelFactory.createTextField((String)description);
      descriptionField.getComponentAt(0).getAllStyles().setBgColor(ColorPalette.colorTeal);
      descriptionField.getComponentAt(0).getAllStyles().setFgColor(ColorPalette.colorLightSalmon);
      descriptionField.getComponentAt(0).getAllStyles().setBgTransparency(255);
      Panel descriptionPanel = new Panel(new BorderLayout());
      descriptionPanel.addAt("Center", descriptionField);
      panel.addChild(descriptionPanel);
      if (this.isLegacyEditMode()) {
         String responseTitle = FamilyPanel.translateLabel(this.session, "FAMILYRESPONSE") + ":\n\n";
         String responseText = responseTitle;
         // With no TREATMENT the block still shows the translated title followed by two line
         // breaks.
         if (this.getValue("TREATMENT") != null) {
            responseText = responseTitle + (String)this.getValue("TREATMENT");
         }

         Panel responseField = this.panelFactory.createTextField(responseText);
         responseField.getComponentAt(0).getAllStyles().setBgColor(ColorPalette.colorTeal);
         responseField.getComponentAt(0).getAllStyles().setFgColor(ColorPalette.colorOrchid);
         responseField.getComponentAt(0).getAllStyles().setBgTransparency(255);
         Panel responsePanel = new Panel(new BorderLayout());
         responsePanel.addAt("Center", responseField);
         panel.addChild(responsePanel);
      }

      return panel;
   }

   public Long getId() {
      return (Long)this.getValue("ID");
   }

   /**
    * Compact view: the same header, an expand button above it, and a description cut to at most
    * 100 characters. It has no response block, even in legacy mode.
    */
   public Panel buildCollapsedPanel() {
      Panel panel = new Panel(BoxLayout.vertical());
      Integer controlled = (Integer)this.getValue("CONTROLLED");
      Integer writeOff = (Integer)this.getValue("WRITEOFF");
      StringBuilder header = new StringBuilder();
      header.append("ID: " + this.getValue("ID").toString());
      header.append("\nAssunto: " + this.getFamilyClassifName());
      header.append("\nAbertura: " + this.getCreationDateText());
      if (this.isLegacyEditMode()) {
         header.append("\n" + FamilyPanel.translateLabel(this.session, "FAMILYRESPONSEDATE") + ": " + this.getWriteOffDateText());
      } else {
         header.append("\nEncerramento: " + this.getWriteOffDateText());
      }

      Panel headerField = this.panelFactory.createTextField(header.toString());
      int foreground = Colors.white;
      int background = ColorPalette.colorTeal;
      Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
      IconFactory doneIcon = null;
      // Controlled records that were written off get a check mark.
      if (controlled != null && controlled == 1 && writeOff != null && writeOff == 1) {
         iconStyle.setBgColor(ColorPalette.colorDarkGreenAlt);
         iconStyle.setFgColor(Colors.white);
         iconStyle.setBgTransparency(255);
         doneIcon = IconFactory.createMaterial('\ue86c', iconStyle);
      }

      headerField.getComponentAt(0).getAllStyles().setBgColor(background);
      headerField.getComponentAt(0).getAllStyles().setFgColor(foreground);
      headerField.getComponentAt(0).getAllStyles().setBgTransparency(255);
      Button2 expandButton = new Button2("Toque para expandir");
      expandButton.getAllStyles().setBgColor(Colors.white);
      expandButton.getAllStyles().setBgTransparency(0);
      Panel headerPanel = new Panel(new BorderLayout());
      headerPanel.addAt("Center", headerField);
      if (doneIcon != null) {
         expandButton.setIcon(doneIcon);
         expandButton.setGap(10);
      }

      // The button is added whether or not the record is done; only its icon depends on the flags.
      headerPanel.addAt("North", expandButton);
      panel.addChild(headerPanel);
      Object description = (String)this.getValue("DESCRIPTION");
      if (description == null) {
         description = "";
      } else if (((String)description).length() > 100) {
         description = ((String)description).substring(0, 100) + "...";
      }

      Panel descriptionField = this.panelFactory.createTextField((String)description);
      descriptionField.getComponentAt(0).getAllStyles().setBgColor(ColorPalette.colorTeal);
      descriptionField.getComponentAt(0).getAllStyles().setFgColor(ColorPalette.colorLightSalmon);
      descriptionField.getComponentAt(0).getAllStyles().setBgTransparency(255);
      Panel descriptionPanel = new Panel(new BorderLayout());
      descriptionPanel.addAt("Center", descriptionField);
      panel.addChild(descriptionPanel);
      return panel;
   }

   /**
    * Returns null for unlabelled fields, which submitException uses to skip them.
    */
   public String getLabel(String name) {
      String upperName = name.toUpperCase();
      return (String)FIELD_LABELS.get(upperName);
   }

   public Date getWriteOffDate() {
      return (Date)this.getValue("WRITEOFFDATE");
   }

   public String getWriteOffDateText() {
      Date date = this.getWriteOffDate();
      return date != null ? ComponentFactory.formatDate(date) : "";
   }

   /**
    * Needed before reading optional columns such as EvolCount, which a row loaded from the service
    * may not contain.
    */
   public boolean hasField(String name) {
      String upperName = name.toUpperCase();
      return ComponentFactory.hasColumn(this.rowSet, upperName);
   }

   public boolean submitException() {
      String missingLabels = "";
      List rows = this.rowSet.rows;
      Record record = (Record)rows.get(0);
      Iterator fieldIterator = record.fields.iterator();

      // Collect the labels of required fields that are still empty.
      while(fieldIterator.hasNext()) {
         DataField field = (DataField)fieldIterator.next();
         // ID is filled by the service and DELAY is computed below, so neither can block the
         // submit. Two labels share the text "Assunto", so both can appear when both fields are
         // empty.
         if (!"ID".equalsIgnoreCase(field.getName()) && !"DELAY".equalsIgnoreCase(field.getName()) && field.getValue() == null) {
            String label = this.getLabel(field.getName());
            if (label != null) {
               // Each label is prefixed with a line break, so two missing fields give
               // "\nNome\nDescrição".
               missingLabels = missingLabels + "\n" + label;
            }
         }
      }

      if (missingLabels.length() > 0) {
         MessageBox.showMessageWithDetail(MessageType.ATTENTION, DialogOptions.OK, 6054, missingLabels);
         return false;
      } else {
         Date creationDate = (Date)this.getValue("CREATIONDATE");
         Date eventDate = (Date)this.getValue("EVENTDATE");
         // A missing event date falls back to the moment of submission; it is never reported as
         // missing because its label is checked first only when the date is null, and this branch
         // runs after that check passes.
         if (eventDate == null) {
            eventDate = new Date();
            this.getColumn("EVENTDATE").setValue(eventDate);
         }

         // Delay in minutes since the row was opened.
         Date now = new Date();
         Date newLineTime = (Date)this.getValue("NewLineTime");
         // NEWLINETIME must be non-null; initDefaults sets it when the row is created. An elapsed
         // 90,000 ms gives a DELAY of 1.5 minutes.
         long elapsed = now.getTime() - newLineTime.getTime();
         double elapsedMillis = (double)elapsed;
         Double delay = new Double(elapsedMillis / 60000.0D);
         this.getColumn("Delay").setValue(delay);
         String description = (String)this.getValueOrDefault("Description", "");
         // The stamp is built before the call but only written to the local row after success; the
         // service receives the description as typed.
         String stampedDescription = (new DateFormatter2("dd/MM/yyyy HH:mm")).format(new Date()) + " - " + this.values.get("CARETAKERNAME") + "\n\n" + description;

         try {
            HashMap params = new HashMap();
            // The whole row is sent, including the insert flags set by initDefaults.
            params.put("rsInput", this.rowSet);
            Map response = this.session.callService("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", params);
            RecordSet result = (RecordSet)response.get("rsResult");
            // The service result supplies the new ID, and _NEWROW is cleared so the local row no
            // longer carries the insert flag.
            this.getColumn("ID").setValue(result.rows.get(0).getField("ID").getValue());
            this.getColumn("_NEWROW").setValue(0);
            this.getColumn("DESCRIPTION").setValue(!this.isLegacyEditMode() ? stampedDescription : description);
            String eventDateText = ComponentFactory.formatDate((Date)this.getValue("EventDate"));
            // These casts unbox, so a null flag would fail here; such a failure falls into the
            // generic catch and the method returns false.
            String emergencyText = (Integer)this.getValue("Emergency") == 1 ? "Sim" : "Não";
            String controlledText = (Integer)this.getValue("Controlled") == 1 ? "Sim" : "Não";
            String writeOffText = (Integer)this.getValue("WriteOff") == 1 ? "Sim" : "Não";
            String exceptionType = CacheManager.getConstantValue(this.session, "K_CAP_EXCEPTION_TYPE", (Integer)this.getValue("EXCEPTIONTYPE"));
            String summary = "Data do Evento : " + eventDateText + "\nControlada : " + controlledText + "\nEmergencia : " + emergencyText + "\nBaixada : " + writeOffText + "\nTipo de ocorrência : " + exceptionType + "\nClassificação : " + this.getFamilyClassifName();
            // Any exception from the history log or the notices also lands in the catches below,
            // so the method can return false after the row was already sent.
            ComponentFactory.logHistory(this.session, 8, 0, this.getId(), summary);
            ComponentFactory.sendNotice(this.session, null, "6964", this.values.get("NAME").toString(), this.getId().toString());
            this.sendNotification();
            MessageBox.showText(MessageType.INFORMATION, DialogOptions.OK, "Sua mensagem foi enviada");
         } catch (ServiceException e) {
            MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha envio registro: " + ComponentFactory.describeError(e.getError()));
            System.out.println(e.getError().getDetail());
            return false;
         } catch (Exception e) {
            MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha envio registro: " + e.getMessage());
            return false;
         }

         return true;
      }
   }

   public void setValue(String name, Object value) {
      // Any exception from the lookup or the assignment is swallowed, so an unknown name leaves
      // the row unchanged without notice.
      try {
         this.rowSet.rows.get(0).getField(name.toUpperCase()).setValue(value);
      } catch (Exception ignored) {
      }

   }

   public boolean reverseWriteOff() {
      RecordSet input = new RecordSet();
      Record record = new Record();
      // Every field is flagged as modified below, so the service receives all of them, including
      // the nulls that clear the write-off date and person.
      record.add(new DataField("_SETNULL", "String", "|3|4|"));
      record.add(new DataField("ID", "Long", this.getId()));
      record.add(new DataField("WRITEOFF", "Integer", Integer.valueOf(0)));
      record.add(new DataField("WRITEOFFDATE", "Date", null));
      record.add(new DataField("IDPERSONWRITEOFF", "Long", null));
      record.add(new DataField("_KEYNAME", "String", "ID"));
      record.add(new DataField("_NEWROW", "String", Integer.valueOf(0)));
      input.add(record);
      Iterator fieldIterator = record.fields.iterator();

      boolean succeeded;
      while(fieldIterator.hasNext()) {
         DataField field = (DataField)fieldIterator.next();
         field.setModified(true);
      }

      try {
         HashMap params = new HashMap();
         params.put("rsInput", input);
         this.session.callService("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", params);
         // The history entry is logged before the local row is updated, so a logging failure
         // leaves the row showing the old write-off state.
         ComponentFactory.logHistory(this.session, 8, 1, this.getId(), "Estorno Baixa");
         Iterator updatedIterator = record.fields.iterator();

         // Fields present in the local row take the sent values, including _SETNULL and _NEWROW
         // when the row carries them; names it lacks are ignored.
         while(updatedIterator.hasNext()) {
            DataField field = (DataField)updatedIterator.next();
            this.setValue(field.getName(), field.getValue());
         }

         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
         succeeded = true;
      } catch (ServiceException e) {
         MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha estorno baixa registro: " + ComponentFactory.describeError(e.getError()));
         return false;
      } catch (Exception e) {
         e.printStackTrace();
         MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha estorno baixa regisitro: " + e.getMessage());
         return false;
      }

      return succeeded;
   }

   /**
    * Marks the record written off now by the current user; on success the local row takes the same
    * values, so later panels show the closing date and, for controlled records, the done icon.
    */
   public boolean writeOff() {
      RecordSet input = new RecordSet();
      Record record = new Record();
      record.add(new DataField("ID", "Long", this.getId()));
      record.add(new DataField("WRITEOFF", "Integer", Integer.valueOf(1)));
      record.add(new DataField("WRITEOFFDATE", "Date", new Date()));
      record.add(new DataField("IDPERSONWRITEOFF", "Long", this.session.getUserId()));
      record.add(new DataField("_KEYNAME", "String", "ID"));
      record.add(new DataField("_NEWROW", "String", Integer.valueOf(0)));
      input.add(record);

      try {
         HashMap params = new HashMap();
         params.put("rsInput", input);
         this.session.callService("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", params);
         // As in reverseWriteOff, a logging failure after the service call returns false and skips
         // the local update.
         ComponentFactory.logHistory(this.session, 8, 1, this.getId(), "Baixa");
         Iterator fieldIterator = record.fields.iterator();

         while(fieldIterator.hasNext()) {
            DataField field = (DataField)fieldIterator.next();
            this.setValue(field.getName(), field.getValue());
         }

         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, 6005);
      } catch (ServiceException e) {
         MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha baixa registro: " + ComponentFactory.describeError(e.getError()));
         return false;
      } catch (Exception e) {
         e.printStackTrace();
         MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha baixa registro: " + e.getMessage());
         return false;
      }

      return true;
   }

   static {
      // These are the only fields submitException treats as required; a null field without an
      // entry here is accepted.
      FIELD_LABELS.put("PATIENTNAME", "Nome");
      FIELD_LABELS.put("EXCEPTIONTYPE", "Tipo de Ocorrência");
      FIELD_LABELS.put("EVENTDATE", "Data do Evento");
      FIELD_LABELS.put("IDFAMILYCLASSIF", "Assunto");
      FIELD_LABELS.put("SUBJECT", "Assunto");
      FIELD_LABELS.put("CONTROLLED", "Controle Pendência");
      FIELD_LABELS.put("PRIORITY", "Prioridade");
      FIELD_LABELS.put("EMERGENCY", "Emergência");
      FIELD_LABELS.put("DESCRIPTION", "Descrição");
   }
}
