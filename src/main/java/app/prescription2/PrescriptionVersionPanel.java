/*
 * Displays one prescription version record and exposes its columns as typed getters.
 * buildInfoPanel draws a title with version number and ID, a signed date when MEDICALSIGNED is
 * "1", and doctor lines that depend on whether VERSIONNUMBER is "0". Signing goes through
 * setSignedDate, which changes only the in-memory record, and then savePrescription, which writes
 * it to CAPPRESCRIPEDITION. refresh re-reads the sign columns from the server. Both refresh and
 * any field change need rebuild to reach the screen.
 */
package app.prescription2;

import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import graphics.Colors;
import java.util.Date;

public class PrescriptionVersionPanel extends ui.Panel {
    Session2 parent;
    FormConfig session;
    Record prescription;
    int index;

    public PrescriptionVersionPanel(Session2 parent, FormConfig session, Record prescription, int index) {
        this.parent = parent;
        this.session = session;
        this.prescription = prescription;
        this.index = index;
        this.V8(new layouts.BorderLayout());
        this.l1().K0(styles.Border.A(1, Colors.gray));
        // Runs last because buildInfoPanel reads prescription, which must already be assigned.
        this.rebuild();
    }

    private ui.Panel buildInfoPanel() {
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());
        ui.Panel titlePanel = new ui.Panel();
        titlePanel.V8(new layouts.BorderLayout());
        titlePanel.e7("Center", ComponentFactory.createTitleLabel(true, "Versão " + this.getVersionNumber() + " (ID=" + this.getVersionId() + ")", Colors.blue, Colors.lightGray));
        panel.i7(titlePanel);
        // isSigned uses the same test; setSignedDate stores 1 or 0 here, and only a string form of
        // "1" counts as signed.
        if ("1".equals(this.prescription.getField("MEDICALSIGNED").getString())) {
            Date signedDate = (Date)this.prescription.getField("MEDICALSIGNEDDATE").getValue();
            ui.Panel signedPanel = new ui.Panel(layouts.BoxLayout.r());
            signedPanel.d7(ComponentFactory.createLabel(true, "Assinada em", Colors.black));
            signedPanel.d7(ComponentFactory.createLabel(false, "" + ComponentFactory.formatDate(signedDate), Colors.blue));
            panel.i7(signedPanel);
        }

        // Version 0 shows the original doctor, plus the current doctor only when IDPROFMEDICAL is
        // set. Any other version shows only the editing doctor from PROFMEDICALNAME.
        if ("0".equals(this.prescription.getField("VERSIONNUMBER").getString())) {
            ui.Panel originalPanel = new ui.Panel(layouts.BoxLayout.r());
            originalPanel.d7(ComponentFactory.createLabel(true, "Médico Original:", Colors.black));
            originalPanel.d7(ComponentFactory.createLabel(false, this.prescription.getField("PROFMEDICALORIGNAME").getString(), Colors.blue));
            panel.i7(originalPanel);
            if (this.prescription.getField("IDPROFMEDICAL").getValue() != null) {
                ui.Panel doctorPanel = new ui.Panel(layouts.BoxLayout.r());
                doctorPanel.d7(ComponentFactory.createLabel(true, "Médico:", Colors.black));
                doctorPanel.d7(ComponentFactory.createLabel(false, this.prescription.getField("PROFMEDICALNAME").getString(), Colors.blue));
                panel.i7(doctorPanel);
            }
        } else {
            ui.Panel editionPanel = new ui.Panel(layouts.BoxLayout.r());
            editionPanel.d7(ComponentFactory.createLabel(true, "Médico Edição:", Colors.black));
            editionPanel.d7(ComponentFactory.createLabel(false, this.prescription.getField("PROFMEDICALNAME").getString(), Colors.blue));
            panel.i7(editionPanel);
        }

