/*
 * Collects a relative's name, two ID numbers, kinship and blocked flag, and copies the input into
 * one shared PatientRecord. A caller may prefill the form with loadData, which writes the same
 * record and the on-screen fields. Afterwards it reads getResult and getPersonData. The confirm
 * handler checks kinship, then blocked, then name, and stops at the first failure with a message.
 * Only when all three checks pass does it fill personData and set result to 1. Cancel resets
 * result to noResult, and both buttons then run the same application call chain.
 */
package app.activity;

import api.Session2;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import app.model.DialogFactory;
import app.model.PatientRecord;

/**
 * Form to edit person data
 */
public class RelativeForm extends app.admission.StatusPanel {

    /**
     * Sentinel for "not confirmed"; result starts here, so getResult returns -1 until the confirm
     * handler passes every check.
     */
    public final int noResult = -1;
    private int result = noResult;

    private DialogFactory builder = new DialogFactory();
    /**
     * Single instance written by both loadData and the confirm handler and returned as is by
     * getPersonData, so values set by loadData stay unless confirm overwrites them.
     */
    private final PatientRecord personData = new PatientRecord();

    Session2 session;
    /**
     * Copied into personData both in loadData and on every successful confirm, so the record
     * always carries the id the form was built with.
     */
    private Long personId;

    private final ui.Panel panel;

    private DialogFactory.InputDialog nameField;
    private DialogFactory.InputDialog idNumber1Field;
    private DialogFactory.InputDialog idNumber2Field;
    private DialogFactory.MapSelectDialog kinshipField;
    private DialogFactory.MapSelectDialog blockedField;

    private final ui.Button2 cancelButton;
    private final ui.Button2 confirmButton;

    public RelativeForm(Session2 session, String title, Long personId) {
        this.setTitle(title);

        this.session = session;

        this.personId = personId;

        // Main panel
        this.panel = new ui.Panel(layouts.BoxLayout.u());
        this.panel.b9(true);
        this.panel.a9(false);

        // Fields
        nameField = builder.createInputDialog("Nome", true);
        idNumber1Field = builder.createInputDialog("CPF", true);
        idNumber2Field = builder.createInputDialog("RG", true);
        // Kinship gets no preset selection, so the confirm handler's -1 check on it is what forces
        // the user to pick one.
        kinshipField = builder.createMapSelectDialog(session, "Parentesco", "K_GLB_PERSON_KINSHIP", true);
        blockedField = builder.createMapSelectDialog(session, "Bloqueado", "K_GLB_YESNO", true);
        // Preselects the first entry of the blocked list, so this field normally passes its -1
        // check without user action.
        blockedField.setSelectedIndex(0);

        // Each of the five fields gets the same n1 and d1 pair; a new field should receive the
        // same two calls to match.
        nameField.l1().n1((byte) 2);
        nameField.l1().d1(1, 1, 1, 1);
        idNumber1Field.l1().n1((byte) 2);
        idNumber1Field.l1().d1(1, 1, 1, 1);
        idNumber2Field.l1().n1((byte) 2);
        idNumber2Field.l1().d1(1, 1, 1, 1);
        kinshipField.l1().n1((byte) 2);
        kinshipField.l1().d1(1, 1, 1, 1);
        blockedField.l1().n1((byte) 2);
        blockedField.l1().d1(1, 1, 1, 1);

        // Buttons

        cancelButton = createCancelButton();
        confirmButton = createConfirmButton();

        // Adds the fields to main panel

        panel.d7(nameField);
        panel.d7(idNumber1Field);
        panel.d7(idNumber2Field);
        panel.d7(kinshipField);
        panel.d7(blockedField);

        // Bottom panel with buttons

        styles.Border m0 = styles.Border.E(1, Colors.lightGray);

        styles.Border m1 = styles.Border.p();

        ui.Panel p = new ui.Panel(new layouts.BorderLayout());
        p.l1().K0(styles.Border.i(m0, m1, m1, m1));
        p.l1().n1((byte) 2);
        p.l1().d1(1, 0, 0, 0);

        // One row of four cells: the empty buttons at both ends act as spacers, so confirm and
        // cancel sit in the middle two cells.
        ui.Panel p2 = new ui.Panel(new layouts.GridLayout(1, 4));

        styles.Style sy = p2.l1();
        sy.n1((byte) 2);
        sy.d1(0, 1, 1, 1);
        p2.i7(new ui.Button2(""));
        p2.i7(confirmButton);
        p2.i7(cancelButton);
        p2.i7(new ui.Button2(""));
        p.j7("Center", p2);

        // finally...
        this.V8(new layouts.BorderLayout());

        // Fields fill the centre and the button bar is pinned to the south edge.
        this.j7("Center", panel);
        this.j7("South", p);
    }

