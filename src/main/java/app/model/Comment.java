// One scheduled visit of a professional's agenda as ConsultSchedulePanel lists it (IwRestClient builds it
// from the rsResult and rsColors rows of medicalRecord/ScheduledVisits): each value has a color, and the
// thirteen LABELn columns are the captions shown before the values. The screen's getters read the server
// columns in this pairing: IDCONSULT=consultId, AGENDASTARTDATE=speciality, AGENDAENDDATE=specialityCode,
// PATIENTNAME=patientName, IDADMISSION=admissionId, GENDER=doctorName, PATIENTAGE=doctorCode,
// RISKCLASSIFICATIONNAME=service, RISKCLASBEGINDATE=patientVersion, RISKCLASDAYS=elapsedDays,
// LASTVISITDATE=elapsedC, LASTVISITDAYS=elapsedC2, NEXTVISITMAXDATE=elapsedD, NEXTVISITMAXDAYS=elapsedD2,
// ZONECODENAME=noteLine1, PATIENTADRESS=noteLine2; LABEL1..13 are the captions of consultId, speciality,
// specialityCode, doctorName, doctorCode, patientVersion, elapsedC, elapsedC2, elapsedD, elapsedD2,
// noteLine1, noteLine2, elapsedDays. Dates and day counts are given as text (dd/MM/yyyy, whole days).
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Setter values are stored under the server's column names and handed out by getters under the
 * screen's names. Value getters turn dates and numbers into display text through text(), and color
 * getters turn null into "" through color(), so the screen only ever receives strings or null.
 */
public class Comment {

    /**
     * Set by setUuid and read back only through getTokenValue.
     */
    private String uuid;
    private String startHour;
    /**
     * Primitive, so it reads 0 until setSpecialityId is called, whereas the boxed ids below stay
     * null while unset.
     */
    private long specialityId;
    /**
     * Boxed and returned as stored; null means the value was never set.
     */
    private Long elapsedTime;
    private Long idConsult;
    /**
     * Besides holding the admission id, whether this is null decides which color field setIdColor
     * writes.
     */
    private Long idAdmission;
    /** Color of the consult id; the server's IDADMISSION color, written after it, is the admission's. */
    private String idColor = "";
    /**
     * Written only by a setIdColor call made after setIdAdmission, and read by
     * getAdmissionIdColor.
     */
    private String idAdmissionColor = "";
    /**
     * The Date fields are kept as Date and become dd/MM/yyyy text only when a getter reads them.
     */
    private Date agendaStartDate;
    private String agendaStartDateColor = "";
    private Date agendaEndDate;
    private String agendaEndDateColor = "";
    private String patientName;
    private String patientNameColor = "";
    private String gender;
    private String genderColor = "";
    private String patientAge;
    private String patientAgeColor = "";
    private String riskClassificationName;
    private String riskClassificationNameColor = "";
    private Date riskClassBeginDate;
    private String riskClassBeginDateColor = "";
    /**
     * The day counts arrive as Double and are shown as whole numbers by text().
     */
    private Double riskClassDays;
    private String riskClassDaysColor = "";
    private Date lastVisitDate;
    private String lastVisitDateColor = "";
    private Double lastVisitDays;
    private String lastVisitDaysColor = "";
    private Date nextVisitMaxDate;
    private String nextVisitMaxDateColor = "";
    private Double nextVisitMaxDays;
    private String nextVisitMaxDaysColor = "";
    private String zoneCodeName;
    private String zoneCodeNameColor = "";
    private String patientAddress;
    private String patientAddressColor = "";
    /**
     * Captions and their colors start as "", so a row that never receives a LABELn column shows a
     * blank caption rather than null.
     */
    private String label1 = "";
    private String label1Color = "";
    private String label2 = "";
    private String label2Color = "";
    private String label3 = "";
    private String label3Color = "";
    private String label4 = "";
    private String label4Color = "";
    private String label5 = "";
    private String label5Color = "";
    private String label6 = "";
    private String label6Color = "";
    private String label7 = "";
    private String label7Color = "";
    private String label8 = "";
    private String label8Color = "";
    private String label9 = "";
    private String label9Color = "";
    private String label10 = "";
    private String label10Color = "";
    private String label11 = "";
    private String label11Color = "";
    private String label12 = "";
    private String label12Color = "";
    private String label13 = "";
    private String label13Color = "";

