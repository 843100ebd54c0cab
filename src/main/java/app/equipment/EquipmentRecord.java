package app.equipment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ClassRegistry;
import core.ResultCallback;

/** A piece of equipment with a type id, a slot id and a label.
  */

public class EquipmentRecord implements ResultCallback
{

    /**
     * write unboxes both ids, so a record with a null typeId or slotId throws NullPointerException
     * when it is written.
     */
    private Long typeId;
    private Long slotId;
    private String label;

    public EquipmentRecord()
    {
    }

    public EquipmentRecord(Long typeId, Long slotId, String label)
    {
        this.typeId = typeId;
        this.slotId = slotId;
        this.label = label;
    }

    /**
     * Gets <b>typeId</b><br>
     * @return <b>typeId</b> of type <b>Long</b>
     **/
    public Long getTypeId()
    {
        return typeId;
    }

    /**
    * Gets <b>slotId</b><br>
    * @return <b>slotId</b> of type <b>Long</b>
    **/
    public Long getSlotId()
    {
        return slotId;
    }

    /**
    * Gets <b>label</b><br>
    * @return <b>label</b> of type <b>String</b>
    **/
    public String getLabel()
    {
        return label;
    }

    /**
    * Sets <b>typeId</b><br>
    * @param typeId of type <b>Long</b>
    **/
    public void setTypeId(Long typeId)
    {
        this.typeId = typeId;
    }

    /**
    * Sets <b>slotId</b><br>
    * @param slotId of type <b>Long</b>
    **/
    public void setSlotId(Long slotId)
    {
        this.slotId = slotId;
    }

    /**
    * Sets <b>label</b><br>
    * @param label of type <b>String</b>
    **/
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Gets Classname<br>
     * @return Classname
     */
    @Override
    public String getObjectId()
    {
        // This is the serialized type name, "Equipment". It is not the Java class name.
        return "Equipment";
    }

    /**
    * Writes  to the DataOutputStream so that the object can be read using the
    * {@link #read(int, DataInputStream)} method.
    *
    * @param output output stream
    * @throws IOException if errors occur
    */
    @Override
    public void externalize(DataOutputStream output) throws IOException
    {
        // The order here is typeId, slotId, label. It must match read exactly.
        output.writeLong(getTypeId());
        output.writeLong(getSlotId());
        ClassRegistry.writeString(getLabel(), output);
    }

    /**
    * Read from stream <code>write</code><br>
    * @see #write
    * @param stream stream to read from
    * @param classVersion Version Number of implementing class
    */
    @Override
    public void internalize(int classVersion, DataInputStream stream) throws IOException
    {
        // classVersion is not checked. The stream is always read in the layout that write
        // produces.
        setTypeId(stream.readLong());
        setSlotId(stream.readLong());
        setLabel(ClassRegistry.readString(stream));
    }

      /**
      * Identify current versionId<br>
      *
      * @return Version Id
      */
    @Override
    public int getVersion()
    {
        // Version of the layout written by write and read back by read.
        return 1;
    }

}
