/*
 * Edits one dose of a vaccination record, with every column name built from a base name plus
 * doseNumber, for example "RealizedDate2" for dose 2. The constructor builds the sectioned panel
 * and button bar, then calls loadData to fill the fields from data. The confirm handler validates
 * producer, batch, validity date and place in that order, stops at the first failure, and sets
 * result to 1 only if all checks pass. Cancel sets result to noResult. After a confirm, a caller
 * can use buildRecordSet, which packs the edited values into a one-row RecordSet keyed by the
 * record's ID.
 */
package app.activity;

import java.util.Date;

import com.iw.mobile.ColorPalette;
import graphics.Colors;

/**
 * Form to edit vaccination data
 */
public class VaccinationForm extends app.admission.StatusPanel {

    /**
     * result starts at this sentinel, so getResult returns -1 until confirm succeeds.
     */
    public final int noResult = -1;
    private int result = noResult;

    private final app.model.DialogFactory builder = new app.model.DialogFactory();

    /**
     * Source row, read by loadData for field values and by buildRecordSet for the ID that keys the
     * update.
     */
    private final api.Record data;
    /**
     * Suffix appended to every column name read and written, so one record holds several numbered
     * doses.
     */
    private int doseNumber;

    private final ui.Panel panel;

    private final app.model.DialogFactory.InputDialog doseField;
    private final app.pdf.CalendarField realizedDateField;
    private final app.model.DialogFactory.InputDialog producerField;
    private final app.model.DialogFactory.InputDialog batchField;
    private final app.pdf.CalendarField validityDateField;
    private final app.model.DialogFactory.InputDialog placeField;

    private final ui.Button2 cancelButton;
    private final ui.Button2 confirmButton;

    public VaccinationForm(api.Session2 session, String title, String label, api.Record data, int doseNumber) {
        this.setTitle(title);
        // Width and height are both set from the same call.
        this.setWidth(config.CommonTransitions.n());
        this.setHeight(config.CommonTransitions.n());

        this.data = data;
        this.doseNumber = doseNumber;

        // Main panel
        this.panel = new ui.Panel(layouts.BoxLayout.u());
        this.panel.b9(true);
        this.panel.a9(false);

        // Fields
        doseField           = builder.createInputDialog("Dose Nº", false);
        realizedDateField   = new app.pdf.CalendarField("Data de realização", null, 0, false);
        producerField       = builder.createInputDialog("Fabricante", true);
        // The confirm handler enforces a 50-character limit on producer text on its own,
        // independent of this setting.
        producerField.getTextField().l8(50);
        batchField          = builder.createInputDialog("Lote fabr.", true);
        // Matches the 20-character limit the confirm handler checks for the batch.
        batchField.getTextField().l8(20);
        validityDateField   = new app.pdf.CalendarField("Data de validade", null, 1, true);
        placeField          = builder.createInputDialog("Local de vacinação", true);
        placeField.getTextField().l8(50);

        doseField.l1().n1((byte) 2);
        doseField.l1().d1(1, 1, 1, 1);
        realizedDateField.l1().n1((byte) 2);
        realizedDateField.l1().d1(1, 1, 1, 1);
        producerField.l1().n1((byte) 2);
        producerField.l1().d1(1, 1, 1, 1);
        batchField.l1().n1((byte) 2);
        batchField.l1().d1(1, 1, 1, 1);
        validityDateField.l1().n1((byte) 2);
        validityDateField.l1().d1(1, 1, 1, 1);
        placeField.l1().n1((byte) 2);
        placeField.l1().d1(1, 1, 1, 1);

        // Buttons

        cancelButton = createCancelButton();
        confirmButton = createConfirmButton();

        // Adds the fields to main panel

        widgets.SpanLabel lbl;

        // Details

        lbl = new widgets.SpanLabel(label);
        lbl.l1().n1((byte) 2);
        lbl.l1().d1(1, 1, 1, 1);
        lbl.l9().S0(ui.Font.B(64, 1, 8));
        lbl.l9().Q0(ColorPalette.forestGreen);
        lbl.l9().C0(Colors.white);
        lbl.l9().l0(1);

        panel.d7(lbl);

        // Vaccination

        lbl = new widgets.SpanLabel("Realização da vacina");
        lbl.l1().n1((byte) 2);
        lbl.l1().d1(2, 1, 1, 1);
        lbl.l9().S0(ui.Font.B(64, 1, 0));
        lbl.l9().Q0(Colors.gray);
        lbl.l9().C0(Colors.white);
        lbl.l9().l0(1);

        panel.d7(lbl);

        // A one-row, two-column grid places dose and realized date side by side.
        ui.Panel p0 = new ui.Panel(new layouts.GridLayout(1, 2));
        p0.d7(doseField);
        p0.d7(realizedDateField);
        panel.d7(p0);

        // Vaccine

        lbl = new widgets.SpanLabel("Dados da vacina");
        lbl.l1().n1((byte) 2);
        lbl.l1().d1(3, 1, 1, 1);
        lbl.l9().S0(ui.Font.B(64, 1, 0));
        lbl.l9().Q0(Colors.gray);
        lbl.l9().C0(Colors.white);
        lbl.l9().l0(1);

        panel.d7(lbl);

        panel.d7(producerField);

        // Batch and validity date share one row in the same way.
        ui.Panel p1 = new ui.Panel(new layouts.GridLayout(1, 2));
        p1.d7(batchField);
        p1.d7(validityDateField);
        panel.d7(p1);

        panel.d7(placeField);

        // Bottom panel with buttons

        styles.Border m0 = styles.Border.E(2, Colors.lightGray);

        styles.Border m1 = styles.Border.p();

        ui.Panel p = new ui.Panel(new layouts.BorderLayout());
        p.l1().K0(styles.Border.i(m0, m1, m1, m1));
        p.l1().n1((byte) 2);
        p.l1().d1(1, 0, 0, 0);

        ui.Panel p2 = new ui.Panel(new layouts.FlowLayout(4));

        styles.Style sy = p2.l1();
        sy.n1((byte) 2);
        sy.d1(2, 2, 0, 0);

        // Unlike the factories' own styling, these calls give both buttons the bar's spacing
        // before they are added.
        confirmButton.l1().n1((byte) 2);
        cancelButton.l1().n1((byte) 2);
        confirmButton.l1().d1(0, 0, 2, 2);
        cancelButton.l1().d1(0, 0, 2, 2);
        p2.i7(confirmButton);
        p2.i7(cancelButton);
        p.j7("Center", p2);

        // finally...
        this.V8(new layouts.BorderLayout());

        this.j7("Center", panel);
        this.j7("South", p);

        // Must run last, since it writes to every field, all of which are only assigned above.
        loadData();
    }

