package elfutils;

public interface ElfSection
{
    char [] getName();

    /**
     * sh_type, such as 1 for PROGBITS or 8 for NOBITS.
     */
    int getType();

    /**
     * The offset in the file, or from the start of the load segment that holds the section.
     */
    long getOffset();
}
