/*
 * Immutable view of one program header as loaded: p_type, p_paddr as the address, p_filesz as the
 * size, and the sections lying within a load segment's file bytes.
 */
package elfutils;

public final class Segment implements ElfSegment
{
    private final int type;
    private final Address address;
    private final long size;
    private final ElfSection [] sections;

    public Segment(final int type, final Address address, final long size, final ElfSection [] sections)
    {
        this.type = type;
        this.address = address;
        this.size = size;
        // The array is stored as given, without a copy.
        this.sections = sections;
    }

    @Override
    public int getType()
    {
        return this.type;
    }

    @Override
    public long getSize()
    {
        return this.size;
    }

    @Override
    public Address getAddress()
    {
        return this.address;
    }

    @Override
    public ElfSection [] getSections()
    {
        return this.sections;
    }
}
