package elfutils;

import java.nio.ByteOrder;

public final class ElfFile
{
    /**
     * EI_CLASS: 1 for 32-bit, 2 for 64-bit files; only the latter are read further.
     */
    public int elfClass;
    public int osAbi;
    public int type;
    public int machine;
    public long entry;
    public int flags;
    public Segment [] segments = new Segment[0];
    /**
     * The sections after the null section at index 0.
     */
    public Section [] sections = new Section[0];
    /**
     * Set by the loader from EI_DATA for 64-bit files; 32-bit files keep little endian.
     */
    ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    public ByteOrder getByteOrder()
    {
        return this.byteOrder;
    }
}
