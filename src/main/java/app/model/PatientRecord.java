/*
 * Holds one patient-related row as mutable fields, filled either through setters after the empty
 * constructor or in one step from a Record by looking up each column by name. Columns missing from
 * the row, or a null row, leave the matching fields null, so any getter may return null.
 */
package app.model;

import api.Record;

public class PatientRecord {
    private Long idPatient;
    private Long id;
    private Long idImage;
    private String name;
    private String idNumber1;
    private String idNumber2;
    private Integer kinship;
    private Integer blocked;

    /**
     * Leaves every field null; callers fill the object through the setters.
     */
    public PatientRecord() {
    }

    public Integer getBlocked() {
        return this.blocked;
    }

    public Long getId() {
        return this.id;
    }

    public Long getIdImage() {
        return this.idImage;
    }

    public String getIdNumber1() {
        return this.idNumber1;
    }

    public String getIdNumber2() {
        return this.idNumber2;
    }

    public Long getIdPatient() {
        return this.idPatient;
    }

    public Integer getKinship() {
        return this.kinship;
    }

    public String getName() {
        return this.name;
    }

    public void setBlocked(Integer val) {
        this.blocked = val;
    }

    public void setId(Long val) {
        this.id = val;
    }

    public void setIdImage(Long val) {
        this.idImage = val;
    }

    public void setIdNumber1(String val) {
        this.idNumber1 = val;
    }

    public void setIdNumber2(String val) {
        this.idNumber2 = val;
    }

    /**
     * Alias that stores into idPatient, so setPersonId(5L) makes getIdPatient() return 5.
     */
    public void setPersonId(Long val) { setIdPatient(val); }

    public void setImageId(Long val) { setIdImage(val); }

    public void setIdPatient(Long val) {
        this.idPatient = val;
    }

    public void setKinship(Integer val) {
        this.kinship = val;
    }

    public void setName(String val) {
        this.name = val;
    }

    /**
     * Copies each named column only when getField returns non-null for it, so a row with just ID
     * and Name yields an object whose other fields stay null.
     */
    public PatientRecord(Record datasetRow) {
        if (datasetRow != null) {
            if (datasetRow.getField("IDPatient") != null) {
                // The cast requires the stored value to be a Long or null; any other type throws
                // ClassCastException here and aborts construction.
                setIdPatient((Long)datasetRow.getField("IDPatient").getValue());
            }

            if (datasetRow.getField("ID") != null) {
                setId((Long)datasetRow.getField("ID").getValue());
            }

            if (datasetRow.getField("IDImage") != null) {
                setIdImage((Long)datasetRow.getField("IDImage").getValue());
            }

            if (datasetRow.getField("Kinship") != null) {
                // Kinship and Blocked are cast to Integer, so these columns must hold Integer
                // values, not Long.
                setKinship((Integer)datasetRow.getField("Kinship").getValue());
            }

            if (datasetRow.getField("Blocked") != null) {
                setBlocked((Integer)datasetRow.getField("Blocked").getValue());
            }

            if (datasetRow.getField("Name") != null) {
                // Text columns are read through getString rather than a cast.
                setName(datasetRow.getField("Name").getString());
            }

            if (datasetRow.getField("IDNumber1") != null) {
                setIdNumber1(datasetRow.getField("IDNumber1").getString());
            }

            if (datasetRow.getField("IDNumber2") != null) {
                setIdNumber2(datasetRow.getField("IDNumber2").getString());
            }
        }

    }
}
