package elfutils;

/**
 * An Elf64_Sym entry.
 */
public final class SymbolEntry implements Symbol
{
    public final char [] name;
    public final long value;
    public final long size;
    /**
     * st_info: binding in the high 4 bits, type in the low 4; binding 0 marks a local symbol.
     */
    public final int info;
    public final int other;
    /**
     * The section that sectionIndex names, or null for an index such as SHN_UNDEF or SHN_ABS.
     */
    public Section section;
    /**
     * st_shndx as loaded; the writer falls back to it when section is not written.
     */
    public int sectionIndex;

    public SymbolEntry(final char [] name, final long value, final long size, final int info,
            final int other, final int sectionIndex)
    {
        this.name = name;
        this.value = value;
        this.size = size;
        this.info = info;
        this.other = other;
        this.sectionIndex = sectionIndex;
    }

    @Override
    public char [] getName()
    {
        return this.name;
    }
}
