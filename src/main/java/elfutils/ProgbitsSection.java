/*
 * Section class the loader builds for sh_type 1; its getter returns the raw bytes that the loader
 * assigns after construction.
 */
package elfutils;

/**
 * A SHT_PROGBITS section.
 */
public final class ProgbitsSection extends Section
{
    public ProgbitsSection(final char [] name, final int type, final long flags, final Address address,
            final long offset, final long alignment)
    {
        super(name, type, flags, address, offset, alignment);
    }

    public byte [] getData()
    {
        return this.data;
    }
}
