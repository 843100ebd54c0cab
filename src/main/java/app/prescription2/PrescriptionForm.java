/*
 * Builds and runs an editable form over the first record of a prescription source record set. The
 * constructor must run configureFields before initialize, because the field rules and loadData
 * read the Form that configureFields creates. loadData lays out one bordered row per visible
 * header field, with a label and an editor control chosen from the field definition, and registers
 * this form as a listener of every control. validateForm decides readiness from required fields
 * and pending changes. onSave hands the working record and the source record to copyValues, then
 * refreshes the parent dialog and returns to the previous form.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.Form;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import graphics.Colors;
import ui.Button2;
import ui.TextArea;
import ui.Panel;
import events.ActionEvent;
import styles.Border;
import app.table.TableLayout;

public class PrescriptionForm extends BaseForm {


 private ComponentFactory2 calculator = new ComponentFactory2();
 protected Form formFields = null;
 /**
  * Set for the whole of loadData and reset at its end.
  */
 private boolean loading = false;
 /** Key index of the header fields (the base's formKey is the form id). */
 protected int formKey = 0;


 public PrescriptionForm(Session2 session, String componentPage, FormConfig context, FormConfig.MedicationGroup mGroup) {
  super(session, componentPage, context,mGroup, 1580L);
  setPageName(componentPage);
  IwMobileApp.getInstance().showDebugMenu(this, 1);
  setScrollable(false);
  // Configure forms fields
  configureFields();
  // initialize form
  initialize();
  // initialize hooks
  initHooks();
 }

 private void initialize() {
  // Commands, layout, descriptor fields and form configuration are set up before loadData(true)
  // builds the controls.
  configureCommands(false,false);
  buildLayout();
  // Configure fieldDescriptor fields
  configureDescriptorFields();
  // Configure Form
  configureForm();
  // Read data and fill UI
  loadData(true);
 }

 private void initHooks() {
 }

 private void configureFields() {
  // Configure forms fields
  formKey = 105;
  // The form for this page is loaded with key 105, the same key that loadData uses to choose which
  // fields to show.
  formFields = Form.createWithKey(session, pageName, formKey);
  // PAYER and SUPPLIER are disabled when present, and loadData disables them again by name on
  // every build.
  if(formFields.getField("PAYER") != null)
  {
   formFields.getField("PAYER").setEnabled(false);
  }
  if(formFields.getField("SUPPLIER") != null){
   formFields.getField("SUPPLIER").setEnabled(false);}
  // Some fields are forced to readOnly
  applyHorizonRules();
 }

 private void applyHorizonRules() {
  int autoHorizonValue = 0;
  try {
   // A missing parameter reads as 0, and a value that does not parse leaves 0; HORIZONDATE stays
   // enabled for values below 2, so 1 keeps it editable while 2 or 3 disables it.
   autoHorizonValue = Integer.parseInt(CacheManager.getSystemParameter(session, "CAP_PRESC_HORIZON_AUTOVALUE", "0"));
  } catch(Exception e) {}
  Form.FormField horizonDate = getForm().getField("HORIZONDATE");
  horizonDate.setEnabled(autoHorizonValue < 2);
  
  // Check if user can modify prescription dates
  if (SecurityCache.isRestricted("Edit_Prescription_Dates")) {
   // A restricted user loses all three date fields, whatever the horizon setting above.
   getForm().getField("STARTDATE").setEnabled(false);
   getForm().getField("ENDDATE").setEnabled(false);
   getForm().getField("HORIZONDATE").setEnabled(false);
  }
  // A locked source disables every field except IDPROFESSIONAL; this runs last, so it overrides
  // the earlier settings.
  if(source.isLocked()){
   getForm().setAllEnabled(false);
   getForm().getField("IDPROFESSIONAL").setEnabled(true);
  }
 }

 @Override
 public Form getForm() {
  return formFields;
 }

 @Override
 public Form getDetailForm() {
  return null;
 }

 @Override
 protected void loadData(boolean doQuery) {
  loading = true;
  fieldContainer.removeAll();
  Form form = getForm();
  if (doQuery) {
   // Only a query reload replaces workingSet with cloneRecordSet of the source's record set; with
   // false, the existing working values are drawn again.
   workingSet = ComponentFactory.cloneRecordSet(source.getRecordSet());
  }
  // Controls are rebuilt from scratch and keyed by field name.
  controls = new HashMap<String, FormControl>();

  Form.FormField ff;

  for (Map.Entry<String, Form.FormField> entry : form.getFields().entrySet()) {
   String fieldName = (String)entry.getKey();
   ff = (Form.FormField)entry.getValue();
   // Hidden fields and fields of other key indexes are skipped, as are fields missing from the
   // first working record.
   if(!ff.isVisible() || ff.getKeyIndex() != formKey)
   {
    continue;
   }
   DataField df = workingSet.records.get(0).getField(fieldName);
   if(df == null){continue;}

   // Computed fields are marked in both the working and the source record sets.
   if(ff.isComputed()){
    ComponentFactory.markField(workingSet, true, fieldName);
    ComponentFactory.markField(source.getRecordSet(), true, fieldName);}
   
   // supplier and payer fields are always disabled
   if("SUPPLIER".equalsIgnoreCase(fieldName) || "PAYER".equalsIgnoreCase(fieldName)) ff.setEnabled(false);

   String descr = ff.getDescription();

   // The label is a read-only TextArea that takes its text and font from a Button2 built from the
   // description.
   Button2 labelControl = new Button2(descr);
   TextArea label = new TextArea(labelControl.getText());
   Panel fPanel = new Panel();
   fPanel.getStyle().setBorder(Border.createLine(1,Colors.gray));
   // One row with two columns gives the label 30 percent and the value control 70 percent; the
   // label is added first, so the value control sits at index 1, which is what the controls map
   // stores.
   TableLayout panelLayout = new TableLayout(1, 2);
   TableLayout.Constraint col = panelLayout.createConstraint();
   col.setWidthPercentage(30);
   TableLayout.Constraint valCol = panelLayout.createConstraint();
   valCol.setWidthPercentage(70);
   fPanel.setLayout(panelLayout);
   fPanel.add(col, label);
   if(ff.isRequired()){
    label.getStyle().setForegroundColor(ColorPalette.requiredForeground);
   }   else label.getStyle().setForegroundColor(Colors.blue); // optional fields
   label.getStyle().setFont(labelControl.getStyle().getFont());
   label.setEditable(false);
   // check type
   if(ff.isEditable()){
     // Editable fields named in this list always get an EditableField. Other editable fields take
     // the first match in this order: Date type, value field, list field, code field, multiline,
     // and anything else gets a FormFieldPanel. For example, an editable Date field that is also
     // multiline gets a DateTimeField.
     if (!df.getName().equals("INSTRUCTIONS") && !df.getName().equals("ALLERGYCOMMENTS") && !df.getName().equals("DOSAGECOMMENTS") && !df.getName().equals("EDITIONREMARKS") && !df.getName().equals("MEDCRITICALJUST")) {
         if (df.getType().equals("Date")){
          DateTimeField value = new DateTimeField(session, this, df, ff);
          value.addListener(this);
          value.getStyle().setBorder(Border.createLine(1,Colors.gray));
          fPanel.add(valCol, value);
         }
      else if (ff.isValueField()) {
          ValueField value = new ValueField(session, this, df, ff);
          value.addListener(this);
          fPanel.add(valCol, value);
      } else if (ff.isListField()) {
       ValueField value = new ValueField(session, this, df, ff);
       value.addListener(this);
       fPanel.add(valCol, value);
      }
      else if (ff.isCodeField()) {
       app.prescription2.CodeSearchPanel value = new app.prescription2.CodeSearchPanel(session, this, df, ff);
       value.addListener(this);
       value.getStyle().setBorder(Border.createLine(1,Colors.gray));
       fPanel.add(valCol, value);
      }
      else if (ff.isMultiline()) {
       EditableField value = new EditableField(session, this, df, ff);
       value.addListener(this);
       value.getStyle().setBorder(Border.createLine(1,Colors.gray));
       fPanel.add(valCol, value);
      }
      else {
       FormFieldPanel value = new FormFieldPanel(session, this, df, ff);
       value.addListener(this);
       value.getStyle().setBorder(Border.createLine(1,Colors.gray));
       fPanel.add(valCol, value);
      }
     }
     else {
         EditableField value = new EditableField(session, this, df, ff);
         value.addListener(this);
         value.getStyle().setBorder(Border.createLine(1,Colors.gray));
         fPanel.add(valCol, value);
     }
    } else  if (ff.isMultiline()) {
       // Read-only fields get an EditableField when multiline and a FormFieldPanel otherwise.
       EditableField value = new EditableField(session, this, df, ff);
       value.addListener(this);
       value.getStyle().setBorder(Border.createLine(1,Colors.gray));
       fPanel.add(valCol, value);
      }
    else {
    FormFieldPanel value = new FormFieldPanel(session, this, df, ff);
    value.addListener(this);
    value.getStyle().setBorder(Border.createLine(1,Colors.gray));
    fPanel.add(valCol, value);
   }
   // add to mapping
   controls.put(ff.getName(), (FormControl) fPanel.getComponentAt(1));
   // Add to the field container
   fieldContainer.addComponent(fPanel);
  }
  // Check component's status
  checkStatus();

  // notify listeners
  notifyChanged();
  loading = false;
 }

 @Override
 protected void validateForm() {
  Form form = getForm();
  // Every record of the working set is checked, and the first null required field ends the scan of
  // that record.
  boolean ready = true;
  boolean valid = true;
  // Form is valid if there is no empty REQUIRED field
  for (Iterator it = workingSet.records.iterator(); it.hasNext();) {
   Record matExec = (Record) it.next();
   // Check each datafield
   for (Iterator it2 = matExec.fields.iterator(); it2.hasNext();) {
    DataField df = (DataField)it2.next();
    Form.FormField ff = form.getField(df.getName());
    if(ff != null && ff.isRequired()){
     if(df.getValue() == null){
      valid = false;
      System.out.println(df.getName() + " is required but value is null");
      break;
     }
    }
   }
  }

  ready = true;
  // A form with no pending changes is never ready, even when valid; with changes, readiness equals
  // validity. For example, an untouched record with all required values still gives ready false.
  if (workingSet.hasChanges()) {
   ready = valid;
  } else {
   ready = false;
  }
  setReady(ready);
 }

 @Override
 protected void onSave(ActionEvent e) {
  resultCode = 0;
  // copy all values to the source record
  Record detailRecord = (Record)workingSet.records.get(0);
  // Only the first working record is passed with the first source record.
  ComponentFactory.copyValues(detailRecord, source.getRecordSet().records.get(0));
  // A changed ENDDATE is passed through normalizeDate and written back with setFieldValue; if that
  // throws, the method returns before refreshing the parent or going back.
  if(detailRecord.getField("ENDDATE").isChanged()){
   try{
    setFieldValue("ENDDATE", ComponentFactory.normalizeDate((Date)detailRecord.getField("ENDDATE").getValue()));
   } catch (Exception e2)  {
    return;
   }
  }
  // The parent dialog refreshes its items and details before the previous form is shown again.
  parentDialog.refreshItems();
   parentDialog.refreshDetails();
  getPreviousForm().showBack(null);
 }


}
