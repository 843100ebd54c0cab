/*
 * Edits a single prescription row on a form of its own, working on a clone so that the caller's
 * row changes only on confirm. The constructor adjusts the field layout for forms 1063 and 1586,
 * builds one labelled control per active field of the group sequence, and validates. Controls
 * report changes back to this form, and for those two forms onFieldChanged fills medicament
 * details from the code search result. Confirm copies the clone into the original row, adds it to
 * the record set if it is new, writes it to the parent's copied rows and closes; setParentForm
 * must be called before confirming.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.Form;
import app.model.Form.FormField;
import app.model.MessageBox;
import app.model.MessageType;
import app.table.TableLayout;
import app.table.TableLayout.Cell;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import graphics.Colors;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import styles.Border;
import ui.Button;
import ui.Button2;
import ui.TextArea;
import ui.Panel;

public class PrescriptionItemForm extends BaseForm {
    protected int displayMode = 1;
    /**
     * The caller's row; onConfirm copies the clone's values into it.
     */
    private Record prescriptionRow = null;
    /**
     * Group sequence: buildFields shows only fields whose key index equals it, and it selects the
     * layout when none is passed in.
     */
    private Integer groupSeq = null;
    /**
     * Working clone of prescriptionRow that every control edits; each loadFields rebuilds it from
     * prescriptionRow.
     */
    private Record alternateRow = null;
    protected Form fieldConfig = null;
    private BaseForm parentForm = null;
    /**
     * Record set that receives prescriptionRow on confirm when it does not already contain it.
     */
    private RecordSet rowCollection = null;
    /**
     * Record set built from the parent form's rows in setParentForm; copyToOwner writes into its
     * first row.
     */
    private RecordSet ownerRows = null;
    private boolean refreshing = false;
    /**
     * Maps each chosen search value to the ControlType attribute that the code search returned
     * with it.
     */
    private HashMap valuesByKey = new HashMap();


    public PrescriptionItemForm(Session2 owner, String formName, FormConfig form, FormConfig.MedicationGroup group, RecordSet records, Record rowData, Long id, Integer sequence, Form layout) {
        super(owner, formName, form, group, id);
        this.setTitle(formName + " (item)");
        IwMobileApp.getInstance().registerForm(this, 1);
        this.setScrollable(false);
        this.rowCollection = records;
        this.fieldConfig = layout;
        this.prescriptionRow = rowData;
        this.groupSeq = sequence;
        // Until buildFields runs, the form's records hold the original row itself.
        this.formRecords = new RecordSet();
        this.formRecords.add(rowData);
        // Field rules run first because buildFields reads each field's enabled and required state
        // when it chooses and styles controls. Validation runs last because it reads the clone
        // that buildFields creates.
        this.applyDrugRules();
        this.initialize();
        this.runValidation();
    }

    private void initialize() {
        this.initToolbar(false);
        this.initContent();
        this.initCommands();
        this.initFooter();
        this.loadFields();
    }

    private void runValidation() {
        this.validateFields();
    }

    private void applyDrugRules() {
        if (this.fieldConfig == null) {
            // When the caller gives no layout, one is created from the form id and the group
            // sequence.
            this.fieldConfig = Form.createWithKey(this.session, this.formId, this.groupSeq);
        }

        // Forms 1063 and 1586 follow the alternate medicament rules
        if (this.formId.longValue() == 1063L || this.formId.longValue() == 1586L) {
                // The bulk setters run before the per-field overrides, because running them
                // afterwards would wipe the overrides. For example, ScMedicamentName ends up
                // disabled and not required, while every field not listed ends up enabled and
                // required.
                this.fieldConfig.setAllEnabled(true);
                this.fieldConfig.setFieldEnabled("ScMedicamentName", false);
                this.fieldConfig.setFieldEnabled("ANTIMICROBIAL", false);
                this.fieldConfig.setFieldEnabled("IDALTERNATE", false);
                this.fieldConfig.setFieldEnabled("MedCritical", false);
                this.fieldConfig.setFieldEnabled("STANDARD", false);
                this.fieldConfig.setAllRequired(true);
                this.fieldConfig.setFieldRequired("ScMedicament", false);
                this.fieldConfig.setFieldRequired("IDALTERNATE", false);
                this.fieldConfig.setFieldRequired("Medicament", false);
                this.fieldConfig.setFieldRequired("ScMedicamentName", false);
                this.fieldConfig.setFieldRequired("ANTIMICROBIAL", false);
                this.fieldConfig.setFieldRequired("SUPPLIER", false);
                this.fieldConfig.setFieldRequired("PAYER", false);
                this.fieldConfig.setFieldRequired("STANDARD", false);
                this.fieldConfig.setFieldRequired("MedCritical", false);
                this.fieldConfig.setFieldRequired("DOSAGESTATUS", false);
                this.fieldConfig.setFieldRequired("ALLERGYSTATUS", false);

                if (this.formId.longValue() == 1063L) {
                    // Form 1063 also locks the allergy and dosage status fields, which stay
                    // editable on form 1586.
                    this.fieldConfig.setFieldEnabled("ALLERGYSTATUS", false);
                    this.fieldConfig.setFieldRequired("ALLERGYSTATUS", false);
                    this.fieldConfig.setFieldEnabled("DOSAGESTATUS", false);
                    this.fieldConfig.setFieldRequired("DOSAGESTATUS", false);
                }

        }
    }

    @Override
    protected void onFieldChanged(DataField field) throws Exception {
        // Other forms use the base handling; forms 1063 and 1586 derive medicament details from
        // the code search result.
        if (this.formId.longValue() != 1063L && this.formId.longValue() != 1586L) {
            super.onFieldChanged(field);
        } else {
            Form fieldConfig = this.getForm();
            // Returns the clone when the field belongs to it, otherwise null.
            Record record = this.findRecord(field);
            if (field.getValue() != null) {
                // The control registered under the field's name is cast to CodeSearchPanel, and
                // its attributes supply the chosen medicament's details.
                app.prescription2.CodeSearchPanel searchPanel = (app.prescription2.CodeSearchPanel)this.findControl(field.getName());
                DataField relatedField;
                if (ComponentFactory.hasField(record, "IDALTERNATE")) {
                    relatedField = record.getField("IDALTERNATE");
                    relatedField.setValue(searchPanel.getAttribute("IDALTERNATE"));
                }

                if (ComponentFactory.hasField(record, "MEDICAMENT")) {
                    relatedField = record.getField("MEDICAMENT");
                    relatedField.setValue(searchPanel.getAttribute("AlternateName"));
                }

                // The alternate id and name are written to the record when it has those fields,
                // and also through setFieldValue.
                this.setFieldValue("MEDICAMENT", searchPanel.getAttribute("AlternateName"));
                this.setFieldValue("IDALTERNATE", searchPanel.getAttribute("IDALTERNATE"));
                // Antimicrobial defaults to 0; the other details stay null when the search
                // returned no attributes.
                Integer antiMicrobial = new Integer(0);
                String muPrescription = null;
                Integer active = null;
                Integer controlType = null;
                Integer medCritical = null;
                Integer standard = null;
                if (searchPanel.hasAttributes()) {
                    muPrescription = (String)searchPanel.getAttribute("MUPrescription");
                    antiMicrobial = (Integer)searchPanel.getAttribute("AntiMicrobial");
                    active = (Integer)searchPanel.getAttribute("Active");
                    controlType = (Integer)searchPanel.getAttribute("ControlType");
                    medCritical = (Integer)searchPanel.getAttribute("MedCritical");
                    standard = (Integer)searchPanel.getAttribute("standard");
                    Integer controlTypeSelected = (Integer)searchPanel.getAttribute("ControlType");
                    this.valuesByKey.put(field.getValue(), controlTypeSelected);
                    Integer alternateSeq = (Integer)searchPanel.getAttribute("Seq");
                    if (alternateSeq != null && ComponentFactory.hasField(record, "SEQ")) {
                        record.getField("SEQ").setValue(alternateSeq);
                    }

                    // An inactive medicament turns the SCMEDICAMENT and SCMEDICAMENTNAME controls
                    // yellow before the rejection below.
                    if (active != null && active == 0) {
                        FormControl scMedControl = this.findControl("SCMEDICAMENT");
                        if (scMedControl != null) {
                            Panel panel2 = (Panel)scMedControl;
                            panel2.getAllStyles().setBgColor(Colors.yellow);
                            panel2.getAllStyles().setBgTransparency(255);
                        }

                        scMedControl = this.findControl("SCMEDICAMENTNAME");
                        if (scMedControl != null) {
                            Panel panel1 = (Panel)scMedControl;
                            panel1.getAllStyles().setBgColor(Colors.yellow);
                            panel1.getAllStyles().setBgTransparency(255);
                        }
                    }
                }

                // A result with no attributes, or with Active missing or 0, is rejected with
                // message 6020, and the search value is cleared.
                if (!searchPanel.hasAttributes() || active == null || active == 0) {
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, 6020);
                    searchPanel.setValue(null);
                } else {
                    record.getField("ANTIMICROBIAL").setValue(antiMicrobial);
                    record.getField("MEDCRITICAL").setValue(medCritical);
                    record.getField("MU").setValue(muPrescription);
                    // STANDARD falls back to 0 when the search returned none.
                    record.getField("STANDARD").setValue(standard == null ? 0 : standard);
                    // MU stays editable only when the search returned no MUPrescription; a
                    // returned value fills MU and locks the field.
                    if (muPrescription == null) {
                        fieldConfig.getField("MU").setEnabled(true);
                    } else {
                        fieldConfig.getField("MU").setEnabled(false);
                    }
                }
            } else {
                // A cleared search clears the linked medicament fields and reopens MEDICAMENT and
                // MU for manual entry.
                record.getField("MEDCRITICAL").setValue(null);
                record.getField("MEDICAMENT").setValue(null);
                record.getField("IDALTERNATE").setValue(null);
                fieldConfig.getField("MEDICAMENT").setEnabled(true);
                fieldConfig.getField("MU").setEnabled(true);
            }

        }
    }

    @Override
    protected Record findRecord(DataField field) {
        // Only the clone is searched, field by field with equals, so a field from any other record
        // gives null.
        Iterator iterator = this.alternateRow.fields.iterator();

        DataField field2;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            field2 = (DataField)iterator.next();
        } while(!field.equals(field2));

        return this.alternateRow;
    }

    @Override
    public Form getForm() {
        return this.fieldConfig;
    }

    @Override
    public Form getSecondaryForm() {
        // This form has no secondary layout.
        return null;
    }

    // its own loader (initialize, onReset)
    protected void loadFields() {
        // Always rebuilds from a fresh clone, so reloading, as onReset does, discards unconfirmed
        // edits.
        this.buildFields(true);
    }

    @Override
    protected void buildFields(boolean aDbChange) {
        this.refreshing = true;
        this.fieldsPanel.removeAll();
        Form form = this.getForm();

        if (aDbChange) {
            // With aDbChange set, the clone and formRecords are recreated from prescriptionRow;
            // without it, the current clone and its edits are kept.
            this.alternateRow = ComponentFactory.cloneRecord(this.prescriptionRow);
            this.formRecords = new RecordSet();
            this.formRecords.add(this.alternateRow);
        }

        // The controls map is rebuilt from scratch, so lookups by field name find only controls
        // from this build.
        this.controls = new HashMap();

        for (Map.Entry<String, FormField> entry : form.getFields().entrySet()) {
            String key = entry.getKey();
            FormField fieldConfig = entry.getValue();
            // A field is shown only when it is active, belongs to the current group sequence and
            // exists in the clone; display order follows the layout's field map.
            if (fieldConfig.isActive2() ) {
                if (fieldConfig.getKeyIndex() != this.groupSeq.intValue()) {
                    continue;
                }

                DataField dataField = this.alternateRow.getField(key);
                if (dataField == null) {
                    continue;
                }

                if (fieldConfig.isNonNull()) {
                    ComponentFactory.setFieldNonNull(this.alternateRow, true, key);
                    ComponentFactory.setFieldNonNull(this.prescriptionRow, true, key);
                }

                if ("SUPPLIER".equalsIgnoreCase(key) || "PAYER".equalsIgnoreCase(key)) {
                    // SUPPLIER and PAYER, matched without regard to case, are always read-only
                    // here, whatever the layout says.
                    fieldConfig.setEnabled(false);
                }

                Button2 fieldLabel = new Button2(fieldConfig.getTranslation());
                TextArea lab = new TextArea(fieldLabel.getText());
                Panel fieldPanel = new Panel();
                fieldPanel.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                // One row with two cells: the label takes 30 percent of the width and the control
                // 70 percent.
                TableLayout layout = new TableLayout(1, 2);
                Cell lefty = layout.createCell();
                lefty.setWidthPercent(30);
                Cell righty = layout.createCell();
                righty.setWidthPercent(70);
                fieldPanel.setLayout(layout);

                fieldPanel.add(lefty, lab);
                // Required labels are dark green, optional ones blue.
                if (fieldConfig.isRequired()) {
                    lab.getAllStyles().setFgColor(ColorPalette.colorDarkGreenAlt);
                } else {
                    lab.getAllStyles().setFgColor(Colors.blue);
                }

                lab.getAllStyles().setFont(fieldLabel.getAllStyles().getFont());
                lab.setEditable(false);
                if (fieldConfig.isEnabled()) {
                    // The first matching rule picks the control. These long-text fields get a
                    // dialog editor; after them come Date-type, counted, option and id fields, in
                    // that order; anything else gets a plain panel. A Date field with options
                    // therefore gets a DateTimeField.
                    if (dataField.getName().equals("INSTRUCTIONS") || dataField.getName().equals("ALLERGYCOMMENTS") ||
                        dataField.getName().equals("DOSAGECOMMENTS") || dataField.getName().equals("EDITIONREMARKS") ||
                        dataField.getName().equals("MEDCRITICALJUST")) {
                        EditableField editableField = new EditableField(this.session, this, dataField, fieldConfig);
                        editableField.addListener(this);
                        editableField.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                        fieldPanel.add(righty, editableField);
                    } else if (dataField.getType().equals("Date")) {
                        DateTimeField dateTimeField = new DateTimeField(this.session, this, dataField, fieldConfig);
                        dateTimeField.addChangeListener(this);
                        dateTimeField.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                        fieldPanel.add(righty, dateTimeField);
                    } else if (fieldConfig.isCounted()) {
                        ValueField editableField = new ValueField(this.session, this, dataField, fieldConfig);
                        editableField.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                        editableField.addListener(this);
                        fieldPanel.add(righty, editableField);
                    } else if (fieldConfig.hasOptions()) {
                        ValueField editableField = new ValueField(this.session, this, dataField, fieldConfig);
                        editableField.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                        editableField.addListener(this);
                        fieldPanel.add(righty, editableField);
                    } else if (fieldConfig.isHasId()) {
                        app.prescription2.CodeSearchPanel cdSearchField = new app.prescription2.CodeSearchPanel(this.session, this, dataField, fieldConfig);
                        cdSearchField.addChangeListener(this);
                        cdSearchField.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                        fieldPanel.add(righty, cdSearchField);
                    } else {
                        FormFieldPanel formFieldPanel = new FormFieldPanel(this.session, this, dataField, fieldConfig);
                        formFieldPanel.addChangeListener(this);
                        formFieldPanel.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                        fieldPanel.add(righty, formFieldPanel);
                    }
                } else {
                    dataField.getInitialValue();
                    // Disabled fields always get a plain FormFieldPanel, whatever their type.
                    FormFieldPanel formFieldPanel = new FormFieldPanel(this.session, this, dataField, fieldConfig);
                    formFieldPanel.addChangeListener(this);
                    formFieldPanel.getAllStyles().setBorder(Border.createLine(1, Colors.gray));
                    fieldPanel.add(righty, formFieldPanel);
                }

                // The control is the panel's second child, added after the label, and it is
                // registered under the field's name.
                FormControl newControl = (FormControl) fieldPanel.getComponentAt(1);
                this.controls.put(fieldConfig.getName(), newControl);
                this.fieldsPanel.append(fieldPanel);
            }
        }

        this.revalidate();
        this.repaintAll();
        this.refreshing = false;
    }

    @Override
    protected void setConfirmEnabled(boolean isValid) {
        // A valid form shows the confirm button in yellow on red. Otherwise its colours are copied
        // from a newly created Button, so it returns to the default look.
        if (isValid) {
            this.confirmButton.getAllStyles().setFgColor(Colors.yellow);
            this.confirmButton.getAllStyles().setBgColor(ColorPalette.colorRed);
            this.confirmButton.getAllStyles().setBgTransparency(255);
        } else {
            Button defaultButton = new Button();
            this.confirmButton.getAllStyles().setFgColor(defaultButton.getUnselectedStyle().getFgColor());
            this.confirmButton.getAllStyles().setBgColor(defaultButton.getUnselectedStyle().getBgColor());
            this.confirmButton.getAllStyles().setBackgroundAlpha(defaultButton.getAllStyles().getBgTransparency());
        }

        this.confirmButton.setEnabled(isValid);
    }

    @Override
    protected void copyToOwner(Record prescription) {
        // Needs setParentForm to have been called first and at least one row in that record set;
        // only the first row is written.
        Record first = this.ownerRows.rows.get(0);
        ComponentFactory.copyValues(prescription, first);
    }

    @Override
    protected void validateFields() {
        Form fieldConfig = this.getForm();
        boolean isValid = true;
        // The form is valid only when every clone field whose layout entry is required has a
        // value; fields absent from the layout are ignored. For example, a required INSTRUCTIONS
        // left null disables confirm.
        Iterator iterator = this.alternateRow.fields.iterator();

        while(iterator.hasNext()) {
            DataField field = (DataField)iterator.next();
            FormField formField = fieldConfig.getField(field.getName());
            if (formField != null && formField.isRequired() && field.getValue() == null) {
                System.out.println(field.getName() + " is required but value is null");
                isValid = false;
            }
        }

        this.setConfirmEnabled(isValid);
    }

    @Override
    protected void onConfirm(ActionEvent aE) {

        // The clone's values are copied into the original row first, so the membership check and
        // the parent copy below see the confirmed values.
        ComponentFactory.copyValues(this.alternateRow, this.prescriptionRow) ;
        boolean isNewRow = true;
        // Rows are matched with equals, and an existing row is not added again, so confirming an
        // already listed row does not duplicate it.
        Iterator iterator = this.rowCollection.rows.iterator();

        while(iterator.hasNext()) {
            Record row = (Record)iterator.next();
            if (row.equals(this.prescriptionRow)) {
                isNewRow = false;
                break;
            }
        }

        if (isNewRow) {
            this.rowCollection.add(this.prescriptionRow);
        }

        // A DosageEditDialog parent gets no owner copy, but every parent is still reloaded and
        // revalidated.
        if (!(this.parentForm instanceof DosageEditDialog)) {
            this.copyToOwner(this.prescriptionRow);
        }

        this.parentForm.reloadFields();
        this.parentForm.validateFields();
        // The close listener receives a null event, so it must not read the event.
        this.getCloseListener().actionPerformed((ActionEvent)null);
    }

    @Override
    public void accept(FormControl formControl) {
        super.accept(formControl);
    }

    @Override
    protected void onReset(ActionEvent aE) {
        // Reset re-clones the original row, dropping unconfirmed edits, and recomputes the confirm
        // state.
        this.loadFields();
        this.validateFields();
    }

    public void setParentForm(BaseForm parentForm) {
        this.parentForm = parentForm;
        // Records the parent, which onConfirm reloads and revalidates, and the record set built
        // from its rows, which copyToOwner writes into.
        this.ownerRows = ComponentFactory.copyRecordSet(parentForm.getRecordSet());
    }
}
