package elfutils;

public interface ElfSegment
{
    int getType();

    /**
     * The size of the segment in the file (p_filesz).
     */
    long getSize();

    /**
     * The load address (p_paddr).
     */
    Address getAddress();

    /**
     * The loader fills this only for PT_LOAD (type 1) segments.
     */
    ElfSection [] getSections();
}
