/*
 * Holds one section header's fields and its bytes for both the loader and the writer. The loader
 * fills data and may rewrite offset; the writer replaces data for the symbol, string and name
 * tables.
 */
package elfutils;

public class Section implements ElfSection
{
    public final char [] name;
    public final int type;
    public final long flags;
    public final Address address;
    /**
     * Not final, because the loader rewrites it relative to the start of a load segment that holds
     * the section.
     */
    public long offset;
    public final long alignment;
    /**
     * The section's bytes in the file; empty for SHT_NOBITS.
     */
    public byte [] data = new byte[0];

    public Section(final char [] name, final int type, final long flags, final Address address,
            final long offset, final long alignment)
    {
        this.name = name;
        this.type = type;
        this.flags = flags;
        this.address = address;
        this.offset = offset;
        this.alignment = alignment;
    }

    @Override
    public char [] getName()
    {
        return this.name;
    }

    @Override
    public int getType()
    {
        return this.type;
    }

    @Override
    public long getOffset()
    {
        return this.offset;
    }
}