    public Comment() {
    }

    /**
     * Gives null for null, so the screen can tell a missing value from an empty one. A Date
     * becomes dd/MM/yyyy text in the device's default time zone, and a Double becomes its whole
     * part. Any other value, such as a String, comes back from toString, which for a String is the
     * string itself.
     */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between calls or threads.
            return new SimpleDateFormat("dd/MM/yyyy").format((Date) value);
        }
        if (value instanceof Double) {
            // longValue drops the fraction toward zero instead of rounding: 12.0 gives "12", 2.99
            // gives "2", -1.5 gives "-1", and NaN gives "0".
            return String.valueOf(((Double) value).longValue());
        }
        return value.toString();
    }

    /**
     * Setters may store null even though the fields start as "", so every color getter passes
     * through here and returns "" for no color.
     */
    private static String color(String c) {
        return c == null ? "" : c;
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getTokenValue() { return uuid; }

    public void setStartHour(String startHour) { this.startHour = startHour; }

    public String getStartHour() { return startHour; }

    public void setSpecialityId(long specialityId) { this.specialityId = specialityId; }

    public long getSpecialityId() { return specialityId; }

    public void setElapsedTime(Long elapsedTime) { this.elapsedTime = elapsedTime; }

    public Long getElapsedTime() { return elapsedTime; }

    public void setIdConsult(Long idConsult) { this.idConsult = idConsult; }

    public Long getConsultId() { return idConsult; }

    /** The server sends the IDCONSULT color first and the IDADMISSION color second, both through this setter. */
    public void setIdColor(String color) {
        // Worked order: setIdColor("red") while idAdmission is null sets idColor to "red";
        // setIdAdmission(5) follows; setIdColor("blue") then sets idAdmissionColor to "blue". If
        // setIdAdmission came first, both calls would land in idAdmissionColor, the later one
        // would win, and the consult color would stay "".
        if (idAdmission == null) {
            this.idColor = color;
        } else {
            this.idAdmissionColor = color;
        }
    }

    /**
     * Stays "" unless some setIdColor call runs before setIdAdmission.
     */
    public String getConsultIdColor() { return color(idColor); }

    /**
     * Call order matters here: setIdColor calls made before this one fill the consult color, and
     * those made after it fill the admission color.
     */
    public void setIdAdmission(Long idAdmission) { this.idAdmission = idAdmission; }

    public Long getAdmissionId() { return idAdmission; }

    public String getAdmissionIdColor() { return color(idAdmissionColor); }

    public void setAgendaStartDate(Date v) { this.agendaStartDate = v; }

    /**
     * Returns the agenda start date as dd/MM/yyyy text, or null when no date was set.
     */
    public String getSpeciality() { return text(agendaStartDate); }

    public void setAgendaStartDateColor(String c) { this.agendaStartDateColor = c; }

    public String getSpecialityColor() { return color(agendaStartDateColor); }

    public void setAgendaEndDate(Date v) { this.agendaEndDate = v; }

    /**
     * The agenda end date, formatted the same way as getSpeciality.
     */
    public String getSpecialityCode() { return text(agendaEndDate); }

    public void setAgendaEndDateColor(String c) { this.agendaEndDateColor = c; }

    public String getSpecialityCodeColor() { return color(agendaEndDateColor); }

    public void setPatientName(String v) { this.patientName = v; }

    /**
     * text() returns a String unchanged, so this is the stored name or null.
     */
    public String getPatientName() { return text(patientName); }

    public void setPatientNameColor(String c) { this.patientNameColor = c; }

    public String getPatientNameColor() { return color(patientNameColor); }

    public void setGender(String v) { this.gender = v; }

    public String getDoctorName() { return text(gender); }

    public void setGenderColor(String c) { this.genderColor = c; }

    public String getDoctorNameColor() { return color(genderColor); }

    public void setPatientAge(String v) { this.patientAge = v; }

    public String getDoctorCode() { return text(patientAge); }

    public void setPatientAgeColor(String c) { this.patientAgeColor = c; }

    public String getDoctorCodeColor() { return color(patientAgeColor); }

    public void setRiskClassificationName(String v) { this.riskClassificationName = v; }

    public String getService() { return text(riskClassificationName); }

    public void setRiskClassificationNameColor(String c) { this.riskClassificationNameColor = c; }

    public String getServiceColor() { return color(riskClassificationNameColor); }

    public void setRiskClassBeginDate(Date v) { this.riskClassBeginDate = v; }

    /**
     * The risk classification begin date as dd/MM/yyyy text, or null.
     */
    public String getPatientVersion() { return text(riskClassBeginDate); }

    public void setRiskClassBeginDateColor(String c) { this.riskClassBeginDateColor = c; }

    public String getPatientVersionColor() { return color(riskClassBeginDateColor); }

    public void setRiskClassDays(Double v) { this.riskClassDays = v; }

    /**
     * A riskClassDays of 4.0 comes out as "4"; an unset value stays null.
     */
    public String getElapsedDays() { return text(riskClassDays); }

    public void setRiskClassDaysColor(String c) { this.riskClassDaysColor = c; }

    public String getElapsedDaysColor() { return color(riskClassDaysColor); }

    public void setLastVisitDate(Date v) { this.lastVisitDate = v; }

    /**
     * The last visit date is formatted like the other dates; the day count that goes with it is
     * read by getElapsedC2.
     */
    public String getElapsedC() { return text(lastVisitDate); }

    public void setLastVisitDateColor(String c) { this.lastVisitDateColor = c; }

    public String getElapsedCColor() { return color(lastVisitDateColor); }

    public void setLastVisitDays(Double v) { this.lastVisitDays = v; }

    /**
     * Whole days since the last visit as text: 7.0 gives "7", and null stays null.
     */
    public String getElapsedC2() { return text(lastVisitDays); }

    public void setLastVisitDaysColor(String c) { this.lastVisitDaysColor = c; }

    public String getElapsedC2Color() { return color(lastVisitDaysColor); }

    public void setNextVisitMaxDate(Date v) { this.nextVisitMaxDate = v; }

    /**
     * The latest date for the next visit, as dd/MM/yyyy text.
     */
    public String getElapsedD() { return text(nextVisitMaxDate); }

    public void setNextVisitMaxDateColor(String c) { this.nextVisitMaxDateColor = c; }

    public String getElapsedDColor() { return color(nextVisitMaxDateColor); }

    public void setNextVisitMaxDays(Double v) { this.nextVisitMaxDays = v; }

    /**
     * Days until the next visit deadline, with the fraction dropped; a negative count such as -3.0
     * comes out as "-3".
     */
    public String getElapsedD2() { return text(nextVisitMaxDays); }

    public void setNextVisitMaxDaysColor(String c) { this.nextVisitMaxDaysColor = c; }

    public String getElapsedD2Color() { return color(nextVisitMaxDaysColor); }

    public void setZoneCodeName(String v) { this.zoneCodeName = v; }

    public String getNoteLine1() { return text(zoneCodeName); }

    public void setZoneCodeNameColor(String c) { this.zoneCodeNameColor = c; }

    public String getNoteLine1Color() { return color(zoneCodeNameColor); }

    public void setPatientAddress(String v) { this.patientAddress = v; }

    /**
     * The stored address or null, as for the other String values.
     */
    public String getNoteLine2() { return text(patientAddress); }

    public void setPatientAddressColor(String c) { this.patientAddressColor = c; }

    public String getNoteLine2Color() { return color(patientAddressColor); }

    public void setLabel1(String v) { this.label1 = v; }

    /**
     * Caption getters return the label as stored and do not go through text() or color(): "" until
     * set, and null if the setter was given null.
     */
    public String getConsultIdCaption() { return label1; }

    public void setLabel1Color(String c) { this.label1Color = c; }

    /**
     * Caption colors do go through color(), so a null stored here reads as "".
     */
    public String getConsultIdCaptionColor() { return color(label1Color); }

    public void setLabel2(String v) { this.label2 = v; }

    public String getSpecialityCaption() { return label2; }

    public void setLabel2Color(String c) { this.label2Color = c; }

    public String getSpecialityCaptionColor() { return color(label2Color); }

    public void setLabel3(String v) { this.label3 = v; }

    public String getSpecialityCodeCaption() { return label3; }

    public void setLabel3Color(String c) { this.label3Color = c; }

    public String getSpecialityCodeCaptionColor() { return color(label3Color); }

    public void setLabel4(String v) { this.label4 = v; }

    public String getDoctorNameCaption() { return label4; }

    public void setLabel4Color(String c) { this.label4Color = c; }

    public String getDoctorNameCaptionColor() { return color(label4Color); }

    public void setLabel5(String v) { this.label5 = v; }

    public String getDoctorCodeCaption() { return label5; }

    public void setLabel5Color(String c) { this.label5Color = c; }

    public String getDoctorCodeCaptionColor() { return color(label5Color); }

    public void setLabel6(String v) { this.label6 = v; }

    public String getPatientVersionCaption() { return label6; }

    public void setLabel6Color(String c) { this.label6Color = c; }

    public String getPatientVersionCaptionColor() { return color(label6Color); }

    public void setLabel7(String v) { this.label7 = v; }

    /**
     * LABEL7 to LABEL10 caption the last and next visit values in the order elapsedC, elapsedC2,
     * elapsedD, elapsedD2.
     */
    public String getElapsedCCaption() { return label7; }

    public void setLabel7Color(String c) { this.label7Color = c; }

    public String getElapsedCCaptionColor() { return color(label7Color); }

    public void setLabel8(String v) { this.label8 = v; }

    public String getElapsedC2Caption() { return label8; }

    public void setLabel8Color(String c) { this.label8Color = c; }

    public String getElapsedC2CaptionColor() { return color(label8Color); }

    public void setLabel9(String v) { this.label9 = v; }

    public String getElapsedDCaption() { return label9; }

    public void setLabel9Color(String c) { this.label9Color = c; }

    public String getElapsedDCaptionColor() { return color(label9Color); }

    public void setLabel10(String v) { this.label10 = v; }

    public String getElapsedD2Caption() { return label10; }

    public void setLabel10Color(String c) { this.label10Color = c; }

    public String getElapsedD2CaptionColor() { return color(label10Color); }

    public void setLabel11(String v) { this.label11 = v; }

    /**
     * LABEL11 and LABEL12 caption the zone and address lines read by getNoteLine1 and
     * getNoteLine2.
     */
    public String getNoteLine1Caption() { return label11; }

    public void setLabel11Color(String c) { this.label11Color = c; }

    public String getNoteLine1CaptionColor() { return color(label11Color); }

    public void setLabel12(String v) { this.label12 = v; }

    public String getNoteLine2Caption() { return label12; }

    public void setLabel12Color(String c) { this.label12Color = c; }

    public String getNoteLine2CaptionColor() { return color(label12Color); }

    public void setLabel13(String v) { this.label13 = v; }

    /**
     * LABEL13 captions elapsedDays, the risk class day count, even though that value sits among
     * the middle columns and its caption comes last in the label numbering.
     */
    public String getElapsedDaysCaption() { return label13; }

    public void setLabel13Color(String c) { this.label13Color = c; }

    /**
     * Like every caption color, it gives "" when nothing or null was set.
     */
    public String getElapsedDaysCaptionColor() { return color(label13Color); }

}
