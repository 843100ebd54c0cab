/*
 * Stores an int as four bytes in big-endian order, so 0x01020304 becomes 01 02 03 04.
 */
package util.bytes;

public abstract class BigEndianWriter {
    public BigEndianWriter() {
    }

    /**
     * The caller must leave room for offset through offset+3. Otherwise an
     * ArrayIndexOutOfBoundsException occurs after some bytes are written.
     */
    public static void writeInt(int value, byte[] array, int offset) {
        array[offset++] = (byte)(value >>> 24);
        array[offset++] = (byte)(value >>> 16);
        array[offset++] = (byte)(value >>> 8);
        array[offset] = (byte)value;
    }
}
