/*
 * Holds one exam's id, code name, alternate name and standard flag, and stores them through the
 * ResultCallback methods. externalize writes the four fields and internalize reads them back in
 * the same order, while getObjectId and getVersion label the stored form.
 */
package app.attachment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ResultCallback;
import core.ClassRegistry;

public class Exam implements ResultCallback {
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
    public void externalize(DataOutputStream output) throws IOException {
        // id and standard are unboxed here, so both must be non-null before writing; the two
        // strings are written through ClassRegistry.Y between them.
        output.writeLong(this.getId());
        ClassRegistry.Y(this.getCodeName(), output);
        ClassRegistry.Y(this.getAlternateName(), output);
        output.writeInt(this.getStandard());
    }

    public Long getId() {
        return this.id;
    }

    // Storage format version
    @Override
    public int getVersion() {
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
    public String getObjectId() {
        return "Exam";
    }

    // Reads the exam back from local storage
    @Override
    public void internalize(int version, DataInputStream input) throws IOException {
        // Reads must follow the write order in externalize exactly: a long, two strings through
        // ClassRegistry.I, then an int; the version argument is not consulted.
        this.setId(input.readLong());
        this.setCodeName(ClassRegistry.I(input));
        this.setAlternateName(ClassRegistry.I(input));
        this.setStandard(input.readInt());
    }

    /**
     * ExamPanel builds each instance with this constructor from the merged code and standards
     * records.
     */
    public Exam(Long id, String codeName, String alternateName, Integer standard) {
        this.id = id;
        this.codeName = codeName;
        this.alternateName = alternateName;
        this.standard = standard;
    }
}
