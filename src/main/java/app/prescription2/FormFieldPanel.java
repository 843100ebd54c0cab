/*
 * Shows one DataField as a single text editor inside a panel and keeps the field, the displayed
 * text and the registered result listeners in step. Every value goes through applyValue, whether
 * it comes from setValue, from typing or from focus gain. applyValue stores the raw value in the
 * DataField, turns dates and coded values into display text, and notifies listeners only when that
 * display text changes. The dirty flag marks visible changes to non-computed fields, and the
 * constructor clears it after loading the initial value.
 */
package app.prescription2;

import api.DataField;
import api.Session2;
import app.format.DateFormatter2;
import app.model.CacheManager;
import app.model.Form;
import com.iw.mobile.ColorPalette;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import ui.Component;
import ui.Panel;
import ui.TextField;
import event.FieldListener;
import ui.event.StyleListener;
import layouts.BorderLayout;
import styles.Style;

public class FormFieldPanel extends Panel implements FormControl {

 private boolean dirty = false;

 /**
  * Last display value, which is formatted date text or a code description rather than the raw
  * field value; applyValue compares against it to decide whether listeners hear of a change.
  */
 private Object currentValue = null;

 TextField editor = null;

 private Form.FormField fieldDef = null;

 private Session2 session = null;

 private FormConfig context = null;

 private SelectionView parentForm = null;

 private DataField field = null;

 /**
  * Cleared for three fixed labels in buildEditor; when false, the editor's data-changed events are
  * never forwarded, although the editor itself may still accept input.
  */
 private boolean editable = true;

 private ArrayList<ResultListener> listeners = new ArrayList<ResultListener>();

 public FormFieldPanel(Session2 session, SelectionView parentForm, DataField field, Form.FormField fieldDef) {
  super();
  this.session = session;
  this.parentForm = parentForm;
  this.fieldDef = fieldDef;
  this.context = parentForm.getContext();
  this.field = field;
  buildEditor();
  // setValue writes the text into the editor and may set dirty, so the flag is reset right after
  // to treat the loaded value as unchanged.
  setValue(field.getString());
  setDirty(false);

  // Whenever a style is applied to this panel, its background image and colours are copied onto
  // the editor so the text field matches its container.
  StyleListener sl = new StyleListener() {
   @Override
   public void apply(String selector, Style style) {
    editor.getStyle().setBackgroundImage(style.getBackgroundImage());
    editor.getStyle().setBackgroundColor(style.getBackgroundColor());
    editor.getStyle().setForegroundColor(style.getForegroundColor());
   }
  };
  getStyle().addStyleListener(sl);
 }

 private void buildEditor() {
  setLabel(fieldDef.getName());
  editor = new TextField();

  // These labels are compared with the field definition's name, which setLabel stored just above.
  if (getLabel().equals("MEDICALREGNUMBER") || getLabel().equals("SERUMCOUNT") || getLabel().equals("DURATION_X")) {
   editable = false;
  }

  if (fieldDef.getMaxLength() > 0) {
   editor.setMaxSize(fieldDef.getMaxLength());
  }

  editor.setLabel(fieldDef.getName());
  editor.setEditable(fieldDef.isEditable());
  if(fieldDef.isEditable()) {
   // Editable fields get an opaque editable background (transparency 255) on both the editor and
   // the panel.
   editor.getStyle().setBackgroundColor(ColorPalette.editableBackground);
   editor.getStyle().setBackgroundTransparency(255);
   getStyle().setBackgroundColor(ColorPalette.editableBackground);
   getStyle().setBackgroundTransparency(255);
  }

  editor.addComponentListener(new FieldListener() {
   @Override
   public void focusGained(Component component) {
    // Only free-text editable fields are re-applied on focus; blank or whitespace-only text
    // becomes null, which clears the value.
    if (fieldDef.isEditable() && fieldDef.getCodeTable() == null) {
     TextField field = (TextField) component;
     if("".equals(field.getText().trim())) setValue(null);
     else setValue(field.getText());
    }
   }

   @Override
   public void focusLost(Component component) {

   }
  });

  if (editable) {
   editor.addDataChangedListener(FormFieldChangeForwarder500.create(this));
  }

  setLayout(new BorderLayout());
  add("Center", editor);

 }