        return panel;
    }

    public FormConfig getSession() {
        return this.session;
    }

    public Long getVersionId() {
        // Each getter casts the field value directly, so a column holding another type throws
        // ClassCastException.
        return (Long)this.prescription.getField("ID").getValue();
    }

    public Long getDigitalSignId() {
        return (Long)this.prescription.getField("IDDIGITALSIGN").getValue();
    }

    public Long getDigitalSignOrigId() {
        return (Long)this.prescription.getField("IDDIGITALSIGNORIG").getValue();
    }

    public Long getPrescriptionId() {
        return (Long)this.prescription.getField("IDPRESCRIPTION").getValue();
    }

    public Long getProfMedicalId() {
        return (Long)this.prescription.getField("IDPROFMEDICAL").getValue();
    }

    public Long getProfMedicalOrigId() {
        return (Long)this.prescription.getField("IDPROFMEDICALORIG").getValue();
    }

    public Long getProfessionalId() {
        return (Long)this.prescription.getField("IDPROFESSIONAL").getValue();
    }

    public Date getMedicalLiberation() {
        return (Date)this.prescription.getField("MEDICALLIBERATION").getValue();
    }

    public Integer getVersionNumber() {
        return (Integer)this.prescription.getField("VERSIONNUMBER").getValue();
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isSigned() {
        return "1".equals(this.prescription.getField("MEDICALSIGNED").getString());
    }

    public void rebuild() {
        // Discards the current content and builds a fresh info panel from the record, so it must
        // follow any field change.
        this.B8();
        this.j7("Center", this.buildInfoPanel());
        this.Q7();
    }

    public void setSignedDate(Date date) {
        this.prescription.getField("MEDICALSIGNEDDATE").setValue(date);
        // A null date stores 0 and a non-null date stores 1, so setSignDate(null) also clears the
        // signed flag.
        this.prescription.getField("MEDICALSIGNED").setValue(date == null ? 0 : 1);
    }

    public void savePrescription() {
        // The single record is saved to CAPPRESCRIPEDITION. Both failure kinds end in a message
        // box and nothing is rethrown, so callers cannot tell that the save failed.
        RecordSet records = new RecordSet();
        records.add(this.prescription);

        try {
            ComponentFactory.saveRecords(this.parent, "CAPPRESCRIPEDITION", records);
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na gravação tabela CAPPRESCRIPEDITION: " + ComponentFactory.formatError(e.getError()));
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na gravação tabela CAPPRESCRIPEDITION: " + e.getMessage());
        }

    }

    // The names the version sign dialog (PrescriptionItemPanel) uses.
    public FormConfig getConfig() { return getSession(); }

    public Long getOriginalDigitalSignId() { return getDigitalSignOrigId(); }

    /** The number of versions listed with this one. */
    public int getVersionCount() { return getIndex(); }

    /** The release of the version, which signing needs. */
    public Date getSignature() { return getMedicalLiberation(); }

    public Long getOriginalProfessionalId() { return getProfMedicalOrigId(); }

    public Long getSignerId() { return getProfMedicalId(); }

    public void setSignDate(Date date) { setSignedDate(date); }

    public void saveSignature() { savePrescription(); }

    /** Shows the version again as the server now holds it (a signature just applied). */
    public void refresh() {
        try {
            // Version 0 is read from CAPPRESCRIPTION and later versions from CAPPRESCRIPEDITION.
            // Only the three sign columns are fetched, filtered by this version's ID.
            RecordSet now = ComponentFactory.query(this.parent, getVersionNumber().intValue() == 0 ? "CAPPRESCRIPTION" : "CAPPRESCRIPEDITION",
                    ComponentFactory.columns("MEDICALSIGNED", "MEDICALSIGNEDDATE", "IDDIGITALSIGN"),
                    ComponentFactory.createFilter(new api.DataField("ID", "Long", getVersionId())), null);
            // Takes the first returned row and copies only columns the record already has.
            for (api.DataField f : now.records.get(0).fields) {
                if (this.prescription.getField(f.getName()) != null) {
                    this.prescription.getField(f.getName()).setValue(f.getValue());
                }
            }
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Versão " + getVersionNumber() + ": " + ComponentFactory.formatError(e.getError()));
        }
        // Runs even after a service error, then showing the values held before the query.
        rebuild();
    }
}