    /**
     * Defines a 'Cancel' button
     */
    private ui.Button2 createCancelButton() {
        ui.Icon icon;
        // Style
        styles.Style sx = styles.StyleFactory.j().g("Button");
        sx.C0(ColorPalette.forestGreen);
        sx.Q0(ColorPalette.forestGreen);
        sx.l0(4);
        icon = ui.IconFactory.m0('\uE5C9', sx).c0(100);
        ui.Button2 button = new ui.Button2("Cancelar", icon);
        button.K7(2);
        button.l1().l0(4);
        styles.Style sy = button.A2();
        sy.S0(ui.Font.B(64, 0, 8));
        sy.Q0(ColorPalette.forestGreen);
        sy.C0(Colors.white); 
        styles.Style sz = button.f2();
        sz.S0(ui.Font.B(64, 0, 8));
        sz.Q0(Colors.lightGray);
        sz.C0(Colors.lightGray);
        styles.Style sw = button.v1();
        sw.S0(ui.Font.B(64, 0, 8));
        sw.Q0(Colors.lightGray);
        sw.C0(Colors.lightGray);
        
        button.l1().n1((byte) 2);
        button.l1().d1(0, 0, 0, 0);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent e) {
                result = noResult;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    /**
     * Defines a 'Confirm' button
     */
    private ui.Button2 createConfirmButton() {
        ui.Icon icon;
        // Style
        styles.Style sx = styles.StyleFactory.j().g("Button");
        sx.C0(ColorPalette.forestGreen);
        sx.Q0(ColorPalette.forestGreen);
        sx.l0(4);
        icon = ui.IconFactory.m0('\uE2E6', sx).c0(100);
        ui.Button2 button = new ui.Button2("Confirmar", icon);
        button.K7(2);
        button.l1().l0(4);
        styles.Style sy = button.A2();
        sy.S0(ui.Font.B(64, 0, 8));
        sy.Q0(ColorPalette.forestGreen);
        sy.C0(Colors.white); 
        styles.Style sz = button.f2();
        sz.S0(ui.Font.B(64, 0, 8));
        sz.Q0(Colors.lightGray);
        sz.C0(Colors.lightGray);
        styles.Style sw = button.v1();
        sw.S0(ui.Font.B(64, 0, 8));
        sw.Q0(Colors.lightGray);
        sw.C0(Colors.lightGray);
        
        button.l1().n1((byte) 2);
        button.l1().d1(0, 0, 0, 0);
        button.l1().l0(4);
        button.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent e) {
                // Check the data...
                if (producerField.getText().trim().isEmpty()) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Informe o fabricante para continuar ...");
                    return;
                }
                if (producerField.getText().length() > 50) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "No campo fabricante digite no máximo 50 caracteres (possui " + producerField.getText().length() + ").");
                    return;
                }
                if (batchField.getText().trim().isEmpty()) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Informe o lote para continuar ...");
                    return;
                }
                if (batchField.getText().length() > 20) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "No campo lote digite no máximo 20 caracteres (possui " + batchField.getText().length() + ").");
                    return;
                }
                if (validityDateField.getDate() == null) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Informe a data de validade para continuar ...");
                    return;
                }
                if (placeField.getText().trim().isEmpty()) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Informe o local de vacinação para continuar ...");
                    return;
                }
                if (placeField.getText().length() > 50) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "No campo local de vacinação digite no máximo 50 caracteres (possui " + placeField.getText().length() + ").");
                    return;
                }
                result = 1;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    /**
     * Loads the vaccination data
     */
    private void loadData() {
        // A failure at any step shows the exception message and skips the remaining steps, so
        // fields filled earlier keep their new values and later ones stay empty.
        try {
            // Shows the dose number as plain decimal text, for example "2".
            doseField.setText(new Integer(doseNumber).toString());
            doseField.Q7();
            // The date columns are cast to java.util.Date, so any other stored type throws and
            // lands in the catch below.
            realizedDateField.setDate((Date) data.getField("RealizedDate" + doseNumber).getValue());
            realizedDateField.Q7();
            producerField.setText(data.getField("IDProducer" + doseNumber).getString());
            producerField.Q7();
            // The batch field is read from the ProducerID column and written back by
            // buildRecordSet as PRODUCERID.
            batchField.setText(data.getField("ProducerID" + doseNumber).getString());
            batchField.Q7();
            validityDateField.setDate((Date) data.getField("ValidityDate" + doseNumber).getValue());
            validityDateField.Q7();
            placeField.setText(data.getField("VaccinationPlace" + doseNumber).getString());
            placeField.Q7();
        } catch (Exception ex) {
            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, ex.getMessage());
        }
    }

    /**
     * Builds a record set to be updated
     */
    public api.RecordSet buildRecordSet() throws Exception {
        // Runs no validation of its own, so it packs whatever the fields hold.
        api.Record r;

        r = new api.Record();

        api.DataField f;
        // Marks the row with _NEWROW set to 0 and names ID as the key column through _KEYNAME.
        f = new api.DataField("_NEWROW", "Integer", Integer.valueOf(0));
        r.add(f);
        f = new api.DataField("_KEYNAME", "String", "ID");
        r.add(f);

        // Retrieves record id
        f = new api.DataField("ID", "Long", data.getField("ID").getValue());
        r.add(f);

        api.DataField f0;
        
        // For dose 3 the four columns written are IDPRODUCER3, PRODUCERID3, VALIDITYDATE3 and
        // VACCINATIONPLACE3, with text stored untrimmed.
        f0 = new api.DataField("IDPRODUCER" + doseNumber, "String", producerField.getText());
        r.add(f0);

        f0 = new api.DataField("PRODUCERID" + doseNumber, "String", batchField.getText());
        r.add(f0);

        f0 = new api.DataField("VALIDITYDATE" + doseNumber, "Date", validityDateField.getDate());
        r.add(f0);

        f0 = new api.DataField("VACCINATIONPLACE" + doseNumber, "String", placeField.getText());
        r.add(f0);

        // Always exactly one record in the returned set.
        api.RecordSet rs = new api.RecordSet();
        rs.add(r);

        return rs;
    }

    /**
     * Obtains the form result
     *
     * @return noResult if cancelled, 1 if confirmed
     */
    public int getResult() {
        // Returns 1 only after every confirm check passed; the cancel button resets it to
        // noResult.
        return result;
    }
}