 // Called through EditorChangeRelay when the editor's text changes
 void onEditorChanged(int type, int index) {
  // Changes are applied only while the editor has focus; the trimmed text, or null if blank, is
  // stored with applyToEditor false so the editor is not rewritten while the user types.
  if (editor.hasFocus()) {
   String text = editor.getText().trim();
   applyValue(text.length() <= 0 ? null : text, false);
  }
 }

 @Override
 public void clearListeners(){
  // Drops every registered listener by replacing the list with a new empty one.
  listeners = new ArrayList<ResultListener>();
 }

 @Override
 public void setDataField(DataField field) {
  this.field = field;
 }

 @Override
 public DataField getDataField() {
  return field;
 }

 public void addListener(ResultListener listener) {
  // Duplicate registrations are ignored, so each listener hears a change once.
  if (!listeners.contains(listener)) listeners.add(listener);
 }

 public void onClear()
 {

 }

 public void setDirty(boolean dirty) {
  this.dirty = dirty;
 }

 public void applyValue(Object value, boolean applyToEditor)
 {
  // The raw value goes into the DataField first; the value variable is then reused as the display
  // form.
  field.setValue(value);
  if (field.getType().equals("Date") && value != null) {
   // Dates follow the definition's date format: 0 gives dd/MM/yyyy, 1 or a missing format gives
   // full date and time, 2 gives time only, and any other number keeps the full default; for
   // example, format 2 shows a date as 14:05:00.
   String pattern = "dd/MM/yyyy HH:mm:ss";
   if (fieldDef.getDateFormat() != null) {
    switch ((int)fieldDef.getDateFormat()) {
     case 0:
      pattern = "dd/MM/yyyy";
      break;
     case 1:
      pattern = "dd/MM/yyyy HH:mm:ss";
      break;
     case 2:
      pattern = "HH:mm:ss";
      break;
    }
   }
   DateFormatter2 fmt = new DateFormatter2(pattern);
   value = fmt.format((Date)(field.getValue()));
  } else if (fieldDef.getCodeTable() != null && field.getValue() != null) {
   // coded value: show its description
   value = CacheManager.getCodeDescription(session, fieldDef.getCodeTable(), (Integer)field.getValue());
  }

  // A null value notifies listeners and marks dirty only if something was shown before, so
  // repeated nulls stay silent; computed fields never become dirty.
  if (value == null) {
   onClear();
   if (currentValue != null) {
    this.currentValue =  null;
    if (!fieldDef.isComputed()) dirty = true;
    notifyListeners();
   }
   if (applyToEditor) editor.clear();
   return;
  } else if (!value.equals(currentValue)) {
   // A changed display value, for example text going from abc to abd, marks a non-computed field
   // dirty and notifies listeners once.
   if (!fieldDef.isComputed()) dirty = true;
   currentValue = value;
   notifyListeners();
  }
  // The editor text is rewritten even when the value did not change, as long as applyToEditor is
  // set.
  if (applyToEditor) editor.setText(value.toString());

 }

 @Override
 public void notifyListeners() {
  // Listeners run in registration order, and each receives this panel.
  for (Iterator it=listeners.iterator(); it.hasNext();) {
   ResultListener listener = (ResultListener) it.next();
   listener.onResult(this);
  }
 }

 @Override
 public void setValue(Object value) {
  // External updates always rewrite the editor text.
  applyValue(value, true);
 }

    /** The item forms' name for addListener. */
    public void addChangeListener(ResultListener listener) { addListener(listener); }
}
