package elfutils;

import java.io.File;

public final class ErrorHandler
{
    /**
     * Counted per instance; hasErrors is true after the first report.
     */
    private int errors;

    /**
     * Prints the error as one line on standard error and counts it.
     */
    public void report(final File file, final Address address, final ElfException error)
    {
        // An example line: "ERROR: a.elf: 0x10000: cannot read file a.elf".
        System.err.println("ERROR: " + (file == null ? "" : file + ": ")
                + (address == null ? "" : address + ": ") + error.getMessage());
        this.errors++;
    }

    public boolean hasErrors()
    {
        return this.errors > 0;
    }
}