    /**
     * Defines the 'Cancel' button
     */
    private ui.Button2 createCancelButton() {
        // Both button factories are identical apart from icon, label and listener; the icon style
        // and three further styles share the font ui.Font.B(64, 0, 8).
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
                // Resets result even if an earlier confirm had set it to 1, so the last button
                // pressed decides what getResult reports.
                result = noResult;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    /**
     * Define the 'Confirm' button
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
                if (kinshipField.getSelectedValue() == -1) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Selecione um valor para o campo 'Parentesco' ...");
                    return;
                }
                if (blockedField.getSelectedValue() == -1) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Selecione um valor para o campo 'Bloqueado' ...");
                    return;
                }

                // Null or whitespace-only names are rejected, for example "   " trims to length 0.
                if (nameField.getText() == null || nameField.getText().trim().length() == 0) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Selecione um valor para o campo 'Nome' ...");
                    return;
                } else {
                    // Reached only after both selects and the name passed, so personData is never
                    // partly filled by a rejected confirm.
                    personData.setPersonId(personId);

                    // Stored untrimmed, so " X " keeps its spaces even though the check above
                    // trims.
                    personData.setName(nameField.getText());

                    // A blank ID number is skipped rather than cleared, leaving any value already
                    // in personData, such as one from loadData.
                    if (idNumber1Field.getText() != null && idNumber1Field.getText().trim().length() != 0) {
                        personData.setIdNumber1(idNumber1Field.getText());
                    }

                    if (idNumber2Field.getText() != null && idNumber2Field.getText().trim().length() != 0) {
                        personData.setIdNumber2(idNumber2Field.getText());
                    }

                    personData.setKinship(kinshipField.getSelectedValue());
                    personData.setBlocked(blockedField.getSelectedValue());
                }

                // Set only on this success path; every failed check returns with result unchanged.
                result = 1;
                ui.Application.f0().Q().U9().g(null);
            }
        });
        return button;
    }

    /**
     * Obtains the personal data of the person
     */
    public PatientRecord getPersonData() {
        // Returns the form's own instance, so the caller sees later changes made by the form.
        return personData;
    }

    /**
     * Obtains the form result
     *
     * @return noResult if cancelled, 1 if confirmed
     */
    public int getResult() {
        return result;
    }

    /**
     * Loads data into form fields
     *
     * @param pd record with the person data
     */
    public void loadData(api.Record pd) {
        // Each column is copied only when its value is non-null. The casts require ID and IDIMAGE
        // to hold Long and KINSHIP and BLOCKED to hold Integer, otherwise a ClassCastException
        // ends the load part way.
        personData.setPersonId(personId);

        if (pd.getField("ID").getValue() != null) {
            // ID and IDIMAGE go only into personData; no on-screen field shows them.
            personData.setId((Long) pd.getField("ID").getValue());
        }
        if (pd.getField("IDIMAGE").getValue() != null) {
            personData.setImageId((Long) pd.getField("IDIMAGE").getValue());
        }
        if (pd.getField("KINSHIP").getValue() != null) {
            personData.setKinship((Integer) pd.getField("KINSHIP").getValue());
            // The select is set from the stored value, so the form opens on the loaded kinship.
            kinshipField.setSelectedValue(personData.getKinship());
        }
        if (pd.getField("BLOCKED").getValue() != null) {
            personData.setBlocked((Integer) pd.getField("BLOCKED").getValue());
            blockedField.setSelectedValue(personData.getBlocked());
        }
        if (pd.getField("NAME").getValue() != null) {
            // Null is tested on getValue, but the text is taken through getString for the name and
            // both ID numbers.
            personData.setName(pd.getField("NAME").getString());
            nameField.setText(personData.getName());
        }
        if (pd.getField("IDNUMBER1").getValue() != null) {
            personData.setIdNumber1(pd.getField("IDNUMBER1").getString());
            idNumber1Field.setText(personData.getIdNumber1());
        }
        if (pd.getField("IDNUMBER2").getValue() != null) {
            personData.setIdNumber2(pd.getField("IDNUMBER2").getString());
            idNumber2Field.setText(personData.getIdNumber2());
        }
    }
}
