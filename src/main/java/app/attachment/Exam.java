package app.attachment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import t0.h_2;
import t0.y_2;

/**
 * Plain holder for one exam code. It is written and read field by field, so a0 and l must keep the
 * same field order.
 */
public class Exam implements h_2 {
    private Long id;
    private String codeName;
    private String alternateName;
    private Integer standard;

    public Exam() {
    }

    public String getAlternateName() {
        return this.alternateName;
    }

    // Writes the exam for local storage
    @Override
    public void a0(DataOutputStream output) throws IOException {
        // getId() and getStandard() are unboxed here, so a null id or standard throws a
        // NullPointerException before anything is written.
        output.writeLong(this.getId());
        y_2.Y(this.getCodeName(), output);
        y_2.Y(this.getAlternateName(), output);
        output.writeInt(this.getStandard());
    }

    public Long getId() {
        return this.id;
    }

    // Storage format version
    @Override
    public int b0() {
        return 1;
    }

    public String getCodeName() {
        return this.codeName;
    }

    public Integer getStandard() {
        return this.standard;
    }

    public void setAlternateName(final String value) {
        this.alternateName = value;
    }

    public void setId(final Long value) {
        this.id = value;
    }

    public void setCodeName(final String value) {
        this.codeName = value;
    }

    public void setStandard(final Integer value) {
        this.standard = value;
    }

    // Type name under which the class is stored
    @Override
    public String i() {
        return "Exam";
    }

    // Reads the exam back from local storage
    @Override
    public void l(int version, DataInputStream input) throws IOException {
        // Reads in the order a0 writes: id, code name, alternate name, standard. The version
        // argument is not consulted.
        this.setId(input.readLong());
        this.setCodeName(y_2.I(input));
        this.setAlternateName(y_2.I(input));
        this.setStandard(input.readInt());
    }

    public Exam(Long id, String codeName, String alternateName, Integer standard) {
        this.id = id;
        this.codeName = codeName;
        this.alternateName = alternateName;
        this.standard = standard;
    }
}
