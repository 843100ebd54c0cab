/*
 * Holds one record together with the entry it belongs to, plus four values copied out of that
 * record's fields at construction. The no-argument constructor leaves everything null for the
 * setters to fill. getCursor and setCursor read and write the same entry field as
 * getInfectionEvent and setInfectionEvent.
 */
package app.prescription2;

import api.Record;

public class InfectionEventRecord {
    /**
     * The source record. The id and medicament fields below are read from it once, in the
     * two-argument constructor, and do not follow later changes to it.
     */
    private Record record = null;
    private AntimicrobialEntry infectionEvent = null; 
    private Long recordId = null;
    private Long infectEventId = null;
    private Long medicamentId = null;
    private String medicamentName = null;

	public InfectionEventRecord() {
    }
    
    public AntimicrobialEntry getInfectionEvent() {
        return infectionEvent;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Long getInfectEventId() {
        return infectEventId;
    }

    public Record getRecord() {
        return record;
    }

    public Long getMedicamentId() {
        return medicamentId;
    }

    public String getMedicamentName() {
        return medicamentName;
    }

    public void setInfectionEvent(AntimicrobialEntry infectionEvent) {
        this.infectionEvent = infectionEvent;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setInfectEventId(Long infectEventId) {
        this.infectEventId = infectEventId;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public void setMedicamentId(Long medicamentId) {
        this.medicamentId = medicamentId;
    }

    public void setMedicamentName(String medicamentName) {
        this.medicamentName = medicamentName;
    }
    
    /**
     * rec must be non-null. Its fields ID, IDINFECTEVENT and SCMEDICAMENT must hold Long values
     * and SCMEDICAMENTNAME a String; a value of another type fails the cast with
     * ClassCastException, while a null value is stored as null.
     */
    public InfectionEventRecord(Record rec, AntimicrobialEntry infectionEvent) {
        setRecord(rec);
        setInfectionEvent(infectionEvent);
        setRecordId((Long) rec.getField("ID").getValue());
        setInfectEventId((Long) rec.getField("IDINFECTEVENT").getValue());
        setMedicamentId((Long) rec.getField("SCMEDICAMENT").getValue());
        setMedicamentName((String) rec.getField("SCMEDICAMENTNAME").getValue());
    }

    // The antimicrobial control's names for the entry.
    public AntimicrobialEntry getCursor() { return getInfectionEvent(); }

    /**
     * Writes the same field as setInfectionEvent, so either setter replaces what both getters
     * return.
     */
    public void setCursor(AntimicrobialEntry entry) { setInfectionEvent(entry); }
}
